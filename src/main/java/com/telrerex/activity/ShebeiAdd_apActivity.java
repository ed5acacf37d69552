/*
 * Shows an introductory step of adding a device; its next button opens ShebeiAdd_ap2Activity while
 * this screen stays below it, and the back icon finishes it.
 */
package com.telrerex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrerex.R;

public class ShebeiAdd_apActivity extends BaseActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shebei_add_ap);
		
		initView();
		initMenu();
	}
	private void initMenu(){
		ImageView topleftimg = (ImageView)findViewById(R.id.topleftimg);
		topleftimg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ShebeiAdd_apActivity.this.finish();
			}
		});
		TextView toptxt=(TextView)findViewById(R.id.toptxt);
		toptxt.setText("添加设备");
		
		ImageView toprightimg=(ImageView)findViewById(R.id.toprightimg);
		toprightimg.setVisibility(View.GONE);
	}
	
	private void initView(){
		Button toNextBtn = (Button)findViewById(R.id.toNextBtn);
		toNextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The intent carries no extras, so ShebeiAdd_ap2Activity reads its userpwd extra
				// as null.
				Intent intent = new Intent(ShebeiAdd_apActivity.this,ShebeiAdd_ap2Activity.class);
				startActivity(intent);
			}
		});
	}
}
