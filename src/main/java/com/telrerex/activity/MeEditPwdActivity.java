/*
 * Changes the account password. changePwd validates the three fields and starts AddTask, which
 * shows progress, calls CustomerHttp.changePassword on a background thread, and posts the
 * resulting CodeMsg to MyHandler with what-code notifyAdapter. MyHandler hides the progress views
 * and shows an alert with the outcome.
 */
package com.telrerex.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import com.telrerex.http.CustomerHttp;

public class MeEditPwdActivity extends BaseActivity {

	EditText orgPwdEditText;
	EditText newPwdEditText;
	EditText new2PwdEditText;
	Button addDoneBtn;
	public MyHandler mHandler;
	private AddTask mTask;
	private ProgressDialog mDialog;
	CustomerHttp mHttp;

	/**
	 * What-code shared by AddTask, which sends it, and MyHandler, which handles it.
	 */
	public final int notifyAdapter = 21;

	private SharedPreferences cpPreferences;
	private ProgressBar top_progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.me_edit_pwd);

		// This order is harmless: top_progressBar and cpPreferences, set by initMenu, are only
		// used by AddTask after a click.
		initView();
		initMenu();
	}

	private void initMenu() {
		this.top_progressBar = (ProgressBar) findViewById(R.id.top_progressBar);
		cpPreferences = getSharedPreferences("telrerex", Context.MODE_PRIVATE);
		ImageView topleftimg = (ImageView) findViewById(R.id.topleftimg);
		topleftimg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();

			}
		});
		TextView toptxt = (TextView) findViewById(R.id.toptxt);
		toptxt.setText("修改密码");
		ImageView toprightimg = (ImageView) findViewById(R.id.toprightimg);
		toprightimg.setVisibility(View.GONE);

	}

	private void initView() {
		mHandler = new MyHandler();
		mHttp = new CustomerHttp();
		addDoneBtn = (Button) findViewById(R.id.addDoneBtn);
		addDoneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePwd();
			}
		});
		orgPwdEditText = (EditText) findViewById(R.id.orgPwdEditText);
		newPwdEditText = (EditText) findViewById(R.id.newPwdEditText);
		new2PwdEditText = (EditText) findViewById(R.id.new2PwdEditText);
	}

	/**
	 * Checks run in order, and the first failure shows a toast and returns. Values are trimmed, so
	 * an input of only spaces counts as empty, and " abc" matches "abc" in the confirmation check.
	 */
	private void changePwd() {
		if ((orgPwdEditText.getText().toString().trim() == null)
				|| "".equals(orgPwdEditText.getText().toString().trim())) {
			Toast.makeText(this, "请输入原始密码！", Toast.LENGTH_SHORT).show();
			return;
		}
		if ((newPwdEditText.getText().toString().trim() == null)
				|| "".equals(newPwdEditText.getText().toString().trim())) {
			Toast.makeText(this, "请输入新密码!", Toast.LENGTH_SHORT).show();
			return;
		}
		if ((new2PwdEditText.getText().toString().trim() == null)
				|| "".equals(new2PwdEditText.getText().toString().trim())) {
			Toast.makeText(this, "请再次输入新密码!", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!newPwdEditText.getText().toString().trim()
				.equals(new2PwdEditText.getText().toString().trim())) {
			Toast.makeText(this, "两次输入的新密码不一致!", Toast.LENGTH_SHORT).show();
			return;
		} else {
			// A new AddTask is created for each attempt, because an AsyncTask instance can execute
			// only once.
			mTask = new AddTask();
			mTask.execute();
		}
	}

	private void initDialog(String msg) {
		// Skips the alert while the activity is finishing, so no dialog is attached to a window
		// that is closing.
		if (isFinishing()) {
			return;
		}
		AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("提示")
				.setMessage(msg).setNegativeButton("确定", null).show();
	}

	private void createDialog(int type) {
		if (mDialog == null)
			mDialog = new ProgressDialog(this);

		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		if (type == 0)
			mDialog.setMessage("马上就好了~");
		else
			mDialog.setMessage("欢迎加入亲信家庭");
		mDialog.setIndeterminate(false);
		mDialog.show();
	}

	private void cancelDialog() {
		if (mDialog != null) {
			mDialog.cancel();
			mDialog.dismiss();
		}
	}

	public class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == notifyAdapter) {
				top_progressBar.setVisibility(View.GONE);
				cancelDialog();
				// A null obj means changePassword returned no CodeMsg, and the alert points to the
				// network; otherwise status 0 means success.
				if (msg.obj == null) {
					initDialog("修改失败，请检查下网络是否连接!");
				} else {

					CodeMsg cm = (CodeMsg) msg.obj;
					if (cm.getStatus() == 0) {
						initDialog("已成功修改密码！");
						return;
					} else {
						initDialog("修改密码失败!");
						return;
					}
				}

			}
		}
	}

	protected class AddTask extends AsyncTask<Object, Void, String> {
		CodeMsg cm;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			top_progressBar.setVisibility(View.VISIBLE);
			createDialog(0);
		}

		@Override
		protected String doInBackground(Object... params) {
			// Sends the stored landed_phone, then the new password, then the old one, each trimmed
			// as in changePwd.
			cm = mHttp.changePassword(cpPreferences.getString("landed_phone",
					""), newPwdEditText.getText().toString().trim(),
					orgPwdEditText.getText().toString().trim());

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Hands cm, which may be null, to MyHandler, which does all the UI updates for the
			// result.
			mHandler.sendMessage(mHandler.obtainMessage(notifyAdapter, cm));

		}

	}
}
