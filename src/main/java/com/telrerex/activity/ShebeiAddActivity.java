/*
 * Guides the user through adding a device over Wi-Fi as a four-step wizard, in which the string
 * tag on toNextBtn holds the current step and presses of that button move it on. Steps "1" and "2"
 * show setup pictures, "3" collects the network name and password, and "4" shows a QR code built
 * from them; the next press starts a blinking connecting animation and sets the tag back to "1".
 * onStart fills the network name from the chooser screen's extra or from the current Wi-Fi
 * connection. The blink comes from the static MyHandler, whose two messages post each other every
 * 500 ms. Two preference flags let the user suppress the help dialogs.
 */
package com.telrerex.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrerex.R;
import com.telrerex.http.SupperHttp;

import java.util.List;

public class ShebeiAddActivity extends BaseActivity{
	EditText wifiTxt;
	
	TextView iconTxt1,iconTxt2,iconTxt3;
	LinearLayout iconLayout,inputLayout;
	ImageView iconImg;
	
	Button toNextBtn;//下一步按钮
	Button toNothingBtn;//没听到按钮
	RelativeLayout toNothingLayout;//没听到按钮的布局，用来控制它的隐藏显示
	
	EditText userPwdTxt;
	TextView codeNowTxt;
	
	WifiInfo wifiInfo;
	WifiManager wifiManager;
	List<ScanResult> m_foundWifi;
	
	AlertDialog myDialog;
	
	/**
	 * Network name with double quotes stripped when read from the connection or the chooser extra;
	 * the step-3 press replaces it with the trimmed text of wifiTxt, and initCode puts it in the
	 * QR payload.
	 */
	String ssid="";
	/**
	 * Trimmed password from userPwdTxt, set on the step-3 press just before initCode reads it.
	 */
	String branerelPwd;
	/** Set once onStart has shown the chooser's pick, so a later return to this screen keeps the wizard's step. */
	boolean chosenNameShown=false;
	
	private SharedPreferences.Editor editor;
	public SharedPreferences cpPreferences;
	
