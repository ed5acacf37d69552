/*
 * Lets the user build, edit or delete a medicine-taking reminder (a medicine, one or more daily
 * times, a begin/end date range and a voice) and send it to the server. The reminder lives in the
 * static takemeds field, and the medicine and voice list screens opened from here are read back
 * through the static med and vc fields in onStart. Date and time pickers are opened by posting
 * messages to MyHandler. Saving or deleting runs AddTakeMedsTask, whose result comes back to
 * MyHandler as an AddResult message that shows a toast, flags FuyaoTixingActivity to reload and
 * closes the screen.
 */
package com.telrerex.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.telrerex.R;
import com.telrerex.bean.CodeMsg;
import com.telrerex.bean.Med;
import com.telrerex.bean.TakeMeds;
import com.telrerex.bean.TakeTimes;
import com.telrerex.bean.Voices;
import com.telrerex.http.FuyaoTixingHttp;

import java.util.ArrayList;
import java.util.Calendar;

public class FuyaoTixingAddActivity extends BaseActivity {

	private ProgressBar top_progressBar;
	private TextView toptxt;
	TextView add_medNameTxt;
	RelativeLayout add_timeLayout;
	TextView beginEndTxt;
	RelativeLayout beginEndLayout;
	TextView voiceTxt;
	Button fy_deleteBtn;

	/**
	 * Reminder being built; in edit mode initView reads it as already filled, while in add mode
	 * initView replaces it with a new TakeMeds.
	 */
	public static TakeMeds takemeds;
	/**
	 * Whenever non-null in onStart, its name and id are copied into takemeds and the medicine
	 * label.
	 */
	public static Med med;
	/**
	 * Only its name is shown here; nothing from it is copied into takemeds.
	 */
	public static Voices vc;

	private FuyaoTixingHttp mHttp;
	private ProgressDialog mDialog;
	/**
	 * Handler codes 21 and 31 must differ from SHOW_DATAPICK (0) and SHOW_TimePICK (1), because
	 * handleMessage tests every code with separate ifs.
	 */
	public final int notifyAdapter = 21;
	public final int AddResult = 31;
	private SharedPreferences cpPreferences;
	/**
	 * 0 means the next picked date is the begin date, 1 the end date; each tap on the range row
	 * resets it to 0.
	 */
	private int startOrEnd = 0;

	/**
	 * Shares one list with takemeds' ttList, so times added here land directly in the reminder.
	 */
	private ArrayList<TakeTimes> timesList;
	private int mHour;
	private int mMinutes;
	private int mYear;
	private int mMonth;
	private int mDay;

	LinearLayout timeDoneLayout;
	private static final int SHOW_DATAPICK = 0;
	private static final int SHOW_TimePICK = 1;
	public MyHandler mHandler;

