/*
 * Launch screen. It runs full screen, makes sure three local media directories exist, and starts
 * the push service with the "api_key" value from the app metadata. It then branches on the stored
 * "landed_phone" preference. A saved number sets the static isLanding flag and goes straight to
 * TelrerexActivity; otherwise a three-image intro gallery is shown. The gallery's touch listener
 * records where each press starts. The item-click handler tests that point, and on the last image
 * a tap inside a band near the bottom centre opens LandingActivity.
 */
package com.telrerex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.branerel.common.util.Utils;
import com.telrerex.R;
import com.telrerex.adapter.GalleryAdapter;
import com.telrerex.bean.Customer;
import com.telrerex.util.Loggers;
import com.telrerex.view.MyGallery;

import java.io.File;

public class StartActivity extends Activity {
	/**
	 * Static, so other screens can read it; it is set to true only when a saved login is found at
	 * startup.
	 */
	public static boolean isLanding=false;
	private MyGallery startGallery;
	private int screenw=0,screenh=0;
	private float screenleft,screenright,screentop,screenbottom;
	public  SharedPreferences cpPreferences;
	/**
	 * Coordinates of the last ACTION_DOWN. The touch listener writes them and the item-click
	 * handler reads them.
	 */
	private float eventx=0,eventy=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	            WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.start);
		
		File file = new File(Customer.LOCAL_sound_PATH);
		// mkdirs also creates any missing parent directories; its result is not checked.
		if (!file.exists()) {
			file.mkdirs();
		}
		File file1 = new File(Customer.LOCAL_vedio_PATH);
		if (!file1.exists()) {
			file1.mkdirs();
		}
		File file2 = new File(Customer.LOCAL_voice_PATH);
		if (!file2.exists()) {
			file2.mkdirs();
		}
		PushManager.startWork(getApplicationContext(),
                PushConstants.LOGIN_TYPE_API_KEY, 
                Utils.getMetaValue(StartActivity.this, "api_key"));
		//判断是否登陆过
		cpPreferences = getSharedPreferences("telrerex",Context.MODE_PRIVATE);
		// An empty or absent number is treated as never having logged in, so the intro gallery is
		// shown instead.
		if(cpPreferences.getString("landed_phone", "")!=null && !"".equals(cpPreferences.getString("landed_phone", ""))){
			Loggers.i("StartActivity",cpPreferences.getString("landed_phone", "")+"=");
			isLanding=true;
			Intent intent=new Intent(StartActivity.this,TelrerexActivity.class);
        	startActivity(intent);
        	// Finishing here means the back key from the main screen does not return to the splash
        	// screen.
        	StartActivity.this.finish();
		}else{
			initGallery();
		}
	}
	
	private void initGallery(){
		DisplayMetrics dm = new DisplayMetrics();getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenw = dm.widthPixels;screenh = dm.heightPixels;
		
		startGallery = (MyGallery)findViewById(R.id.startGallery);
		GalleryAdapter adapter=new GalleryAdapter(this, 
				new int[]{R.drawable.start_loading1,R.drawable.start_loading2,R.drawable.start_loading3});
		startGallery.setAdapter(adapter);
	
		// The tap target is the middle third horizontally and the band between 24/27 and 26/27 of
		// the height. On a 1080x1920 screen that is x 360–720 and y about 1706.7–1849.6.
		screenleft=screenw/3f;
		screenright=screenw/3f*2;
		screentop=screenh/27f*24;
		screenbottom=screenh/27f*26;
		
		startGallery.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					eventx=event.getX();
					eventy=event.getY();
				}
				// Returning false leaves the touch unconsumed, so the gallery still scrolls and
				// still delivers the item click.
				return false;
			}
		});
		
		startGallery.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long arg3) {
				
				// Position 2 is the third and last intro image, the only one with a tap target.
				if(position==2){
					Loggers.i("gallery----",eventx+"="+screenleft+"="+screenright+"|="+
							eventy+"="+screentop+"="+screenbottom+"");
					if(eventx>screenleft && eventx<screenright){
						if(eventy>screentop && eventy<screenbottom){
							Intent intent=new Intent(StartActivity.this,LandingActivity.class);
		                	startActivity(intent);
		                	StartActivity.this.finish();
						}
					}
				}
			}
		});
	}
}