	/**
	 * Static and replaced by initMenu on every onCreate, so it belongs to the most recently
	 * created instance.
	 */
	public static MyHandler mHandler;
	public static final int notifyAdapter = 21;
	public static final int setRedLight = 41;
	public static final int setNoLight = 42;
	public static final int notifyAddSuccess = 43;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shebei_add);
		
		// initMenu must run first: it loads cpPreferences, which initAlert reads, and creates
		// mHandler, which initView's click handlers use.
		initMenu();
		initAlert();
		initView();
	}
	private void initMenu(){
		cpPreferences = getSharedPreferences("telrerex", MODE_PRIVATE);
		
		mHandler = new MyHandler();
		
		ImageView topleftimg = (ImageView)findViewById(R.id.topleftimg);
		topleftimg.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				ShebeiAddActivity.this.finish();
			}
		});
		TextView toptxt=(TextView)findViewById(R.id.toptxt);
		toptxt.setText("添加设备");
		
		ImageView toprightimg=(ImageView)findViewById(R.id.toprightimg);
		toprightimg.setVisibility(View.GONE);
	}
	private void initAlert(){
		// Shown on every visit until the user taps the negative button, which stores noAlert as
		// true.
		if(!cpPreferences.getBoolean("noAlert", false)){
			new AlertDialog.Builder(ShebeiAddActivity.this)
			.setTitle("您需要")
			.setMessage("1.请确保您的手机能够连接外部网络\n2.请确保您的竹小信连接至Wi-Fi网络")
			.setNegativeButton("不再提示", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					editor = cpPreferences.edit();
					editor.putBoolean("noAlert", true);
					editor.commit();
					editor.clear();
				}
			})
			.setPositiveButton("确定", null)
			.show();
		}
	}
	private void initHearNothing(){
		// The tag is "redLight" only after a step-4 press; before that, the no-sound dialog lists
		// checks instead.
		if(toNothingBtn.getTag()!=null&&"redLight".equals(toNothingBtn.getTag().toString())){
			new AlertDialog.Builder(ShebeiAddActivity.this)
			.setTitle("看见红灯闪烁")
			.setMessage("请确保：\nWIFI账号密码正确")
			.setPositiveButton("重新设置", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// Returns the wizard to step 1: restores the first picture and its size, which
					// initCode had changed to the square QR size, and stops the blink loop.
					toNextBtn.setTag("1");
				
					LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.bm_addshebei_width),(int)getResources().getDimension(R.dimen.bm_addshebei_height));
					llp.gravity=Gravity.TOP;
					iconImg.setLayoutParams(llp);
					iconImg.setImageResource(R.drawable.q1_2x);
					iconTxt1.setText("将您的竹小信设备连上电源");
					iconTxt2.setText("并检查状态指示灯是否变为");
					iconTxt3.setText("红灯闪烁。");
					
					mHandler.removeMessages(setRedLight);
					mHandler.removeMessages(setNoLight);
					
					// The step-4 press made the next button invisible, and the QR step had shown
					// the no-sound button, so both are switched back.
					toNextBtn.setVisibility(View.VISIBLE);
					toNextBtn.setText("下一步");
					toNothingLayout.setVisibility(View.GONE);
				}
			})
			.show();
		}else{
			new AlertDialog.Builder(ShebeiAddActivity.this)
			.setTitle("没听到任何声音")
			.setMessage("请确保：\n1.竹小信已经连接电源\n2.竹小信红灯正在闪烁\n3.手机与竹小信红摄像头之间的距离在4~10厘米之间")
			.setPositiveButton("确定", null)
			.show();
		}
	}
	private void initCode(){
		// Shows the no-sound button and sets step 4, so the next press of toNextBtn starts the
		// connecting animation.
		toNothingLayout.setVisibility(View.VISIBLE);
		toNextBtn.setTag("4");
		
		iconLayout.setVisibility(View.VISIBLE);
		inputLayout.setVisibility(View.GONE);
		
		// The QR payload is three lines joined by "\n": the value stored under landed_phone, the
		// network name and the password; for example a stored value P, name HomeNet and password
		// abc123 give "P\nHomeNet\nabc123".
		String codeurl = cpPreferences.getString("landed_phone", "")+"\n"+ssid+"\n"+branerelPwd;
		SupperHttp.createQRImage(codeurl, iconImg, 0, 0,ShebeiAddActivity.this);
		// The image view becomes a square, code_width on each side; the reset dialog in
		// initHearNothing restores the picture size.
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.code_width),(int)getResources().getDimension(R.dimen.code_width));
		llp.gravity=Gravity.TOP;
		iconImg.setLayoutParams(llp);
		
		iconTxt1.setText("是否听到“哔哔”声?");
		iconTxt2.setText("");
		iconTxt3.setText("");
		
		toNextBtn.setText("我听到了");
		// Raises the button by v_bubble_img_height from the bottom; no other code in this class
		// changes this margin back.
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)toNextBtn.getLayoutParams();
		rlp.bottomMargin = (int)getResources().getDimension(R.dimen.v_bubble_img_height);
		
		codeNowTxt.setTextColor(getResources().getColor(R.color.zx_blue_text));
		
		// The custom help dialog's noAlertCodeBtn stores noAlertCode so later visits to this step
		// skip it, while toConfirmBtn only closes it.
		if(!cpPreferences.getBoolean("noAlertCode", false)){
			myDialog = new AlertDialog.Builder(ShebeiAddActivity.this).create();
	        myDialog.show();
	        // Called after show(), because AlertDialog installs its own content when first shown
	        // and would replace a layout set earlier.
	        myDialog.getWindow().setContentView(R.layout.alert_code);
	        myDialog.getWindow().findViewById(R.id.noAlertCodeBtn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editor = cpPreferences.edit();
					editor.putBoolean("noAlertCode", true);
					editor.commit();
					editor.clear();
					
					myDialog.dismiss();
				}
			});
	        myDialog.getWindow().findViewById(R.id.toConfirmBtn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					myDialog.dismiss();
				}
			});
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs after onCreate and on every return to the screen; the manager is fetched
		// here only if initView has not set it.
		if (wifiManager == null) {
			wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		}
		if(wifiTxt!=null&&!chosenNameShown){
			if(getIntent().getStringExtra("m_chooseNameString")!=null){//-------当用户选择完wifi后，从上一页面（wifi选择页）传回过来
				chosenNameShown=true;
				wifiTxt.setText(getIntent().getStringExtra("m_chooseNameString"));
				// Quotes are stripped only from ssid; wifiTxt shows the extra as received, so a
				// quoted "HomeNet" keeps its quotes on screen while ssid becomes HomeNet.
				ssid = getIntent().getStringExtra("m_chooseNameString").replaceAll("\"", "");;
				
				// A chosen name jumps straight to step 3, showing the name and password inputs
				// instead of the setup pictures.
				toNextBtn.setTag("3");
				iconLayout.setVisibility(View.GONE);
				inputLayout.setVisibility(View.VISIBLE);
			}else{//-----------------当用户第一次打开这个界面的时候，读取wifi名称
				// Without a chosen name, the name comes from the current connection; getSSID wraps
				// a readable name in double quotes, which are removed below.
				wifiInfo = wifiManager.getConnectionInfo();
				m_foundWifi = wifiManager.getScanResults();
				
				ssid = wifiInfo.getSSID();
				if(ssid!=null&&!"".equals(ssid)){
					ssid = ssid.replaceAll("\"", "");
					wifiTxt.setText(ssid);
				}else{
					wifiTxt.setText("请填写或者单击右侧此处选择WIFI");
				}
			}
		}
	}
	private void initView(){
		//当前的wifi信息
		wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		wifiInfo = wifiManager.getConnectionInfo();
			
		toNextBtn = (Button)this.findViewById(R.id.toNextBtn);//下一步按钮
		userPwdTxt = (EditText)this.findViewById(R.id.userPwdTxt);
		
		toNextBtn.setTag("1");//记录按钮状态：1，2分别表示竹小信设置的第一步和第二步；3，用户的Wifi名称与密码的填写状态；4二维码状态
		wifiTxt = (EditText)this.findViewById(R.id.wifiTxt);//wifi网络名称
		
		iconLayout = (LinearLayout)findViewById(R.id.iconLayout);
		inputLayout = (LinearLayout)findViewById(R.id.inputLayout);
		iconImg = (ImageView)findViewById(R.id.iconImg);//说明图片
		iconImg.setImageResource(R.drawable.q1_2x);
		
		iconTxt1 = (TextView)findViewById(R.id.iconTxt1);
		iconTxt2 = (TextView)findViewById(R.id.iconTxt2);
		iconTxt3 = (TextView)findViewById(R.id.iconTxt3);
		
		toNothingBtn = (Button)this.findViewById(R.id.toNothingBtn);//没听到任何声音
		toNothingLayout = (RelativeLayout)this.findViewById(R.id.toNothingLayout);
		
		codeNowTxt = (TextView)this.findViewById(R.id.codeNowTxt);
		//下一步的点击事件
		toNextBtn.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View btn) {
				// Step 1 to 2: also stops any blink loop left from an earlier round, which would
				// otherwise keep replacing the second picture.
				if("1".equals(toNextBtn.getTag().toString())){
					toNextBtn.setTag("2");
					
					iconImg.setImageResource(R.drawable.q2_2x);
					iconTxt1.setText("如果设备红灯未闪烁，请长");
					iconTxt2.setText("按设置键直到红灯闪烁，否");
					iconTxt3.setText("则直接进入下一步。");
					
					mHandler.removeMessages(setRedLight);
					mHandler.removeMessages(setNoLight);
				}else if("2".equals(toNextBtn.getTag().toString())){
					// Step 2 to 3: hides the pictures and shows the name and password inputs.
					toNextBtn.setTag("3");
					iconLayout.setVisibility(View.GONE);
					inputLayout.setVisibility(View.VISIBLE);
				}else if("3".equals(toNextBtn.getTag().toString())){
					// Reads the password and the name field, both trimmed, on each press, then
					// builds the QR step; initCode sets the tag to "4".
					if(userPwdTxt.getText()!=null){
						branerelPwd = userPwdTxt.getText().toString().trim();
						ssid = wifiTxt.getText().toString().trim();
						
						initCode();
					}
				}else if("4".equals(toNextBtn.getTag().toString())){
					// Step 4 back to 1: shows the connecting text and hides the next button while
					// keeping its space. It also relabels the no-sound button and tags it
					// "redLight", which makes initHearNothing offer the reset dialog.
					toNextBtn.setTag("1");
					
					iconLayout.setVisibility(View.VISIBLE);
					inputLayout.setVisibility(View.GONE);
					iconImg.setImageResource(R.drawable.q1_2x);
					
					iconTxt1.setText("连接中...");
					iconTxt2.setText("看到红灯闪烁了吗？马上就好。");
					iconTxt3.setText("");
					
					toNextBtn.setVisibility(View.INVISIBLE);
					toNothingBtn.setText("看见红灯闪烁");
					toNothingBtn.setTag("redLight");
					
					// Starts the blink loop: the red picture shows after 500 ms, then the two
					// pictures swap every 500 ms until their messages are removed.
					mHandler.sendEmptyMessageDelayed(setRedLight, 500);
				}
			}
		});
		//选择Wifi的点击事件
		RelativeLayout userwifiLayout = (RelativeLayout)findViewById(R.id.userwifiLayout);
		userwifiLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Sends the current field text to the chooser and finishes this screen; onStart
				// reads a chosen name only from the m_chooseNameString extra of this activity's
				// starting intent.
				Intent intent =new Intent(ShebeiAddActivity.this,WifiChooseActivity.class);
				intent.putExtra("NameString", wifiTxt.getText().toString());
				intent.putExtra("setActivity", "ShebeiAddActivity");
				startActivity(intent);
				ShebeiAddActivity.this.finish();
			}
		});
		//没听到任何声音按钮的点击事件
		toNothingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The no-sound button's tag, set on the step-4 press, decides which dialog
				// appears.
				initHearNothing();
			}
		});
	}
	
	/**
	 * setRedLight and setNoLight reschedule each other every 500 ms, so the loop runs until both
	 * are removed, at the latest in onDestroy; notifyAddSuccess closes the screen.
	 */
	public class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			//红灯与无灯图片交替显示，形成闪烁效果
			if(msg.what == setRedLight){
				iconImg.setImageResource(R.drawable.q1_2x);
				mHandler.sendEmptyMessageDelayed(setNoLight, 500);
			}
			if(msg.what==setNoLight){
				iconImg.setImageResource(R.drawable.fds_2x);
				mHandler.sendEmptyMessageDelayed(setRedLight, 500);
			}
			if(msg.what==notifyAddSuccess){
				ShebeiAddActivity.this.finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the blink loop, whose two messages would otherwise go on rescheduling each other.
		mHandler.removeMessages(setRedLight);
		mHandler.removeMessages(setNoLight);
	}
}
