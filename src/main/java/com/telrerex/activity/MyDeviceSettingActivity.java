/*
 * Shows and edits the settings of one device, which it finds by matching the "DeviceName" intent
 * extra against TelrerexActivity.contactList. onCreate resolves the device ID, wires the views,
 * resets the static wifi lists and handler, and starts GetDevSetInfoTask. That task fetches the
 * settings over HTTP into m_DevSetInfo and asks the sensor client for the device's wifi list; the
 * settings return through updateCheckBoxUI, and wifi entries through QwifiHandler into
 * WifiNameDataListAdd. Each checkbox or seek bar change snapshots the whole form with
 * copyDevSetInfo and runs SetDevSetInfoTask, which switches to sending wifi details when m_setType
 * is 1. Name changes and deletion are reported to TelrerexActivity through its static message
 * handler.
 */
package com.telrerex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.telrerex.R;
import com.telrerex.bean.DevSetInfo;
import com.telrerex.http.DeviceSetHttp;
import com.telrerex.http.MedHttp;
import com.telrerex.util.Loggers;
import com.telrerex.util.NetTool;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyDeviceSettingActivity extends BaseActivity {
	
	/**
	 * Runs on the thread that created it, the UI thread in initView, so it may touch views. It
	 * hides the top progress bar for notifyAdapter (21) and opens a new time picker for
	 * SHOW_DATAPICK (0); because SHOW_DATAPICK is 0, any message sent with what 0 opens the
	 * picker.
	 */
	public class MyHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == notifyAdapter) {
				top_progressBar.setVisibility(View.GONE);
			}
			// Calling onCreateDialog directly skips the Activity's managed-dialog path, so
			// onPrepareDialog never runs for this dialog and it starts at whatever mHour and
			// mMinutes hold at that moment.
			if (msg.what == SHOW_DATAPICK) {
				onCreateDialog(SHOW_DATAPICK).show();
			}
		}
	}

	/**
	 * Opened in initMenu, which runs before either task starts; both tasks read "landed_phone"
	 * from it and fall back to an empty string when it is unset.
	 */
	private SharedPreferences cpPreferences;
	
	private ProgressDialog mDialog;
	private static final int SHOW_DATAPICK = 0;

	/**
	 * Stays null until GetDevSetInfoTask returns, and stays null if the fetch fails. It is written
	 * on the UI thread by listeners and on worker threads by both tasks' doInBackground.
	 */
	DevSetInfo m_DevSetInfo;
	CheckBox m_ledCheckBox;
	CheckBox m_tellTimeCheckBox;
	CheckBox m_temperatureCheckBox;
	CheckBox m_humidityCheckBox;
	CheckBox m_hasHumanCheckBox;
	CheckBox m_OfflineCheckBox; 
	TextView m_nohumanAlerTextView;
	SeekBar m_nohumanSeekBar;

	DeviceSetHttp m_DeviceSetHttp;
	private GetDevSetInfoTask m_getDevSetInfoTask;
	/**
	 * Stays null when no contact's name matches, and onCreate then finishes without building the
	 * view.
	 */
	String m_deviceID = null;
	EditText m_nameSetText;
	EditText m_nameIDEditText;
	EditText m_nameWifiEditText;
	private MedHttp mHttp;

	private EditText addrEditText;
	private String m_wifiMiMa;

	/**
	 * Static, so code outside this instance can post to it; each successful onCreate replaces it,
	 * so the newest screen receives the wifi entries.
	 */
	public static QwifiHandler m_wifimsgHandle; //wifiInfo数据显示Handler
	public MyHandler mHandler;
	public final int notifyAdapter =21; 

	/**
	 * Holds plain wifi names, while the map list holds the matching display rows;
	 * WifiNameDataListAdd appends to both, and both are null until the first successful onCreate.
	 */
	public static List<String> m_wifiListNameList = null;    ///wifi名称列表 
	public static List<Map<String, Object>> m_wifiListNameMapList = null;    ///wifi名称Map列表
	public static final int NOTIFY_WIFI_ADD = 6;

	/**
	 * Read by SetDevSetInfoTask.doInBackground and reset to 0 in its onPostExecute, so a value of
	 * 1 applies to one run only.
	 */
	int m_setType=0; //默认设置 1为wifi设置

	private ProgressBar top_progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; the platform rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题栏
		setContentView(R.layout.mydevice_setting);

		//按设备名称查找设备ID
		if (TelrerexActivity.contactList != null) { //表示有好友列表刷新
			// Takes the first contact whose NAME equals the extra, so duplicate names resolve to
			// the earliest entry. A missing extra makes equals(null) false for each entry, which
			// leaves m_deviceID null.
			for (int i=0; i< TelrerexActivity.contactList.size(); i++) {
				ContentValues cv = TelrerexActivity.contactList.get(i);
				
				if (cv.getAsString(TelrerexActivity.NAME).equals(getIntent().getStringExtra("DeviceName")) 
						) {
					m_deviceID = cv.getAsString(TelrerexActivity.NUMBER);
					
					break;
				}
			}
		}
		
		// finish() does not end onCreate early; the else branch keeps the views, lists and tasks
		// from being set up for an unknown device.
		if (m_deviceID == null) {
			Toast.makeText(getApplicationContext(),"获取不到设备ID号...", Toast.LENGTH_SHORT).show();
			finish();
		}
		else
		{
			initMenu();   //头部菜单初始化
			initView();
			
			// New empty lists drop wifi entries left by an earlier screen before the new list
			// request goes out.
			m_wifiListNameList = null;
			m_wifiListNameList = new ArrayList<String>();
			
			m_wifiListNameMapList = null;
			m_wifiListNameMapList = new ArrayList<Map<String, Object>>();
			
			// Created on the UI thread, so wifi entries are handled there and may update views.
			m_wifimsgHandle = new QwifiHandler(); //显示信息
			
			m_DeviceSetHttp = new DeviceSetHttp(m_deviceID);
			m_getDevSetInfoTask = new GetDevSetInfoTask();     //获取设备设置信息
			// Started only after initView, because onPostExecute writes the checkboxes, the seek
			// bar and the address field.
			m_getDevSetInfoTask.execute();
		}
		
		
	}
	private void initMenu(){  	
		top_progressBar = (ProgressBar) findViewById(R.id.top_progressBar);
		
		cpPreferences = getSharedPreferences("telrerex", MODE_PRIVATE);
		
		ImageView topleftfoodBoxOpt = (ImageView) findViewById(R.id.topleftimg);
		// Snapshots the form and reports a changed name, but starts no upload; the OK text below
		// does the same and also starts SetDevSetInfoTask.
		topleftfoodBoxOpt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				 Loggers.i("SetDevSetInfoTask", "++++++++++++++++++++KeyEvent.KEYCODE_BACK  has Set ");  
				 m_DevSetInfo = copyDevSetInfo();
				 nameEditOK();
				 finish();
				
			}
		});

		TextView top_title = (TextView)findViewById(R.id.toptxt);  
		top_title.setText("设置");  

		TextView RightTxtOK = (TextView)findViewById(R.id.textViewOK);  
		RightTxtOK.setVisibility(View.VISIBLE);
		RightTxtOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				m_DevSetInfo = copyDevSetInfo();
				nameEditOK();

				SetDevSetInfoTask m_setDevSetInfoTask = new SetDevSetInfoTask();  
				m_setDevSetInfoTask.execute();
				// The activity finishes at once, and the task keeps running and sends its request
				// afterwards.
				finish();


			}
		});

	}
	
	/**
	 * Both buttons only close this dialog; the positive button's listener has an empty body.
	 */
	private void initDialog(String msg){
		new AlertDialog.Builder(this)
			.setTitle("设备软件更新")
			.setMessage(msg)
			.setNegativeButton("取消", null)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			})
			.show(); 
	}
	
	private void initView(){
		// Created before the views so that messages can reach MyHandler as soon as the screen
		// exists.
		mHandler = new MyHandler();
		
		
		m_ledCheckBox = (CheckBox)findViewById(R.id.ledSetCheckBox);
		m_ledCheckBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Before any settings have come back (or when none did), a snapshot stands in.
				if (m_DevSetInfo == null) { m_DevSetInfo = copyDevSetInfo(); }
				if (((CheckBox) v).isChecked()) {
					m_DevSetInfo.setLed("1");
				}else {
					m_DevSetInfo.setLed("0");
				}
				 Loggers.i("SetDevSetInfoTask", "++++++++++++++++++++led  has Set "+((CheckBox) v).isChecked());  
				 // copyDevSetInfo rebuilds the snapshot from every control, and the box already
				 // shows the new state. For example, checking LED while tell-time is checked
				 // yields led "1" and tellTime "1", together with the current address, name and
				 // hour values.
				 m_DevSetInfo = copyDevSetInfo();
				 
				 SetDevSetInfoTask m_setDevSetInfoLedTask = new SetDevSetInfoTask();  
				 // Each click queues its own task, so quick toggles send one request per click,
				 // each carrying the full form at that moment.
				 m_setDevSetInfoLedTask.execute();
			}
		});

		m_tellTimeCheckBox = (CheckBox)findViewById(R.id.tellTimeCheckBox);
		m_tellTimeCheckBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same flow as the LED box, applied to the tell-time flag.
				if (m_DevSetInfo == null) { m_DevSetInfo = copyDevSetInfo(); }
				if (((CheckBox) v).isChecked()) {
					m_DevSetInfo.setTellTime("1");
				}else {
					m_DevSetInfo.setTellTime("0");
				}
				 Loggers.i("SetDevSetInfoTask", "++++++++++++++++++++TellTime  has Set "+((CheckBox) v).isChecked());  
				 m_DevSetInfo = copyDevSetInfo();
				 
				 SetDevSetInfoTask m_setDevSetInfoTellTimeTask = new SetDevSetInfoTask();  
				 m_setDevSetInfoTellTimeTask.execute();
			}
		});
		
		m_temperatureCheckBox = (CheckBox)findViewById(R.id.temperatureAlertCheckBox);
		m_temperatureCheckBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same flow as the LED box, applied to the temperature flag.
				if (m_DevSetInfo == null) { m_DevSetInfo = copyDevSetInfo(); }
				if (((CheckBox) v).isChecked()) {
					m_DevSetInfo.setTemperature("1");
				}else {
					m_DevSetInfo.setTemperature("0");
				}
				 Loggers.i("SetDevSetInfoTask", "++++++++++++++++++++Temperature  has Set "+((CheckBox) v).isChecked());  
				 m_DevSetInfo = copyDevSetInfo();
				 
				 SetDevSetInfoTask m_setDevSetInfoTemperatureTask = new SetDevSetInfoTask();  
				 m_setDevSetInfoTemperatureTask.execute();
			}
		});
		
		m_humidityCheckBox = (CheckBox)findViewById(R.id.humidityAlertCheckBox);
		m_humidityCheckBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same flow as the LED box, applied to the humidity flag.
				if (m_DevSetInfo == null) { m_DevSetInfo = copyDevSetInfo(); }
				if (((CheckBox) v).isChecked()) {
					m_DevSetInfo.setHumidity("1");
				}else {
					m_DevSetInfo.setHumidity("0");
				}
				 Loggers.i("SetDevSetInfoTask", "++++++++++++++++++++Humidity  has Set "+((CheckBox) v).isChecked());  
				 m_DevSetInfo = copyDevSetInfo();
				 
				 SetDevSetInfoTask m_setDevSetInfoHumidityTask = new SetDevSetInfoTask();  
				 m_setDevSetInfoHumidityTask.execute();
			}
		});
		
		
		m_hasHumanCheckBox = (CheckBox)findViewById(R.id.hasSomeOneAlertCheckBox);
		m_hasHumanCheckBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same flow as the LED box, applied to the person-present flag.
				if (m_DevSetInfo == null) { m_DevSetInfo = copyDevSetInfo(); }
				if (((CheckBox) v).isChecked()) {
					m_DevSetInfo.setHaspersonNotice("1");
				}else {
					m_DevSetInfo.setHaspersonNotice("0");
				}
				 Loggers.i("SetDevSetInfoTask", "++++++++++++++++++++HaspersonNotice  has Set "+((CheckBox) v).isChecked());  
				 m_DevSetInfo = copyDevSetInfo();
				 
				 SetDevSetInfoTask m_setDevSetInfoHaspersonNoticeTask = new SetDevSetInfoTask();  
				 m_setDevSetInfoHaspersonNoticeTask.execute();
			}
		});
		
		m_OfflineCheckBox  = (CheckBox)findViewById(R.id.deviceOfflineCheckBox);
		m_OfflineCheckBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same flow as the LED box, applied to the offline flag.
				if (m_DevSetInfo == null) { m_DevSetInfo = copyDevSetInfo(); }
				if (((CheckBox) v).isChecked()) {
					m_DevSetInfo.setOfflineNotice("1");
				}else {
					m_DevSetInfo.setOfflineNotice("0");
				}
				 Loggers.i("SetDevSetInfoTask", "++++++++++++++++++++OfflineNotice  has Set "+((CheckBox) v).isChecked());  
				 m_DevSetInfo = copyDevSetInfo();
				 
				 SetDevSetInfoTask m_setDevSetInfoOfflineNoticeTask = new SetDevSetInfoTask();  
				 m_setDevSetInfoOfflineNoticeTask.execute();
			}
		});
		
		m_nohumanAlerTextView = (TextView)findViewById(R.id.noHumanAlert);
		m_nohumanSeekBar = (SeekBar)findViewById(R.id.NoHumanSet_Bar);
		m_nohumanSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			/**
			 * 滑块停止滑动后，会触发该方法，也就是说当用户停止滑动时，会调用该方法<br>
			 * 这里是只有停止滑动，才会触发
			 */
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The snapshot already carries the progress value, which the next line sets again.
				// A drag from 3 to 12 sends a single request with "12", because only the release
				// triggers it.
				m_DevSetInfo = copyDevSetInfo();
				m_DevSetInfo.setNopersonNotice(String.valueOf(m_nohumanSeekBar.getProgress()));

				Loggers.i("SetDevSetInfoTask", "++++++++++++++++++++nohumanAler  has Set "+m_nohumanSeekBar.getProgress());  
				SetDevSetInfoTask m_setDevSetInfoOfflineNoticeTask = new SetDevSetInfoTask();  
				m_setDevSetInfoOfflineNoticeTask.execute();
			}
			
			/**
			 * 滑块进度变化的时候，会调用该方法
			 */
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Also fires for setProgress calls in updateCheckBoxUI (with fromUser false), so
				// the label follows programmatic changes too.
				m_nohumanAlerTextView.setText(progress+"h");
				
			}
		});
		
		//设备升级
		RelativeLayout upgradeLayout = (RelativeLayout) findViewById(R.id.upgradeLayout);
		upgradeLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		
		//删除按钮
		Button deleteBtn = (Button) findViewById(R.id.deleteBtn);

		deleteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The three-argument overload checks the network before it offers the delete
				// confirmation.
				initDialog("删除设备","确定要删除选中的竹信设备吗？","确定");
			}
		});

		
		
		m_nameSetText =(EditText)findViewById(R.id.nameEditText);
		m_nameSetText.setText(getIntent().getStringExtra("DeviceName"));
		m_nameSetText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The field's own focus is checked instead of hasFocus, which gives the same
				// result because this listener is attached only to that field.
				if (!m_nameSetText.hasFocus()) //失去焦点
				{
					nameEditOK(); //输入完成
				}

			}
		});
		
		m_nameIDEditText  =(EditText)findViewById(R.id.nameIDEditText);
		m_nameIDEditText.setText(m_deviceID);
		
		// Stays visible until a wifi entry marked as in use arrives or MyHandler receives
		// notifyAdapter.
		top_progressBar.setVisibility(View.VISIBLE);
		
		m_nameWifiEditText  =(EditText)findViewById(R.id.nameWifiEditText);

		//选择Wifi设置
		RelativeLayout userwifiLayout = (RelativeLayout) findViewById(R.id.storeWifiLayout);
		userwifiLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Loggers.e(" +++++***onClick*******---------" ,"userwifiLayout    click++++");     
				Intent intent = new Intent(MyDeviceSettingActivity.this, WifiChooseActivity.class);
				intent.putExtra("NameString", m_nameWifiEditText.getText().toString());
				intent.putExtra("setActivity", "MyDeviceSettingActivity"); //WifiChooseActivity 返回父Activity

				// Request code 1 is the only code onActivityResult handles.
				startActivityForResult(intent,1);
			}
		});
		
		
		addrEditText  =(EditText)findViewById(R.id.addrEditText);
		
	}
	
	
	/***名称修改后通知主界面*/
	private void nameEditOK() {
		//判断输入框内容是否有改变
		if (TelrerexActivity.contactList != null && !getIntent().getStringExtra("DeviceName").equals(m_nameSetText.getText().toString()))
		{
			// The message is sent only when the contact list exists, the text differs from the
			// original intent name and is non-empty. For example, an original "A" and typed "B"
			// send "B". The comparison is against the original name, so each later call sends
			// again.
			if (!"".equals(m_nameSetText.getText().toString())) 
			{
				// The new name goes in msg.obj with arg1 and arg2 set to 0.
				Message msg1 = TelrerexActivity.m_msgHandle.obtainMessage(TelrerexActivity.NOTIFY_CONTACT_LIST_FRIEND_ATHOR_NAME_CHANGE, 0, 0, m_nameSetText.getText().toString());
				
				TelrerexActivity.m_msgHandle.sendMessage(msg1);
			}
			
		}
	}
	private void initDialog(String title,String msg,String btnStr) {
		// With no network it shows only a notice, and the delete message is never sent.
		if (!NetTool.isNetworkAvailable(this)) {
			//显示消息提示对话框
			AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle("提示")
			.setMessage("当前无网络连接,请检查网络连接后再试!")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create();

			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
		else {
			AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(msg)
			.setNegativeButton("取消",null)
			.setPositiveButton(btnStr, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					// obtainMessage(int, Object) sets what to 34 and obj to the device ID;
					// TelrerexActivity handles it.
					TelrerexActivity.m_msgHandle.sendMessage(TelrerexActivity.m_msgHandle.obtainMessage(34,m_deviceID));
					Loggers.e("MyDeviceSettingActivity", " deleteBtn--------------" + getIntent().getStringExtra("phone_num"));
					Toast.makeText(getApplicationContext(),"设备删除成功...", Toast.LENGTH_SHORT).show();
					finish();
				}
			})
			.create();

			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();

		}
	}


	//数据处理中对话框
	private void createDialog(int type) {
		// A single ProgressDialog is reused; type 0 picks the first message and any other value
		// picks the second.
		if (mDialog == null) {
			mDialog = new ProgressDialog(this);
		}

		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		if (type == 0) {
			mDialog.setMessage("马上就好了~");
		} else {
			mDialog.setMessage("欢迎加入亲信家庭");
		}
		mDialog.setIndeterminate(false);
		mDialog.show();
	}

	private void cancelDialog() {
		if (mDialog != null) {
			// cancel() also dismisses; a later dismiss() on a dialog that is already closed has no
			// effect.
			mDialog.cancel();
			mDialog.dismiss();
		}
	}

	/**
	 * Both stay 0 until setDateTime or the time picker sets them.
	 */
	private int mHour;
	private int mMinutes;
	//设置闹钟的时分
	private void setDateTime() {
		final Calendar c = Calendar.getInstance();
		// HOUR_OF_DAY gives 0 to 23 in the device's local time zone.
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinutes = c.get(Calendar.MINUTE);
	}
	//显示闹钟设置的时分
	private void updateDateDisplay() {
		
	}

	private final TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// The picked time is stored, so the next picker opened through onCreateDialog starts
			// from it.
			mHour = hourOfDay;
			mMinutes = minute;
			updateDateDisplay();
		}
	};
	 @Override
		protected Dialog onCreateDialog(int id) {
			// The id is ignored, so every dialog id yields the same 24-hour time picker.
			return new TimePickerDialog(this, mTimeSetListener, mHour, mMinutes,
					true);
		}

		@Override
		protected void onPrepareDialog(int id, Dialog dialog) {
			((TimePickerDialog) dialog).updateTime(mHour, mMinutes);
		}


	/**
	 * Only turns boxes on and never off, so a "0" leaves the layout's initial state. Every getter
	 * used here must be non-null, and the no-person value must parse as an int, otherwise parseInt
	 * throws NumberFormatException.
	 */
	public synchronized void updateCheckBoxUI(DevSetInfo pDevSetInfo)
	{
		if (pDevSetInfo!=null) {
			if (pDevSetInfo.getLed().equals("1")) {
				 m_ledCheckBox.setChecked(true);
			} 
			if (pDevSetInfo.getTellTime().equals("1")) {
				m_tellTimeCheckBox.setChecked(true);
			}
			if (pDevSetInfo.getHaspersonNotice().equals("1")) {
				m_hasHumanCheckBox.setChecked(true);
			}
			if (pDevSetInfo.getOfflineNotice().equals("1")) {
				m_OfflineCheckBox.setChecked(true);
			}
			if (pDevSetInfo.getTemperature().equals("1")) {
				m_temperatureCheckBox.setChecked(true);
			}
			if (pDevSetInfo.getHumidity().equals("1")) {
				m_humidityCheckBox.setChecked(true);
			}
			m_nohumanAlerTextView.setText(String.valueOf(pDevSetInfo.getNopersonNotice())+"h");
			// The bar moves only for values 1 to 24. A value of "30" shows "30h" on the label and
			// leaves the bar where it was; "8" sets both the bar and the label to 8.
			if (Integer.parseInt(pDevSetInfo.getNopersonNotice()) > 0 && Integer.parseInt(pDevSetInfo.getNopersonNotice()) < 25) {
				m_nohumanSeekBar.setProgress(Integer.parseInt(pDevSetInfo.getNopersonNotice()));
			}
			
			//取出保存的地址信息
			if (pDevSetInfo.getAddress() != null) {
				addrEditText.setText(pDevSetInfo.getAddress());
			}

		}
	}

	/**
	 * Builds a new object from the widgets, so it can only be called after initView; each checkbox
	 * maps to "1" when checked and "0" otherwise.
	 */
	public DevSetInfo copyDevSetInfo()
	{
		DevSetInfo pDevSetInfo = new DevSetInfo();
		if (m_ledCheckBox.isChecked()) {
			pDevSetInfo.setLed("1");
		} 
		else {
			pDevSetInfo.setLed("0");
		}
		if(m_tellTimeCheckBox.isChecked()) {
			pDevSetInfo.setTellTime("1");
		}
		else {
			pDevSetInfo.setTellTime("0");
		}
		if (m_hasHumanCheckBox.isChecked()) {
			pDevSetInfo.setHaspersonNotice("1");
		}
		else {
			pDevSetInfo.setHaspersonNotice("0");
		}
		if (m_OfflineCheckBox.isChecked()) {
			pDevSetInfo.setOfflineNotice("1");
		}
		else {
			pDevSetInfo.setOfflineNotice("0");
		}
		if (m_temperatureCheckBox.isChecked()) {
			pDevSetInfo.setTemperature("1");
		}
		else {
			pDevSetInfo.setTemperature("0");
		}
		if (m_humidityCheckBox.isChecked()) {
			pDevSetInfo.setHumidity("1");
		}
		else {
			pDevSetInfo.setHumidity("0");
		}
		
		// Trimmed, and left unset when empty, so a field holding only spaces sends no address.
		String addr = addrEditText.getText().toString().trim();
		if (!TextUtils.isEmpty(addr)) {
			pDevSetInfo.setAddress(addr);
		}
		
		// Saved as a decimal string; a progress of 8 becomes "8".
		pDevSetInfo.setNopersonNotice(String.valueOf(m_nohumanSeekBar.getProgress())); //设置无人通知时间
		//添加设置用户名称
		String userName = m_nameSetText.getText().toString();
		if (!TextUtils.isEmpty(userName)) {
			pDevSetInfo.setUserName(userName);
		}
		
		return pDevSetInfo;
	}

	//返回键：保存当前设置并通知名称修改后退出，事件不再向下传递
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back saves a snapshot and reports the name, but sends no settings.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Loggers.i("SetDevSetInfoTask", "++++++++++++++++++++KeyEvent.KEYCODE_BACK  has Set ");
			m_DevSetInfo = copyDevSetInfo();
			nameEditOK();
			finish();
		}
		// True is returned for every key, so all other keys are consumed here as well.
		return true;
	}
	
	/**
    * 接收 startActivityForResult返回的数据
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       super.onActivityResult(requestCode, resultCode, data);
       if (requestCode == 1) {
           if (resultCode == RESULT_OK) {
        	   if (data != null) {
        		   // An upload happens only when the chosen name differs from the one shown;
        		   // choosing the same network again changes nothing.
        		   if (!data.getStringExtra("chooseNameString").equals(m_nameWifiEditText.getText().toString()))  //截取存储wifi名称然后， 取密码，连接WiFi
        		   {
        			   m_nameWifiEditText.setText(data.getStringExtra("chooseNameString"));
        			   m_wifiMiMa  = data.getStringExtra("wifiMiMa");
        			   // Set before execute() because doInBackground reads it to choose the wifi
        			   // path.
        			   m_setType = 1;
        			   SetDevSetInfoTask m_setDevSetInfoLedTask = new SetDevSetInfoTask(); //保存wifi信息
        			   m_setDevSetInfoLedTask.execute();
        		   }
	        	} else {
	        		// Reached when the result is OK but carries no data, which resets the field to
	        		// its prompt text.
	        		m_nameWifiEditText.setText("请单击此处可选择WIFI");
	        	}
           }
       }
   }
	

	@Override
	protected void onStart() {
		super.onStart();
	}

	//获取设备设置信息：提醒，无人通知，温度，湿度，设备离线，灯的设置；同时请求设备wifi列表
	protected class GetDevSetInfoTask extends AsyncTask<Object, Void, String> 
	{
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}

		protected String doInBackground(Object... prevID) {
			// Runs on a worker thread; the returned object replaces m_DevSetInfo before
			// onPostExecute reads it.
			m_DevSetInfo = m_DeviceSetHttp.getDeviceSetInfo();
			// Only sends the request; the list entries arrive later, one message per network,
			// through the wifi handler.
			TelrerexActivity.m_sensorClient.GetDeviceWifiList(TelrerexActivity.m_sensorHandle, m_deviceID, cpPreferences.getString("landed_phone",""));
			return null;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);
			// On a failed fetch it only logs, and the form keeps its layout defaults.
			if (m_DevSetInfo == null) 
			{
				 Loggers.i("GetDevSetInfoTask", "++++++++++++++++++++m_DevSetInfo == 0");
			} else {
				 Loggers.i("GetDevSetInfoTask", "++++++++++++++++++++m_DevSetInfo has get");
				
				updateCheckBoxUI(m_DevSetInfo);
			}


		}
	}
	
	//设置设备的信息
	protected class SetDevSetInfoTask extends AsyncTask<Object, Void, String> 
	{
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}

		protected String doInBackground(Object... prevID) {
			if (m_setType == 0) {
				// The server's reply replaces the snapshot, so m_DevSetInfo becomes whatever
				// setDeviceSetInfo returns, including null.
				m_DevSetInfo = m_DeviceSetHttp.setDeviceSetInfo(m_DevSetInfo);
			}
			else if (m_setType == 1)
			{
				// The state is 0 without a password and 2 with a non-empty one; a null or ""
				// password gives 0.
				int m_wifiState = 0; //没有存储wifi密码, 同连接设置是一样的
				if (m_wifiMiMa != null && !"".equals(m_wifiMiMa)){
					m_wifiState = 2;
				} 

				TelrerexActivity.m_sensorClient.SetDeviceWifi(TelrerexActivity.m_sensorHandle,
						cpPreferences.getString("landed_phone", ""), m_deviceID, 
						m_nameWifiEditText.getText().toString(),
						m_wifiMiMa,
						m_wifiState); //针对wifi名称存储
			}


			return null;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);
			// Runs on the UI thread after the request, so the next task defaults back to a
			// settings upload.
			m_setType = 0;
		}
	}
	
	public class QwifiHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Only NOTIFY_WIFI_ADD (6) is handled, and its obj must be a SensorClient.QSensorMsg.
			if (msg.what== NOTIFY_WIFI_ADD)  //list 命令显示
			{
				SensorClient.QSensorMsg wifiInfoMsg = (SensorClient.QSensorMsg)msg.obj;
				WifiNameDataListAdd(wifiInfoMsg);
			}
		}
	}
	
	// 把收到的wifi信息加入 m_wifiListNameMapList
	public void WifiNameDataListAdd(SensorClient.QSensorMsg wifiInfo)
    {		
		// Entries are dropped before the lists exist and when they belong to another device.
		// Repeated messages are not de-duplicated, so the same network can appear twice.
		if (m_wifiListNameList != null){
			if (wifiInfo.m_deviceId.equals(m_deviceID)) { //对应的设备才能显示			
				m_wifiListNameList.add(wifiInfo.m_externValue); //引入数据
				
				HashMap<String, Object> aMap = new HashMap<String, Object>();
				// The state is compared with character codes, so the value 48 ('0') marks the
				// network in use; that case also fills the wifi field and hides the progress bar.
				// Code '1' gets the second suffix, and any other value is stored as state '2' with
				// no suffix.
				if (wifiInfo.m_externState == (long)'0')
				{
					m_nameWifiEditText.setText(wifiInfo.m_externValue);
					// 隐藏提示框
					top_progressBar.setVisibility(View.GONE);
					aMap.put("text1", wifiInfo.m_externValue+"    (小信正在使用)");
					aMap.put("state", (int)'0');
					m_wifiListNameMapList.add(aMap);
				}
				else if (wifiInfo.m_externState == (long)'1')
				{
					aMap.put("text1", wifiInfo.m_externValue+"    (小信已知密码)");
					aMap.put("state", (int)'1');
					m_wifiListNameMapList.add(aMap);
				}
				else
				{
					aMap.put("text1", wifiInfo.m_externValue);
					aMap.put("state", (int)'2');
					m_wifiListNameMapList.add(aMap); //加入Map
				}				  
			}
		}
    }
}
