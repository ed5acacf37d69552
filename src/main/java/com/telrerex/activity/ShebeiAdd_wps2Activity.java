/*
 * Second step of the device-adding flow. It receives the password typed on the previous screen as
 * the "userpwd" extra and passes it unchanged to CaptureActivity when the next button is tapped.
 * In the title bar, the left icon closes the screen and the right icon is hidden.
 */
package com.telrerex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrerex.R;

public class ShebeiAdd_wps2Activity extends BaseActivity{
	String userpwd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, or the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shebei_add2);
		
		initView();
		initMenu();
	}
	private void initMenu(){
		ImageView topleftimg = (ImageView)findViewById(R.id.topleftimg);
		topleftimg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ShebeiAdd_wps2Activity.this.finish();
			}
		});
		TextView toptxt = (TextView)findViewById(R.id.toptxt);
		toptxt.setText("添加设备");
		ImageView toprightimg = (ImageView)findViewById(R.id.toprightimg);
		toprightimg.setVisibility(View.GONE);
	}
	private void initView(){
		// This is null if the starting intent had no "userpwd" extra, and it is forwarded as it
		// is.
		userpwd = getIntent().getStringExtra("userpwd");
		Button toNextBtn = (Button)findViewById(R.id.toNextBtn);
		toNextBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(ShebeiAdd_wps2Activity.this,CaptureActivity.class);
				intent.putExtra("userpwd", userpwd);
            	startActivity(intent);
			}
		});
	}
}
