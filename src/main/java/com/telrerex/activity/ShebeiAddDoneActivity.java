/*
 * Shows the outcome of adding a device: a header whose back icon closes the screen, and a
 * description field holding the barcode extra.
 */
package com.telrerex.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrerex.R;

/**
 * Result screen; shows the "barcode" extra, which CaptureActivity and ShebeiAdd_ap2Activity send;
 * the text may be null.
 */
public class ShebeiAddDoneActivity extends BaseActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shebei_add_done);
		
		initView();
		initMenu();
	}
	private void initMenu(){
		ImageView topleftimg = (ImageView)findViewById(R.id.topleftimg);
		topleftimg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ShebeiAddDoneActivity.this.finish();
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
				
			}
		});
		
		TextView shebeiDescStrTxt = (TextView)findViewById(R.id.shebeiDescStrTxt);
		// A missing extra arrives as null, which TextView shows as empty text;
		// ShebeiAdd_ap2Activity passes its userpwd extra here, and that is null when it was opened
		// from ShebeiAdd_apActivity.
		shebeiDescStrTxt.setText(getIntent().getStringExtra("barcode"));
	}
}
