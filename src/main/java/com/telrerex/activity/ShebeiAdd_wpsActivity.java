/*
 * First step of the device-adding flow. It reads a password from a text field and starts
 * ShebeiAdd_wps2Activity with that password as the "userpwd" extra. A separate row opens the
 * system settings screen. The title bar is set up the same way as in the next step.
 */
package com.telrerex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrerex.R;

public class ShebeiAdd_wpsActivity extends BaseActivity{
	EditText userPwdTxt;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, or the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shebei_add);
		
		initView();
		initMenu();
	}
	
	private void initMenu(){
		ImageView topleftimg = (ImageView)findViewById(R.id.topleftimg);
		topleftimg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ShebeiAdd_wpsActivity.this.finish();
			}
		});
		TextView toptxt = (TextView)findViewById(R.id.toptxt);
		toptxt.setText("添加设备");
		ImageView toprightimg = (ImageView)findViewById(R.id.toprightimg);
		toprightimg.setVisibility(View.GONE);
	}
	private void initView(){
		Button toNextBtn = (Button)findViewById(R.id.toNextBtn);
		userPwdTxt = (EditText)findViewById(R.id.userPwdTxt);
		
		toNextBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Only non-blank input moves the flow on. The text is trimmed both for this check
				// and for the extra, so "  abc " is sent as "abc", and "   " does nothing.
				if(userPwdTxt.getText() != null && !"".equals(userPwdTxt.getText().toString().trim())){
					Intent intent=new Intent(ShebeiAdd_wpsActivity.this,ShebeiAdd_wps2Activity.class);
					intent.putExtra("userpwd", userPwdTxt.getText().toString().trim());
	            	startActivity(intent);
				}
			}
		});
		
		RelativeLayout userwifiLayout = (RelativeLayout)findViewById(R.id.userwifiLayout);
		userwifiLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// This opens the top-level system settings screen, not a specific settings page.
				startActivity(new Intent(Settings.ACTION_SETTINGS));
			}
		});
	}
}