	private AddTakeMedsTask addTakeMedsTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fuyao_tixing_add);
		initMenu();
		initView();
	}

	/**
	 * 初始化头布局
	 */
	private void initMenu() {
		top_progressBar = (ProgressBar) findViewById(R.id.top_progressBar);
		cpPreferences = getSharedPreferences("telrerex", MODE_PRIVATE);

		ImageView topleftimg = (ImageView) findViewById(R.id.topleftimg);
		topleftimg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		toptxt = (TextView) findViewById(R.id.toptxt);

		ImageView toprightimg = (ImageView) findViewById(R.id.toprightimg);
		toprightimg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				addTakeTimes();
			}
		});
	}

	/**
	 * 点击右按钮，保存服药提醒
	 */
	private void addTakeTimes() {
		// Checks run in order medicine name, at least one time, begin date, end date; the first
		// one missing shows its alert and nothing is sent.
		if (takemeds.getMedName() != null && !"".equals(takemeds.getMedName())) {
			if (takemeds.getTtList() != null && takemeds.getTtList().size() > 0) {
				if (takemeds.getBeginDate() != null
						&& !"".equals(takemeds.getBeginDate())) {
					if (takemeds.getEndDate() != null
							&& !"".equals(takemeds.getEndDate())) {
						// A cancelled AsyncTask does not run onPostExecute, so only the newest
						// task posts a result to the handler.
						if (addTakeMedsTask != null) {
							addTakeMedsTask.cancel(true);
							addTakeMedsTask = null;
						}
						addTakeMedsTask = new AddTakeMedsTask();
						// The tag is "add" or "edit", set in initView, and picks which request
						// doInBackground makes.
						addTakeMedsTask.execute(toptxt.getTag());
					} else {
						initAlert("请添加疗程!");
					}
				} else {
					initAlert("请添加疗程!");
				}
			} else {
				initAlert("请添加服药时间!");
			}
		} else {
			initAlert("请添加药物!");
		}
	}

	private void initAlert(String msg) {
		new AlertDialog.Builder(this).setTitle("提示")
				.setMessage(msg).setPositiveButton("确定", null).show();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// initView clears med during onCreate, so on the first start this branch is skipped and
		// only a later return from the medicine list fills it.
		if (med != null) {
			takemeds.setMedName(med.getName());
			takemeds.setMedId(med.getMedId());
			if (add_medNameTxt != null) {
				add_medNameTxt.setText(med.getName());
			}
		}
		if (vc != null) {
			if (voiceTxt != null) {
				voiceTxt.setText(vc.getName());
			}
		}
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		mHttp = new FuyaoTixingHttp();
		mHandler = new MyHandler();

		RelativeLayout add_medLayout = (RelativeLayout) findViewById(R.id.add_medLayout);
		add_medLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(FuyaoTixingAddActivity.this,
						MedListActivity.class);
				intent.putExtra("takeMedAdd", true);
				intent.putExtra("caseAdd", true);
				startActivity(intent);
			}
		});

		voiceTxt = (TextView) findViewById(R.id.voiceTxt);
		add_medNameTxt = (TextView) findViewById(R.id.add_medNameTxt);
		timeDoneLayout = (LinearLayout) findViewById(R.id.timeDoneLayout);
		add_timeLayout = (RelativeLayout) findViewById(R.id.add_timeLayout);
		add_timeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Pickers are opened through the handler rather than called directly from the
				// listener.
				mHandler.sendEmptyMessage(SHOW_TimePICK);
			}
		});
		// Seeds both pickers with the current time and date.
		setTime();
		setDate();

		beginEndLayout = (RelativeLayout) findViewById(R.id.beginEndLayout);
		beginEndTxt = (TextView) findViewById(R.id.beginEndTxt);
		beginEndLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startOrEnd = 0;
				mHandler.sendEmptyMessage(SHOW_DATAPICK);
			}
		});

		RelativeLayout voiceLayout = (RelativeLayout) findViewById(R.id.voiceLayout);
		voiceLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(FuyaoTixingAddActivity.this,
						VoiceListActivity.class);
				intent.putExtra("voiceChoose", true);
				startActivity(intent);
			}
		});

		// A medicine picked for an earlier reminder must not replace this one's.
		med = null;
		// 如果是点击进来的编辑板块，就进行相应的处理
		if (getIntent().hasExtra("takemedId")) {
			add_medNameTxt.setText(takemeds.getMedName());
			beginEndTxt.setText("开始时间：" + takemeds.getBeginDate() + "\n"
					+ "结束时间：" + takemeds.getEndDate());
			beginEndTxt.setTextColor(getResources().getColor(
					R.color.zx_blue_time));
			beginEndTxt.setGravity(Gravity.CENTER);

			// Edit mode reuses takemeds' own list, so newly picked times are appended after the
			// existing ones, each shown as its own row.
			timesList = takemeds.getTtList();
			if (timesList != null && timesList.size() > 0) {
				for (int i = 0; i < timesList.size(); i++) {
					View taketimeView = LayoutInflater.from(this).inflate(
							R.layout.add_taketime, null);
					TextView takeTime1Txt = (TextView) taketimeView
							.findViewById(R.id.takeTime1Txt);
					TakeTimes taketimes = timesList.get(i);
					takeTime1Txt.setText(taketimes.getTakeTime());
					timeDoneLayout.addView(taketimeView);
				}
			}

			toptxt.setText("编辑  服药提醒");
			toptxt.setTag("edit");
		} else {
			// 如果是点击进来的添加板块
			takemeds = new TakeMeds();
			toptxt.setText("添加 服药提醒");
			toptxt.setTag("add");
		}

		// 删除
		fy_deleteBtn = (Button) findViewById(R.id.fy_deleteBtn);
		// Delete sends takemeds as it stands, skipping the field checks that saving performs.
		fy_deleteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (addTakeMedsTask != null) {
					addTakeMedsTask.cancel(true);
					addTakeMedsTask = null;
				}
				addTakeMedsTask = new AddTakeMedsTask();
				addTakeMedsTask.execute("delete");
			}
		});
	}

	/**
	 * 显示进度对话框
	 * 
	 * @param type
	 *            : 0 时显示等待提示
	 */
	private void createDialog(int type) {
		// One ProgressDialog is reused; type 0 shows the waiting message, any other value the
		// second message.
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
			mDialog.cancel();
			mDialog.dismiss();
		}
	}

	/**
	 * 获取时间
	 */
	private void setTime() {
		final Calendar c = Calendar.getInstance();
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinutes = c.get(Calendar.MINUTE);
	}

	/**
	 * 显示所选时间
	 */
	private void updateTimeDisplay() {
		View taketimeView = LayoutInflater.from(this).inflate(
				R.layout.add_taketime, null);
		TextView takeTime1Txt = (TextView) taketimeView
				.findViewById(R.id.takeTime1Txt);
		TakeTimes taketimes = new TakeTimes();
		// Hour is not padded, minutes are: hour 9 with minute 5 gives "9:05", hour 14 with minute
		// 30 gives "14:30".
		taketimes.setTakeTime(new StringBuilder().append(mHour).append(":")
				.append(mMinutes < 10 ? "0" + mMinutes : mMinutes).toString());
		takeTime1Txt.setText(taketimes.getTakeTime());
		timeDoneLayout.addView(taketimeView);

		// Created lazily on the first time added in add mode, then reattached to takemeds after
		// each addition.
		if (timesList == null) {
			timesList = new ArrayList<TakeTimes>();
		}
		timesList.add(taketimes);
		takemeds.setTtList(timesList);
	}

	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker arg0, int hour, int minute) {
			mHour = hour;
			mMinutes = minute;
			updateTimeDisplay();
		}
	};

	/**
	 * 获取系统日期
	 */
	private void setDate() {
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * 显示所选日期
	 */
	private void updateDateDisplay() {
		// First pick stores the begin date, switches to end mode and queues the picker again, so
		// one tap on the row collects both dates; the reopened picker starts on the begin date
		// because mYear, mMonth and mDay still hold it.
		if (startOrEnd == 0) {
			startOrEnd = 1;
			mHandler.sendEmptyMessage(SHOW_DATAPICK);
			// The picker month is 0-based, hence the +1; month index 2 and day 7 give "-03-07"
			// after the year.
			takemeds.setBeginDate(new StringBuilder()
					.append(mYear)
					.append("-")
					.append(
							(mMonth + 1) < 10 ? "0" + (mMonth + 1)
									: (mMonth + 1)).append("-")
					.append((mDay < 10) ? "0" + mDay : mDay).toString());
			beginEndTxt.setText("开始时间：" + takemeds.getBeginDate());
		} else if (startOrEnd == 1) {
			// End branch leaves startOrEnd at 1 and does not reopen the picker.
			takemeds.setEndDate(new StringBuilder()
					.append(mYear)
					.append("-")
					.append(
							(mMonth + 1) < 10 ? "0" + (mMonth + 1)
									: (mMonth + 1)).append("-")
					.append((mDay < 10) ? "0" + mDay : mDay).toString());
			beginEndTxt.setText("开始时间：" + takemeds.getBeginDate() + "\n"
					+ "结束时间：" + takemeds.getEndDate());
		}
		beginEndTxt.setTextColor(getResources().getColor(R.color.zx_blue_time));
		beginEndTxt.setGravity(Gravity.CENTER);
	}

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDateDisplay();
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// The handler calls this directly, so each show builds a fresh dialog from the last stored
		// values.
		switch (id) {
		case SHOW_DATAPICK:
			return new DatePickerDialog(this, mDateSetListener, mYear, mMonth,
					mDay);
		default:
			// The final true selects a 24-hour picker, matching the H:MM strings built in
			// updateTimeDisplay.
			return new TimePickerDialog(this, mTimeSetListener, mHour,
					mMinutes, true);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Refreshes a reused picker to the stored date or time before it appears.
		switch (id) {
		case SHOW_DATAPICK:
			((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
			break;
		default:
			((TimePickerDialog) dialog).updateTime(mHour, mMinutes);
			break;
		}
	}

	public class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Codes are tested independently, not as else-ifs, so exactly one branch matches per
			// message.
			if (msg.what == notifyAdapter) {
				top_progressBar.setVisibility(View.GONE);
			}
			if (msg.what == SHOW_DATAPICK) {
				onCreateDialog(SHOW_DATAPICK).show();
			}
			if (msg.what == SHOW_TimePICK) {
				onCreateDialog(SHOW_TimePICK).show();
			}
			if (msg.what == AddResult) {
				cancelDialog();
				top_progressBar.setVisibility(View.GONE);
				// A null result is reported as a network failure.
				if (msg.obj == null) {
					Toast.makeText(FuyaoTixingAddActivity.this, "失败了，请检查下网络是否连接!",
							Toast.LENGTH_SHORT).show();
				} else {
					CodeMsg cm = (CodeMsg) msg.obj;
					// Status 0 counts as success; any other status shows the server's result
					// message.
					if (cm.getStatus() == 0) {
						Toast.makeText(FuyaoTixingAddActivity.this, "成功了~",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(FuyaoTixingAddActivity.this,
								"失败了，" + cm.getRcm().getResultMsg(),
								Toast.LENGTH_SHORT).show();
					}
				}
				// Whatever the outcome, the list screen is told to reload and this screen closes.
				FuyaoTixingActivity.isReload = 1;
				finish();
			}
		}
	}

	protected class AddTakeMedsTask extends AsyncTask<Object, Void, String> {
		/**
		 * Filled on the background thread and handed to the handler from onPostExecute.
		 */
		CodeMsg cm;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			top_progressBar.setVisibility(View.VISIBLE);
			createDialog(0);
		}

		@Override
		protected String doInBackground(Object... obj) {
			// The first argument selects the request; the phone number comes from the
			// "landed_phone" preference, or an empty string if it is absent.
			String type = obj[0].toString();
			if ("add".equals(type)) {
				cm = mHttp.addTakeMed(takemeds,
						cpPreferences.getString("landed_phone", ""));
			} else if ("delete".equals(type)) {
				cm = mHttp.deleteTakeMed(takemeds,
						cpPreferences.getString("landed_phone", ""));
			} else if ("edit".equals(type)) {
				cm = mHttp.modTakeMed(takemeds,
						cpPreferences.getString("landed_phone", ""));
			}
			// The real result travels in cm, not in this return value.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// onPostExecute runs on the UI thread; the result is still routed through the handler
			// so AddResult handling stays in one place.
			mHandler.sendMessage(mHandler.obtainMessage(AddResult, cm));
		}
	}

}
