/*
 * Lets the user switch a time window on and pick its start and end times. The checkbox shows or
 * hides the window's rows. Tapping either time label records which label it was in startOrEnd and
 * posts SHOW_DATAPICK to MyHandler, which opens a 24-hour TimePickerDialog seeded from mHour and
 * mMinutes. Picking a time overwrites those two fields and writes them into the label that
 * startOrEnd names, so the two labels share one stored hour and minute.
 */
package com.telrerex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.telrerex.R;
import com.telrerex.http.MedHttp;

import java.util.Calendar;

/** 设置打扰 */
public class AlarmActivity extends BaseActivity
{
	private ProgressBar top_progressBar;
	private SharedPreferences cpPreferences;
	private ProgressDialog mDialog;
	private MedHttp mHttp;
	
	CheckBox botherCheckBox;
	RelativeLayout botherLayout;
	
	/**
	 * Holds the last time taken from the clock or the picker. It is shared by the start and end
	 * labels, so opening the second picker starts at the time chosen for the first.
	 */
	private int mHour;
	private int mMinutes;
	private static final int SHOW_DATAPICK=0;
	
	TextView botherStartTxt;
	TextView botherEndTxt;
	
	/**
	 * Set by the label's click handler before the picker opens, and read later in onTimeSet to
	 * pick which label to update.
	 */
	int startOrEnd=0;//0:开始；1：结束
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alerm);
		initMenu();
		initView();
	}
	
	private void initMenu()
	{
		top_progressBar=(ProgressBar) findViewById(R.id.top_progressBar);
		cpPreferences = getSharedPreferences("telrerex",
				MODE_PRIVATE);
		ImageView topleftimg = (ImageView) findViewById(R.id.topleftimg);
		topleftimg.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				finish();
			}
		});
		final TextView toptxt = (TextView) findViewById(R.id.toptxt);
		toptxt.setText("提醒设置");

		ImageView toprightimg = (ImageView) findViewById(R.id.toprightimg);
		toprightimg.setVisibility(View.GONE);

	}

	
	private void initDialog()
	{
		new AlertDialog.Builder(AlarmActivity.this)
				.setTitle("提示")
				.setMessage("请填写完整的药品信息")
				.setNegativeButton("确定", null)
				.show();
	}
	
	public  MyHandler mHandler;
	
	private void initView(){
		
		mHandler=new MyHandler();
		
		//设置打扰
		botherLayout=(RelativeLayout) findViewById(R.id.botherLayout);
		botherCheckBox=(CheckBox) findViewById(R.id.botherCheckBox);
		
		botherCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean bool) {
				if(bool){
					botherLayout.setVisibility(View.VISIBLE);
					
				}
				else{
					botherLayout.setVisibility(View.GONE);
				}
				
			}
			
		});
		
		// Seeds mHour and mMinutes from the clock before either label can open a picker, so the
		// first picker opens at the current time rather than 0:00.
		setDateTime();//默认的时间
		botherStartTxt=(TextView) findViewById(R.id.botherStartTxt);
		botherStartTxt.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Must be set before the message is posted. The handler and onTimeSet run later
				// and decide from this value which label gets the chosen time.
				startOrEnd=0;
				mHandler.sendEmptyMessage(SHOW_DATAPICK);
			}	
		});
		
		botherEndTxt=(TextView) findViewById(R.id.botherEndTxt);
		botherEndTxt.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				startOrEnd=1;
				mHandler.sendEmptyMessage(SHOW_DATAPICK);
			}	
		});
		
	}

	/**
	 * Message code 21 only hides the top progress bar. It shares MyHandler with SHOW_DATAPICK (0).
	 */
	public final int notifyAdapter=21;
	
	public class MyHandler extends Handler{
		public void handleMessage(Message msg){
			if(msg.what==notifyAdapter){
				top_progressBar.setVisibility(View.GONE);
			}
			
			if(msg.what==SHOW_DATAPICK){
				// Calls onCreateDialog directly, so each tap builds and shows a new picker instead
				// of going through the activity's managed-dialog path.
				AlarmActivity.this.onCreateDialog(0).show();
			}

			
		}
	}
	
	private void createDialog(int type) {
		if (mDialog == null) {
			mDialog = new ProgressDialog(this);
		}
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		if(type==0)
		mDialog.setMessage("马上就好了~");
		else mDialog.setMessage("欢迎加入亲信家庭");
		mDialog.setIndeterminate(false);
		mDialog.show();
	}

	private void cancelDialog() {
		if (mDialog != null) {
			mDialog.cancel();
			mDialog.dismiss();
		}
	}
	/**
	 * HOUR_OF_DAY gives 0–23, which matches the 24-hour picker created in onCreateDialog.
	 */
	private void setDateTime(){//默认的时间
		Calendar c = Calendar.getInstance();// 默认的时间
		mHour=c.get(Calendar.HOUR_OF_DAY);
		mMinutes=c.get(Calendar.MINUTE);
	}
	
	// 将选择的时间显示到界面上
	private void updateDateDisplay() {
		// Pads only the minutes. For example, mHour 9 and mMinutes 5 give "9:05", and 14 and 30
		// give "14:30".
		if(startOrEnd==0)
		botherStartTxt.setText(new StringBuilder().append(mHour).append(":")
				.append((mMinutes < 10) ? "0" + mMinutes : mMinutes));
		
		else
			botherEndTxt.setText(new StringBuilder().append(mHour).append(":")
					.append((mMinutes < 10) ? "0" + mMinutes : mMinutes));
	}
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Ignores id and always returns a picker seeded with the current stored hour and minute,
		// with 24-hour display on.
		return new TimePickerDialog(this, mTimeSetListener, mHour, mMinutes,
				true);
	}
	/**
	 * When the framework reuses a managed dialog, this resets it to the last stored time.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		((TimePickerDialog) dialog).updateTime(mHour, mMinutes);
	}
	// 选择时间后更新显示
	private final TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener()
	{

		@Override
		public void onTimeSet(TimePicker arg0, int hour, int minute)
		{
			// Both fields are replaced before updating the display, because updateDateDisplay
			// formats from the fields, not from the arguments.
			mHour = hour;
			mMinutes=minute;

			updateDateDisplay();

		}
	};

}
