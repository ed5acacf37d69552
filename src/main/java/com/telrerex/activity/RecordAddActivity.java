/*
 * Lets the user type a name for a new record and add it. The button starts AddTask only for
 * non-blank text; AddTask calls addDangan, then fetches the record list to find the new record's
 * id by name, and reports back through MyHandler. MyHandler opens RecordAddDoneActivity on success
 * or shows a toast on failure. The static isFinish flag and the BACK_TO_ADD_RECORD_ACITIVITY
 * message let other code close this screen.
 */
package com.telrerex.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telrerex.R;
import com.telrerex.bean.CodeMsg;
import com.telrerex.bean.Record;
import com.telrerex.bean.UserInfo;
import com.telrerex.http.RecordHttp;

import java.util.ArrayList;

public class RecordAddActivity extends BaseActivity{
	/**
	 * Codes handled by MyHandler: 21 hides the bar, 41 and 42 report AddTask's outcome, and
	 * SHOW_DATAPICK (0) shows dialog 0.
	 */
	public final int notifyAdapter=21;
	public final int addSuccess=41;
	public final	int addFail=42;
	private SharedPreferences cpPreferences;
	public static  MyHandler mHandler;
	private ProgressBar top_progressBar;
	RecordHttp mHttp;
	EditText userDescTxt;
	private ArrayList<Record> mList;
	private AddTask mTask;
	private int recordId;
	/**
	 * Reset to 0 in onCreate; when other code sets it to 1, the next onStart finishes this
	 * activity and clears it.
	 */
	public static int isFinish;
	private static final int SHOW_DATAPICK = 0;
	UserInfo  uf;
	public static int BACK_TO_ADD_RECORD_ACITIVITY=1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.record_add);
		isFinish = 0;
		this.initView();
		this.initMenu();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if(isFinish == 1){
			this.finish();
			isFinish = 0;
		}
	}
	
	private void initMenu(){
		top_progressBar=(ProgressBar)findViewById(R.id.top_progressBar);
		cpPreferences = getSharedPreferences("telrerex", MODE_PRIVATE);
	
		ImageView topleftimg = (ImageView) findViewById(R.id.topleftimg);
		topleftimg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});	
		TextView toptxt = (TextView) findViewById(R.id.toptxt);
		toptxt.setText("添加档案");
		// ＋号
		ImageView toprightimg = (ImageView) findViewById(R.id.toprightimg);
		toprightimg.setVisibility(View.GONE);
	}
	
	private void initView(){	
		Button toNextBtn = (Button) findViewById(R.id.toNextBtn);
		userDescTxt = (EditText) findViewById(R.id.userDescTxt);
		toNextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Blank or whitespace-only names start no task; each tap makes a new AddTask
				// because one AsyncTask instance runs only once.
				if(userDescTxt.getText()!= null && !"".equals(userDescTxt.getText().toString().trim())){
					mTask = new AddTask();
				    mTask.execute();
				}
			}
		});
		mHttp=new RecordHttp();
		mHandler=new MyHandler();
		uf =new UserInfo();
	}
	
	public class MyHandler extends Handler {
		public void handleMessage(Message msg) {
			if (msg.what == notifyAdapter) {
				top_progressBar.setVisibility(View.GONE);
			}
			if (msg.what == SHOW_DATAPICK) {
				onCreateDialog(SHOW_DATAPICK).show();
			}
			if (msg.what == addSuccess) {
				top_progressBar.setVisibility(View.GONE);
				// recordId is 0 when no fetched record matched the typed name.
				Intent toNext = new Intent(RecordAddActivity.this, RecordAddDoneActivity.class);
				toNext.putExtra("recordName", userDescTxt.getText().toString().trim());
				toNext.putExtra("recordId", recordId);
				toNext.putExtra("referer", RecordAddActivity.class.getSimpleName());
				startActivity(toNext);
			}
			if (msg.what == addFail) {
				top_progressBar.setVisibility(View.GONE);
				// A null obj comes from a null cm and gets the network message; otherwise the
				// server's result message is appended.
				if(msg.obj == null){
					Toast.makeText(RecordAddActivity.this, "添加档案失败了，请检查下网络是否连接!",
							Toast.LENGTH_SHORT).show();
				}
				else{
					CodeMsg cm = (CodeMsg)msg.obj;
					Toast.makeText(RecordAddActivity.this, "添加档案失败了，"+ cm.getRcm().getResultMsg() ,
							Toast.LENGTH_SHORT).show();
				}
			}
			else if(msg.what == BACK_TO_ADD_RECORD_ACITIVITY){
				RecordAddActivity.this.finish();
			}
		}
	}
	
	
	protected class AddTask extends AsyncTask<Object, Void, String> {
		CodeMsg cm;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A fresh list and id are made for each run so results from an earlier add are not
			// searched again nor its id kept.
			mList = new ArrayList<Record>();
			recordId = 0;
			top_progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Object... prevID) {
			String recordName = userDescTxt.getText().toString().trim();
			// The phone number saved under landed_phone identifies the user for both requests.
			cm = mHttp.addDangan(recordName, cpPreferences.getString("landed_phone", ""));
			// The list is fetched even when the add failed; success is decided by cm alone.
			mHttp.getRecordList(mList,cpPreferences.getString("landed_phone", ""));
			if(mList != null && mList.size() > 0){
				for(int i = 0; i < mList.size(); i++){
					Record rd = mList.get(i);
					// If several records share the name, the last match sets recordId. If none
					// matches, it stays 0.
					if(recordName.equals(rd.getRecordName())){
						recordId = rd.getRecordId();
					}
				}
				return null;
			}
			else{
				return null;
			}			
		}
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Status 0 means success; any other status passes cm along, and a null cm sends
			// addFail with no object.
			if (cm != null) {
				if (cm.getStatus() == 0) {
					mHandler.sendEmptyMessage(addSuccess);
				} else {
					mHandler.sendMessage(mHandler.obtainMessage(addFail, cm));
				}
			} 
			else{
				mHandler.sendEmptyMessage(addFail);
			}
		}
	}	
}
