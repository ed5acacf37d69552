/*
 * Drives one screen that switches among four modes held in landOrRegister: sign in (0), register
 * (1), forgotten password (2) and password reset (3). The init*Layout methods show or hide field
 * groups and set that mode. Input is checked on the UI thread, copied into the static fields of
 * Customer, and handed to AsyncTasks that call CustomerHttp off the main thread. Each task posts
 * its CodeMsg to MyHandler, which picks the next step: switching layout, starting registration,
 * re-checking, or saving the credentials to shared preferences and opening TelrerexActivity. A
 * broadcast with the Customer.finishLanding action closes the screen, and touches outside a
 * focused text field hide the soft keyboard.
 */
package com.telrerex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.branerel.common.util.CrashApplication;
import com.telrerex.R;
import com.telrerex.bean.CodeMsg;
import com.telrerex.bean.Customer;
import com.telrerex.bean.ServiceAddress;
import com.telrerex.http.CustomerHttp;
import com.telrerex.http.RecordHttp;
import com.telrerex.util.Loggers;
import com.telrerex.util.NetTool;
import com.telrerex.util.ObjectFileUtil;

import java.util.ArrayList;

/**
 * 用户登陆操作
 * 
 */
public class LandingActivity extends Activity implements View.OnClickListener,View.OnTouchListener{
	
