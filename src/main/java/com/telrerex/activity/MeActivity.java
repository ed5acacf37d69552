/*
 * Shows the signed-in user's menu screen: a name line, an unread-message badge, a round avatar,
 * and rows that each open another screen. onCreate wires the title bar and the rows. onStart
 * refreshes the name line, and onResume refreshes the badge from the local database and loads the
 * avatar through the shared image loader. Logout runs through static state: initLogout builds a
 * confirmation dialog on the static context, and its positive button posts MSG_FINISH or
 * MSG_LOGIN_OUT to the static MyHandler. MyHandler clears the stored credentials, starts
 * LogoutTask, sets TelrerexActivity.finishFromLogout and finishes the screen, so these static
 * paths depend on onCreate having run first.
 */
package com.telrerex.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branerel.common.util.CrashApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.telrerex.R;
import com.telrerex.bean.CodeMsg;
import com.telrerex.bean.Customer;
import com.telrerex.db.TelrerexDB;
import com.telrerex.http.CustomerHttp;
import com.telrerex.http.ImageDownload;
import com.telrerex.util.Loggers;
import com.telrerex.view.CustomImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MeActivity extends BaseActivity {

	private TextView newMsgTxt;
	TextView userNameTxt;
	/**
	 * Static reference to the most recently created instance. initLogout, ClearLandPhone and
	 * MyHandler use it both as their Context and as the activity they finish.
	 */
	private static MeActivity context;
	private TelrerexDB zxdb;
	private SharedPreferences m_cpPreferences;
	private CustomImageView headImageViewImg;
	private final ExecutorService executorService = Executors
			.newSingleThreadExecutor();

	/**
	 * What-code that makes MyHandler finish the screen without any server call; it is posted when
	 * Customer.phone is null.
	 */
	protected static final int MSG_FINISH = -100;
	private final String shareTxt = "来自竹信";

	private ProgressDialog mDialog;

	/**
	 * What-code for which MyHandler expects msg.obj to be a CodeMsg. Status 0 finishes the screen,
	 * and any other status reopens the confirmation dialog with the server's result message.
	 */
	private static final int msg_landingOrRegisterSuccess = 21;
	/**
	 * Public, so other classes can post it to mHandler and start the same logout path as the
	 * confirmation dialog.
	 */
	public static final int MSG_LOGIN_OUT = 1000;
	private static CustomerHttp mHttp;

	private SharedPreferences cpPreferences;
	private ProgressBar top_progressBar;
	private static LogoutTask lgTask;

	/**
	 * Replaced on every initView. Because it is created in onCreate, on the main thread, its
	 * messages are handled on that thread.
	 */
	public static MyHandler mHandler;
	private int notReadCount = 0;

	private SharedPreferences.Editor editor;
	private ImageDownload imgdown;
	private DownlodPicTask dpTask;

	// family
	RelativeLayout jiatingquanLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.me);
		// Stored before initView so that the static logout helpers have a Context and a finish
		// target once a row is clicked.
		context = this;
		// Points at the same "telrerex" preference file that initMenu assigns to cpPreferences;
		// setNotReadText reads this field.
		m_cpPreferences = getSharedPreferences("telrerex", Context.MODE_PRIVATE);

		// initMenu must run before initView, because initView reads cpPreferences, which only
		// initMenu assigns; reversing the calls would leave it null and skip the name display.
		initMenu();
		initView();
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
		toptxt.setText("更多");
		ImageView toprightimg = (ImageView) findViewById(R.id.toprightimg);
		toprightimg.setVisibility(View.GONE);

	}

	private void initDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("提示")
				.setMessage("请填写完整的药品信息").setNegativeButton("确定", null)
				.show();
	}

	private void initView() {
		mHandler = new MyHandler();
		mHttp = new CustomerHttp();
		newMsgTxt = (TextView) findViewById(R.id.newMsgTxt);
		userNameTxt = (TextView) findViewById(R.id.userNameTxt);
		// 显示用户名，没有时显示登录手机号
		if (cpPreferences != null
				&& cpPreferences.getString("landed_phone", "") != null
				&& TelrerexActivity.m_meInfo != null) {
			// A non-empty name from m_meInfo wins. Otherwise the stored landed_phone is shown,
			// which defaults to "" and can leave the line blank.
			if (TelrerexActivity.m_meInfo.getAsString(TelrerexActivity.NAME) != null
					&& !TelrerexActivity.m_meInfo.getAsString(
							TelrerexActivity.NAME).equals("")) {
				userNameTxt.setText(TelrerexActivity.m_meInfo
						.getAsString(TelrerexActivity.NAME));
			} else {
				userNameTxt.setText(cpPreferences
						.getString("landed_phone", ""));
			}
		}
		headImageViewImg = (CustomImageView) findViewById(R.id.add_medImg);
		jiatingquanLayout = (RelativeLayout) findViewById(R.id.jiatingquanLayout);
		jiatingquanLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MeActivity.this,
						FamliyActivity.class);
				MeActivity.this.startActivity(intent);
			}
		});
		RelativeLayout userNameLayout = (RelativeLayout) findViewById(R.id.userNameLayout);
		userNameLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The profile screen opens only while the name line shows non-blank text. The line
				// stays blank if m_meInfo was null or if neither a name nor a stored phone exists.
				if (!TextUtils.isEmpty(userNameTxt.getText().toString().trim())) {
					Intent intent = new Intent(MeActivity.this,
							MeInfoActivity.class);
					MeActivity.this.startActivity(intent);
				}
			}
		});
		RelativeLayout voiceLayout = (RelativeLayout) findViewById(R.id.voiceLayout);
		voiceLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MeActivity.this,
						VoiceListActivity.class);
				MeActivity.this.startActivity(intent);
			}
		});
		RelativeLayout aboutLayout = (RelativeLayout) findViewById(R.id.aboutLayout);
		aboutLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MeActivity.this,
						UpgradeActivity.class);
				MeActivity.this.startActivity(intent);
			}
		});
		// 跳转到警报界面
		RelativeLayout alarmLayout = (RelativeLayout) findViewById(R.id.alarmLayout);
		alarmLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MeActivity.this,
						AlertRecordActivity.class);
				MeActivity.this.startActivity(intent);
			}
		});
		RelativeLayout deviceLayout = (RelativeLayout) findViewById(R.id.deviceLayout);
		deviceLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MeActivity.this,
						MyDeviceListActivity.class);
				MeActivity.this.startActivity(intent);
			}
		});
		RelativeLayout mySettingLayout = (RelativeLayout) findViewById(R.id.mySettingLayout);
		mySettingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MeActivity.this,
						DeviceActivity.class);
				MeActivity.this.startActivity(intent);
			}
		});
		RelativeLayout unLoginLayout = (RelativeLayout) findViewById(R.id.unLoginLayout);
		unLoginLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The logout row and the logout button below open the same confirmation dialog.
				initLogout("退出登陆", "确定要退出登陆竹信吗？", "确定");
			}
		});
		Button logoutBtn = (Button) findViewById(R.id.deleBtn);
		logoutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initLogout("退出登陆", "确定要退出登陆竹信吗？", "确定");
			}
		});
		RelativeLayout shopLayout = (RelativeLayout) findViewById(R.id.shopLayout);
		shopLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://shop.example/store");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
	}

	/**
	 * Static, so MyHandler can reopen it. The positive button only posts a message; all logout
	 * work happens in MyHandler.handleMessage.
	 */
	private static void initLogout(String title, String msg, String btnStr) {
		AlertDialog alertDialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(msg)
				.setNegativeButton("取消", null)
				.setPositiveButton(btnStr, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// A null Customer.phone means there is no session to end on the
								// server, so the screen just finishes; any other value takes the
								// full logout path.
								if (Customer.phone == null) {
									mHandler.sendMessage(mHandler.obtainMessage(MSG_FINISH));
								} else {
									mHandler.sendMessage(mHandler
											.obtainMessage(MSG_LOGIN_OUT));
								}
							}
						}).show();
	}

	/**
	 * Reuses a single ProgressDialog across calls. Type 0 shows the short waiting text, and any
	 * other type shows the welcome text.
	 */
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
		// The null check is needed because the dialog only exists after the first createDialog
		// call.
		if (mDialog != null) {
			mDialog.cancel();
			mDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes any open progress dialog so that it does not outlive the destroyed window.
		cancelDialog();
	}

	/**
	 * Overwrites the stored phone and password with empty strings and commits synchronously. The
	 * clear() that follows only marks the editor and is never committed, so other keys in the file
	 * stay.
	 */
	private static void ClearLandPhone() {
		SharedPreferences cpPreferences = context.getSharedPreferences(
				"telrerex", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cpPreferences.edit();
		editor.putString("landed_phone", "");
		editor.putString("landed_pwd", "");
		editor.commit();
		editor.clear();
	}

	public void setHeadBm(Bitmap bm) {
		headImageViewImg.setImageBitmap(bm);
	}

	/**
	 * Crops a square whose side is the shorter dimension, anchored to the bottom or right edge,
	 * and masks it with a rounded rectangle. For example, a 100×150 bitmap gives roundPx 100, top
	 * 50 and rect (0,50,100,150).
	 */
	public Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Loggers.i("Bitmap memory check19", "bitmap create");
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int left = 0;
		int top = 0;
		int roundPx;
		if (width <= height) {
			roundPx = width;
			top = height - roundPx;
		} else {
			roundPx = height;
			left = width - roundPx;
		}
		Rect rect = new Rect(left, top, left + roundPx, top + roundPx);
		RectF rectF = new RectF(rect);
		paint.setAntiAlias(true);
		// Starts from fully transparent pixels, so everything outside the rounded shape stays
		// transparent.
		canvas.drawARGB(0, 0, 0, 0);
		// The radius is half the square's diagonal. For side 100, sqrt(20000) is about 141.42, and
		// halved and cast to int this gives 70.
		int radius = (int) (Math.sqrt(roundPx * roundPx * 2.0) / 2);
		canvas.drawRoundRect(rectF, radius, radius, paint);
		// SRC_IN keeps the bitmap's pixels only where the rounded shape was drawn; the bitmap is
		// then copied into the same square region.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	@Override
	protected void onStart() {
		// Repeats the name logic from initView, so the line reflects m_meInfo every time the
		// screen becomes visible again.
		super.onStart();
		// 显示用户名，没有时显示登录手机号
		if (cpPreferences != null
				&& cpPreferences.getString("landed_phone", "") != null
				&& TelrerexActivity.m_meInfo != null) {
			if (TelrerexActivity.m_meInfo.getAsString(TelrerexActivity.NAME) != null
					&& !TelrerexActivity.m_meInfo.getAsString(
							TelrerexActivity.NAME).equals("")) {
				userNameTxt.setText(TelrerexActivity.m_meInfo
						.getAsString(TelrerexActivity.NAME));
			} else {
				userNameTxt.setText(cpPreferences
						.getString("landed_phone", ""));
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		setNotReadText();
		// 加载用户头像
		if (headImageViewImg != null && TelrerexActivity.m_meInfo != null) {
			String picUrl = TelrerexActivity.m_meInfo.getAsString(TelrerexActivity.IconUrl);
			Loggers.d("telrerex", "meactivity picurl:" + picUrl);
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.zhuxiaoxin_head)
					.showImageForEmptyUri(R.drawable.zhuxiaoxin_head)
					.showImageOnFail(R.drawable.zhuxiaoxin_head)
					.cacheInMemory(true).cacheOnDisk(true)
					.considerExifParams(true);
			CrashApplication.defaultImageLoader().displayImage(picUrl,
					headImageViewImg, builder.build());
		}
	}

	/**
	 * Creates the database and preferences lazily. It counts unread messages for the stored
	 * landed_phone and shows the badge only when the count is above zero; the text is set even
	 * while the badge is hidden.
	 */
	private void setNotReadText() {
		if (zxdb == null)
			zxdb = new TelrerexDB(this);

		if (m_cpPreferences == null)
			m_cpPreferences = getSharedPreferences("telrerex", Context.MODE_PRIVATE);

		notReadCount = zxdb.selectNotReadCountByChatUser(m_cpPreferences
				.getString("landed_phone", ""));
		if (newMsgTxt != null) {
			if (notReadCount > 0)
				newMsgTxt.setVisibility(View.VISIBLE);
			else
				newMsgTxt.setVisibility(View.GONE);

			newMsgTxt.setText(notReadCount + "");
		}
	}

	/**
	 * Downloads the avatar with ImageDownload on a background thread and applies it on the main
	 * thread in onPostExecute; meHeadBm carries the bitmap between the two steps.
	 */
	protected class DownlodPicTask extends AsyncTask<Object, Void, String> {

		Bitmap meHeadBm;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... params) {
			if (params != null) {
				// Only the first parameter is read. A null or empty URL leaves meHeadBm null, so
				// the current avatar stays.
				String imgURL = (String) params[0];
				if (imgURL != null && !"".equals(imgURL)) {
					if (imgdown == null)
						imgdown = new ImageDownload();
					meHeadBm = imgdown.getBitMapFromUrl(imgURL, "");
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (meHeadBm != null) {
				setHeadBm(meHeadBm);
			}
		}

	}

	/**
	 * Static, so it holds no reference to the activity and can keep running after MyHandler
	 * finishes the screen. It reads the shared static mHttp.
	 */
	protected static class LogoutTask extends
			AsyncTask<Integer/* doInBackground 传入的参数类型 */, Void/*
																	 * onProgressUpdate
																	 * 传入的参数类型
																	 */, String/*
																				 * onPostExecute
																				 * 传入的参数类型
																				 */> {
		private CodeMsg cm;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			// The server logout is skipped when Customer.phone is null or empty; the reply is kept
			// in cm.
			if (!TextUtils.isEmpty(Customer.phone)) {
				cm = mHttp.logout(Customer.phone);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}

	public static class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// The three what-codes are checked with separate ifs, so each message takes at most
			// one branch.
			if (msg.what == msg_landingOrRegisterSuccess) {
				if (msg.obj != null) {
					CodeMsg cm = (CodeMsg) msg.obj;
					if (cm.getStatus() == 0) {
						// 登陆成功
						TelrerexActivity.finishFromLogout = 1;
						context.finish();
					} else {
						// On failure the dialog reopens with a retry button, which goes through
						// the same Customer.phone check as the first attempt.
						initLogout("提示", "失败了，" + cm.getRcm().getResultMsg(), "重试");
					}
				}
			}
			if (msg.what == MSG_LOGIN_OUT) {
				// Clearing the stored credentials first does not affect the server call, because
				// LogoutTask reads Customer.phone, not the preferences.
				ClearLandPhone();
				lgTask = new LogoutTask();
				lgTask.execute();
				// Set on TelrerexActivity just before finishing, so that activity can tell this
				// finish came from logout.
				TelrerexActivity.finishFromLogout = 1;
				context.finish();
			}
			if (msg.what == MSG_FINISH) {
				TelrerexActivity.finishFromLogout = 1;
				context.finish();
			}
		}
	}

}