	/**
	 * One progress dialog reused by every task; created lazily by createDialog and hidden by
	 * cancelDialog.
	 */
	private ProgressDialog mDialog;
	private EditText userName_editText,userpwd_editText,yanzhengCode_editText;
	private Button toLandingBtn,yanzhengCodeBtn;
	private TextView userNameErrorTxt,userpwdErrorTxt,yanzhengCodeErrorTxt,
	toRegisterTxt,landLaterTxt,forgetPwdTxt,toLandingTxt;
	private RelativeLayout yanzhengLayout,userNameLayout,userpwdLayout;
	/**
	 * Task references are kept so that a running task can be cancelled before a new one of the
	 * same kind starts.
	 */
	private YanZhengTask yanzhengTask;
	private LandingTask landingTask;
	private RegisterTask registerTask;
	private LinearLayout land_registerLayout;
	private ImageView toLeftImg;
	private Context context = null;
	private MyBroadcast myBroadcast;
	private SharedPreferences cpPreferences;
	private SharedPreferences.Editor editor;
	private CustomerHttp cusHttp;
	private RecordHttp recordHttp;
	private MyHandler mHandler;
	/**
	 * Counts 500 ms re-checks of yanzhengcm in MyHandler; set to 0 before each submit and again
	 * after the final failed re-check.
	 */
	private int registerReCount;
	private int landOrRegister = 0;//0登录 , 1注册 ， 2返回登录,忘记密码，3重设密码
	/**
	 * Reply to the last SMS code request, written by YanZhengTask and read by MyHandler when the
	 * user submits in modes 1 and 2; null means no reply has arrived yet.
	 */
	private CodeMsg yanzhengcm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.landing);
		// Kept for the NetTool and Toast calls made from helper methods.
		this.context =this;
		initView();
		// Registered here so the broadcast can close this screen while it exists; onDestroy
		// removes it.
		registerReceiver();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterReceiver();
	}
	public void registerReceiver(){
		myBroadcast=new MyBroadcast();
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction(Customer.finishLanding);
		registerReceiver(myBroadcast,intentFilter);
	}
	/**
	 * Nulling the field turns a second call into a no-op instead of unregistering a receiver that
	 * was already removed.
	 */
	public void unRegisterReceiver(){
		if(myBroadcast!=null){
			unregisterReceiver(myBroadcast);
			myBroadcast=null;
		}
	}
	
	private void initView() {
		toRegisterTxt = (TextView)findViewById(R.id.toRegisterTxt);
		toRegisterTxt.setOnClickListener(this);
		toRegisterTxt.setOnTouchListener(this);
		landLaterTxt = (TextView)findViewById(R.id.landLaterTxt);
		landLaterTxt.setOnClickListener(this);
		landLaterTxt.setOnTouchListener(this);
		toLandingTxt = (TextView)findViewById(R.id.toLandingTxt);
		toLandingTxt.setOnClickListener(this);
		toLandingTxt.setOnTouchListener(this);
		toLandingBtn = (Button)findViewById(R.id.toLandingBtn);
		toLandingBtn.setOnClickListener(this);
		forgetPwdTxt = (TextView)findViewById(R.id.forgetPwdTxt);
		forgetPwdTxt.setOnClickListener(this);
		forgetPwdTxt.setOnTouchListener(this);
		yanzhengLayout = (RelativeLayout)findViewById(R.id.yanzhengLayout);
		userNameErrorTxt = (TextView)findViewById(R.id.userNameErrorTxt);
		userName_editText = (EditText)findViewById(R.id.userName_editText);
		userpwdErrorTxt = (TextView)findViewById(R.id.userpwdErrorTxt);
		userpwd_editText = (EditText)findViewById(R.id.userpwd_editText);
		cusHttp = new CustomerHttp();
		recordHttp = new RecordHttp();
		mHandler = new MyHandler();
		yanzhengCode_editText = (EditText)findViewById(R.id.yanzhengCode_editText);
		yanzhengCodeBtn = (Button)findViewById(R.id.yanzhengCodeBtn);
		yanzhengCodeErrorTxt = (TextView)findViewById(R.id.yanzhengCodeErrorTxt);
		yanzhengCodeBtn.setOnClickListener(this);
		land_registerLayout = (LinearLayout)findViewById(R.id.land_registerLayout);
		userpwdLayout = (RelativeLayout)findViewById(R.id.userpwdLayout);
		userNameLayout = (RelativeLayout)findViewById(R.id.userNameLayout);
		toLeftImg = (ImageView)findViewById(R.id.toLeftImg);
		toLeftImg.setOnClickListener(this);
		// Another screen can open this one with this extra set to "Z2L"; then a dialog tells the
		// user the account was signed in elsewhere.
		String fromTelrerex = this.getIntent().getStringExtra("ZhuxinActivity2LandingActivity");
		if(fromTelrerex != null && fromTelrerex.equals("Z2L")){
			new AlertDialog.Builder(this)
			.setTitle("异地登录")
			.setMessage("该帐号已经在其它地方重新登陆了...")
			.setPositiveButton("确定", null).show();				
		}
	}
	
	/**
	 * Checks the phone field and, outside sign-in mode, requests an SMS code through YanZhengTask,
	 * passing the field id as its unused argument. Errors go into userNameErrorTxt; a valid number
	 * is stored in Customer.phone.
	 */
	private  void yanzhengPhone() {
		if(!NetTool.isNetworkAvailable(context)){
			Toast.makeText(context, "当前没有网络连接,请检查网络后再试.", Toast.LENGTH_SHORT).show();
			return;
		}
		String phone = userName_editText.getText().toString().trim();
		if(phone == null){
			userNameErrorTxt.setText("请输入：手机号码!");
		}
		if(phone.length() == 0){
			userNameErrorTxt.setText("请输入：手机号码!");
		}else{
			boolean ismobile = cusHttp.isMobileNO(phone);
			if(!ismobile){
				userNameErrorTxt.setText("输入的不是手机号码！");
			}else{
				Customer.phone = phone;
				userNameErrorTxt.setText("");
				// In mode 0 the code row is hidden, so only the phone check runs.
				if(landOrRegister != 0){
					if(yanzhengTask != null){
						yanzhengTask.cancel(true);
						yanzhengTask = null;
					}
					yanzhengTask = new YanZhengTask();
					yanzhengTask.execute(R.id.userName_editText);
				}
				userNameErrorTxt.setText("");
			}
		}		
	}
	
	/**
	 * Same checks as yanzhengPhone but without the network test or the request; returns true only
	 * for a non-empty string accepted by cusHttp.isMobileNO, which is then stored in
	 * Customer.phone.
	 */
	private boolean yanzhengLoginPhone(){
		String phone = userName_editText.getText().toString().trim();
		if(phone == null){
			userNameErrorTxt.setText("请输入：手机号码!");
		}
		if(phone.length() == 0){
			userNameErrorTxt.setText("请输入：手机号码!");
		}else{
			boolean ismobile = cusHttp.isMobileNO(phone);
			if(!ismobile){
				userNameErrorTxt.setText("输入的不是手机号码！");
			}else{
				Customer.phone = phone;
				userNameErrorTxt.setText("");
				userNameErrorTxt.setText("");
				return true;
			}
		}	
		return false;
	}
	
	
	/**
	 * Each init*Layout method sets landOrRegister together with the visibility, so the mode
	 * matches what is on screen. This one also re-enables the main button, which MyHandler
	 * disables after a failed code request, and clears all error texts.
	 */
	private void initLandingLayout(){
		toLeftImg.setVisibility(View.GONE);
		land_registerLayout.setVisibility(View.VISIBLE);
		userNameLayout.setVisibility(View.VISIBLE);
		userpwdLayout.setVisibility(View.VISIBLE);
		landLaterTxt.setVisibility(View.VISIBLE);
		landOrRegister = 0;
		toLandingBtn.setEnabled(true);
		toLandingTxt.setTextColor(getResources().getColor(R.color.textview_select));
		toRegisterTxt.setTextColor(getResources().getColor(R.color.textview_unselect));
		yanzhengLayout.setVisibility(View.GONE);
		forgetPwdTxt.setVisibility(View.VISIBLE);
		toLandingBtn.setText("登录");
		userpwd_editText.setHint("密码");
		toLandingBtn.setBackgroundResource(R.drawable.denglu_2x);
		userNameErrorTxt.setText("");
		userpwdErrorTxt.setText("");
		yanzhengCodeErrorTxt.setText("");
	}
	private void initRegisterLayout(){
		toLeftImg.setVisibility(View.GONE);
		land_registerLayout.setVisibility(View.VISIBLE);
		userNameLayout.setVisibility(View.VISIBLE);
		userpwdLayout.setVisibility(View.VISIBLE);
		landLaterTxt.setVisibility(View.VISIBLE);
		landOrRegister = 1;
		toLandingTxt.setTextColor(getResources().getColor(R.color.textview_unselect));
		toRegisterTxt.setTextColor(getResources().getColor(R.color.textview_select));
		yanzhengLayout.setVisibility(View.VISIBLE);
		forgetPwdTxt.setVisibility(View.GONE);
		toLandingBtn.setText("注册");
		userpwd_editText.setHint("不少于6个字母数字组成");
		toLandingBtn.setBackgroundResource(R.drawable.zhuce_2x);
	}
	/**
	 * Hides the password row, so toLandOrRegister skips the password checks in this mode.
	 */
	private void initForgetPwdLayout(){
		toLeftImg.setVisibility(View.VISIBLE);
		land_registerLayout.setVisibility(View.GONE);
		userNameLayout.setVisibility(View.VISIBLE);
		userpwdLayout.setVisibility(View.GONE);
		landOrRegister = 2;
		yanzhengLayout.setVisibility(View.VISIBLE);
		forgetPwdTxt.setVisibility(View.GONE);
		landLaterTxt.setVisibility(View.GONE);
		toLandingBtn.setText("下一步");
		toLandingBtn.setBackgroundResource(R.drawable.zhuce_2x);
	}
	
	/**
	 * Reached from MyHandler once a code reply with code 0 arrives in mode 2. The code field is
	 * hidden here but keeps its text, which toLandOrRegister reads into Customer.yanzhengkey.
	 */
	private void initResetPwdLayout(){
		toLeftImg.setVisibility(View.VISIBLE);
		land_registerLayout.setVisibility(View.GONE);
		userNameLayout.setVisibility(View.GONE);
		userpwdLayout.setVisibility(View.VISIBLE);
		userpwd_editText.setHint("请设置登陆密码");
		landOrRegister = 3;
		yanzhengLayout.setVisibility(View.GONE);
		forgetPwdTxt.setVisibility(View.GONE);
		landLaterTxt.setVisibility(View.GONE);
		toLandingBtn.setText("完成");
		toLandingBtn.setBackgroundResource(R.drawable.zhuce_2x);
	}
	
	/**
	 * The back arrow is visible only in modes 2 and 3: reset returns to the forgotten-password
	 * layout, and forgotten password returns to sign-in.
	 */
	private void initLeftBackLayout(){
		if(landOrRegister == 3){//3重设密码 
			initForgetPwdLayout();
		}else if(landOrRegister == 2){//2返回登录,忘记密码
			initLandingLayout();
		}
	}
	
	/**
	 * Handles the main button. The phone check runs first so its error shows. The password checks,
	 * skipped in mode 2, run before the method returns on a bad phone, so both errors can appear
	 * at once: an empty phone and the password "abc" set both texts.
	 */
	private void toLandOrRegister() {
		if(!NetTool.isNetworkAvailable(context)){
			Toast.makeText(context, "当前没有网络连接,请检查网络后再试.", Toast.LENGTH_SHORT).show();
			return;
		}
		boolean isPhone = yanzhengLoginPhone();
		if(landOrRegister != 2){//2忘记密码
			if(userpwd_editText.getText().toString().trim().length() == 0){
				userpwdErrorTxt.setText("请输入密码!");
				return;	
			}else{
				Customer.pwd = userpwd_editText.getText().toString().trim();
				// After trimming, passwords of 1 to 5 characters are rejected; six or more pass.
				if(Customer.pwd.length() < 6){
					userpwdErrorTxt.setText("密码太短！");	
					return;
				}
				userpwdErrorTxt.setText("");
			}
		}
		if(!isPhone){
			return;
		}
		
		if(landOrRegister == 0){//0登录
			if(landingTask != null){
				landingTask.cancel(true);
				landingTask = null;
			}
			landingTask = new LandingTask();
			landingTask.execute(0);
		}else if(landOrRegister == 3){//3重设密码
			// Unlike modes 1 and 2, an empty code is not checked here.
			Customer.yanzhengkey = yanzhengCode_editText.getText().toString().trim();
				if(registerTask != null){
					registerTask.cancel(true);
					registerTask = null;
				}
				registerTask = new RegisterTask();
				registerTask.execute();
		}else{//1注册 2返回登录,忘记密码
			Customer.yanzhengkey = yanzhengCode_editText.getText().toString().trim();
			if(Customer.yanzhengkey.length() == 0){
				yanzhengCodeErrorTxt.setText("请输入短信中的验证码!");
			}else{
				yanzhengCodeErrorTxt.setText("");
				// Starts a fresh re-check cycle; MyHandler then waits for the code request's reply
				// before acting.
				registerReCount = 0;
				mHandler.sendEmptyMessage(msg_toRegisterOrForgetpwd);
			}
		}
		
	}
	
	// 进度显示框,type 0短 ,1 长等待
	private void createDialog(int type) {
		// The dialog is created once and reused on later calls; the type only picks the message
		// text.
		if (mDialog == null)
			mDialog = new ProgressDialog(this);
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		if(type == 0){
			mDialog.setMessage("马上就好了~");
		}else{
			mDialog.setMessage("欢迎加入亲信家庭");
		}
		mDialog.setIndeterminate(false);
		mDialog.show();
	}
	
	private void cancelDialog() {
		if (mDialog != null) {
			mDialog.cancel();
			mDialog.dismiss();
		}
	}
	
	@Override
	public void onClick(View v) {
		// Each clickable view leads to a layout switch or an action; landLaterTxt only shows a
		// toast.
		switch (v.getId()) {
		case R.id.toLeftImg:
			initLeftBackLayout();
			break;
		case R.id.toLandingTxt:
			initLandingLayout();
			break;
		case R.id.toRegisterTxt:
			initRegisterLayout();
			break;
		case R.id.forgetPwdTxt:
			initForgetPwdLayout();
			break;
		case R.id.yanzhengCodeBtn:
			yanzhengPhone();
			break;
		case R.id.toLandingBtn:
			toLandOrRegister();
			break;

		case R.id.landLaterTxt:
			Toast.makeText(getApplicationContext(), "体验功能在该版本中暂时未开放，敬请期待...", Toast.LENGTH_SHORT).show();
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean isTrue = false;//默认为false
		int id = v.getId();
		// Changes the text color while pressed and restores it on release. DOWN and UP return
		// false, which leaves click handling to the view. Every other action, such as MOVE or
		// CANCEL, returns true and is consumed here.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			switch (id) {
			case R.id.forgetPwdTxt:
				forgetPwdTxt.setTextColor(getResources().getColor(R.color.textview_pres));
				break;
			case R.id.landLaterTxt:
				landLaterTxt.setTextColor(getResources().getColor(R.color.textview_pres));
				break;
			default:
				break;
			}
		}else if(event.getAction() == MotionEvent.ACTION_UP){
			switch (id) {
			case R.id.forgetPwdTxt:
				forgetPwdTxt.setTextColor(getResources().getColor(R.color.textview_unselect));
				break;
			case R.id.landLaterTxt:
				landLaterTxt.setTextColor(getResources().getColor(R.color.textview_unselect));
				break;
			default:
				break;
			}
		}else{
			isTrue =  true;
		}

		return isTrue;
		
	}

	
	/**
	 * 获取请求相应的短信验证码
	 *
	 */
	protected class YanZhengTask extends AsyncTask<Integer, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			createDialog(0);
			// Cleared before the request so that MyHandler treats the reply as pending until this
			// task finishes.
			yanzhengcm = null;
		}

		@Override
		protected String doInBackground(Integer... arg0) {
			// Mode 2 asks for a password-reset code; every other mode asks for the registration
			// code.
			if(landOrRegister == 2){
				yanzhengcm = cusHttp.getPasswordKey(Customer.phone);
			}else{
				yanzhengcm = cusHttp.yanzhengUserName(Customer.phone);
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The reply is posted even when null; MyHandler ignores a null object for this message
			// id.
			mHandler.sendMessage(mHandler.obtainMessage(msg_yanzhengUserName,yanzhengcm));
			cancelDialog();
		}
	}

	/**
	 * 注册
	 *
	 */
	protected class RegisterTask extends AsyncTask<Integer, Void, String> {
		private CodeMsg cm;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			createDialog(0);
		}

		@Override
		protected String doInBackground(Integer... arg0) {
			// The mode is read when the task runs, not when it was created. Mode 3 calls resetpwd,
			// mode 2 calls forgetpwd and mode 1 calls registerAccount; mode 0 leaves cm null, and
			// MyHandler then ignores the message.
			if(landOrRegister == 3){
				cm = cusHttp.resetpwd(Customer.phone, Customer.pwd, Customer.yanzhengkey);
			}
			if(landOrRegister == 2){
				cm = cusHttp.forgetpwd(Customer.phone);
			}else if(landOrRegister == 1){
				cm = cusHttp.registerAccount(Customer.phone, Customer.pwd, Customer.yanzhengkey);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Uses the same message id as LandingTask, so success is handled the same way for
			// sign-in, registration and reset.
			mHandler.sendMessage(mHandler.obtainMessage(msg_landingOrRegisterSuccess,cm));
			cancelDialog();
		}
	}
	
	/**
	 * 登陆
	 *
	 */
	protected class LandingTask extends AsyncTask<Integer, Void, String> {
		private CodeMsg cm;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			createDialog(0);
		}

		@Override
		protected String doInBackground(Integer... arg0) {
			//landing
			cm = cusHttp.landing(Customer.phone, Customer.pwd);
			//服务地址列表
			ArrayList<ServiceAddress> mList = new ArrayList<ServiceAddress>();
			// Fills mList with service addresses; the list is saved whatever the sign-in result
			// was.
			recordHttp.getServiceAddress(mList);
			// Deletes the previous file so that the saved list holds only this fetch.
			if(CrashApplication.getServer_list().exists()){
				CrashApplication.getServer_list().delete();
			}
			for(ServiceAddress serviceAddress :mList){
				// Only entries whose service code contains "sip" are logged.
				if(serviceAddress.getServiceCode().contains("sip")){
					Log.d("111", "addr:" + serviceAddress.getServiceAddr() + " port:" + serviceAddress.getPort());
				}
			}
			new ObjectFileUtil<ArrayList<ServiceAddress>>().saveObject(CrashApplication.getServer_list(), mList);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mHandler.sendMessage(mHandler.obtainMessage(msg_landingOrRegisterSuccess,cm));
			cancelDialog();
		}
	}

	
	/**
	 * Message ids dispatched by MyHandler; the values only need to differ from each other.
	 */
	private final int msg_yanzhengUserName = 11;//验证用户命名
	private final int msg_landingOrRegisterSuccess = 21;//登录或注册是否成功
	private final int msg_toRegisterOrForgetpwd = 32;//校验验证码后注册或重设密码
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Runs after a submit in modes 1 and 2. A reply with code 0 moves mode 2 to the reset
			// layout and starts RegisterTask in mode 1. With no reply yet, the message posts
			// itself again after 500 ms: registerReCount goes 0, 1, 2, 3, so the fourth null
			// check, about 1.5 s after the submit, shows the failure text.
			if(msg.what == msg_toRegisterOrForgetpwd){
				if(yanzhengcm != null){//获取到不为空，有返回信息
					if(yanzhengcm.getCode() == 0){//验证码由服务器在注册或重设密码时校验
						if(landOrRegister == 2){//因忘记密码，验证码通过后进行重设密码
							initResetPwdLayout();
						}else{
							if(registerTask != null){
								registerTask.cancel(true);
								registerTask = null;
							}
							registerTask = new RegisterTask();
							registerTask.execute();
						}
					}else{
						yanzhengCodeErrorTxt.setText("验证码不匹配~");
					}
				}else{
					if(registerReCount >= 3){//尝试3次后都没获取到
						registerReCount = 0;
						toLandingBtn.setText("失败了~ 点击重试");
						userNameErrorTxt.setText("失败了~");
					}else{
						registerReCount ++;
						mHandler.sendEmptyMessageDelayed(msg_toRegisterOrForgetpwd, 500);
					}
				}
				
			}
			// Shows the server message under the phone field. A non-zero code disables the main
			// button until a later successful reply or initLandingLayout enables it again.
			if(msg.what == msg_yanzhengUserName && msg.obj != null){
				CodeMsg cm = (CodeMsg)msg.obj;
				String msgText = String.valueOf(cm.getMsg());
				Loggers.i("yzemailMsg---" , msgText + "=" + cm.getCode());
				userNameErrorTxt.setText(cm.getMsg());
				if(cm.getCode() != 0){
					yanzhengCodeErrorTxt.setText("获取失败了~");
					toLandingBtn.setEnabled(false);
				}else{
					toLandingBtn.setEnabled(true);
				}
				
			}
			
			// Status 0 means success: the phone and password from Customer are saved as
			// "landed_phone" and "landed_pwd" in the "telrerex" preferences. Except in mode 2,
			// TelrerexActivity then opens and this screen finishes. Any other status shows a retry
			// label and an error.
			if(msg.what == msg_landingOrRegisterSuccess && msg.obj != null){
				CodeMsg cm = (CodeMsg)msg.obj;
				if(cm.getStatus() == 0){//成功
					cpPreferences = LandingActivity.this
					.getSharedPreferences("telrerex", Context.MODE_PRIVATE);
					editor = cpPreferences.edit();
					editor.putString("landed_phone", Customer.phone);
					editor.putString("landed_pwd", Customer.pwd);
					editor.commit();
					editor.clear();
					if(landOrRegister != 2){//2不是返回登录
						Intent landIntent = new Intent(LandingActivity.this, TelrerexActivity.class);
						LandingActivity.this.startActivity(landIntent);
						LandingActivity.this.finish();
					}
				}else{
					toLandingBtn.setText("点击重试");
					userNameErrorTxt.setText("用户名或者密码错误~");
				}
			}
			
		}
	}
	
	// 接收关闭登录页的广播
	class MyBroadcast extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			 String action=intent.getAction();  // 获取接收到的广播的action
			 // Only the Customer.finishLanding action closes the screen; other actions and a null
			 // action are ignored.
			 if(action != null && action.equals(Customer.finishLanding)){
				 LandingActivity.this.finish();
			 }
		}
		
	}
	

	/**
	 * 根据触摸的位置，来影藏输入法，只有点击到边框之外的地方才隐藏。
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Checks only on ACTION_DOWN, before the touch reaches the views; the event is always
		// passed on to super.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				hideSoftInput(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，因为当用户点击EditText时，则不应该隐藏
	 * 
	 * @param v
	 * @param event
	 * @return
	 */
	private boolean isShouldHideInput(View v, MotionEvent event) {
		// Returns true only when the focused view is an EditText and the touch lies outside its
		// bounds in window coordinates. Example: a field at (40, 200) sized 300x60 spans x 40–340
		// and y 200–260. A touch at (100, 230) keeps the keyboard, and one at (100, 300) hides it.
		// Points on the border count as outside.
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			// 获取输入框当前的location位置
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right&& event.getY() > top && event.getY() < bottom) {
				// 不会隐藏
				return false;
			} else {
				return true;
			}
		}
		return false;
	}
	/**
	 * 获取InputMethodManager，隐藏软键盘
	 * 
	 * @param token
	 */
	private void hideSoftInput(IBinder token) {
		// A null token, which a view not attached to a window returns, skips the call.
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token,InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
}
