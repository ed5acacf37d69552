/*
 * Shows and edits one health record whose id arrives in the intent, and lets the user delete it or
 * replace its photo. QueryRecordTask loads the record into the shared field rd and creates mHttp;
 * MyHandler, on the main thread, then fills the form, and later saves, uploads and photo loads
 * report back to it through integer message codes. Leaving by the top-left image or the back key
 * copies the form into rd and starts UpdateRecordTask, and on success the screen closes and
 * notifies the screen named by the "referer" extra. A picked and cropped gallery image goes to
 * uploadPicTask, whose returned URL waits in iconPic until the next save. The delete button asks
 * for confirmation, then DeleteRecordTask removes the record and notifies the other screens.
 */
package com.telrerex.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrerex.R;
import com.telrerex.bean.CodeMsg;
import com.telrerex.bean.Customer;
import com.telrerex.bean.Record;
import com.telrerex.bean.request.health.DeleteRecordRequest;
import com.telrerex.bean.response.NoBodyResponse;
import com.telrerex.http.RecordHttp;
import com.telrerex.util.GetGalleryPhoto;
import com.telrerex.util.ImageFileCache;
import com.telrerex.util.Loggers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordAddDoneActivity extends BaseActivity {
	private EditText userheightEditText;
	private EditText userweightEditText;
	private EditText userLocationEditText;
	private EditText userPhoneEditText;
	private EditText userEmailEditText;
	private EditText userNameEditText;
	
	private ImageView userManImg;
	private ImageView userWomanImg;
	private TextView userbirthdayTxt;
	private TextView userbloodTxt;
	private RelativeLayout birthdayLayout;
	private Button addDoneBtn;
	/**
	 * Created by QueryRecordTask in the background, so UpdateRecordTask and uploadPicTask depend
	 * on that query having run first; DeleteRecordTask builds its own RecordHttp instead.
	 */
	private RecordHttp mHttp;

	/**
	 * MyHandler dispatches on msg.what alone, so these codes, loadRecordDetail, reloadPersonalIcon
	 * and SHOW_DATAPICK must all differ from one another and from
	 * GetGalleryPhoto.hanlder_msg_CropPhoto_done, which is checked first.
	 */
	public final int notifyAdapter = 21;
	public final int addSuccess = 41;
	public final int addFail = 42;
	private ProgressBar top_progressBar;
	private SharedPreferences cpPreferences;
	/**
	 * Starts as an empty Record and is replaced by the server result in QueryRecordTask, which may
	 * be null; addDone and the delete dialog check for null before using it.
	 */
	private Record rd = new Record();
	
	/* --------------------图片相关-------------------- */
	private ImageView add_PhotoImg;
	private BitmapFactory.Options options;
	private GetGalleryPhoto getGalleryPhoto;
	private uploadPicTask uploadPicTask;
	private UpdateRecordTask recordTask;
	/**
	 * URL returned by the last successful photo upload; it stays null until then, and addDone
	 * overwrites rd's pic only when it is set.
	 */
	private String iconPic;
	/**
	 * Simple class name of the screen that opened this one; only RecordAddActivity's name is
	 * matched, and any other value, including null, routes notifications to HealthActivity.
	 */
	private String referer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.record_add_done);
		initMenu();
		initView();
	}

	private void initMenu() {
		top_progressBar = (ProgressBar) findViewById(R.id.top_progressBar);
		cpPreferences = getSharedPreferences("telrerex",
				Context.MODE_PRIVATE);
		ImageView topleftimg = (ImageView) findViewById(R.id.topleftimg);
		topleftimg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// addDone returns false when rd is null or the name is blank, so in those cases
				// the screen stays open and nothing is saved.
				if (addDone()) {
					finish();
				}
			}
		});
		TextView toptxt = (TextView) findViewById(R.id.toptxt);
		toptxt.setText("修改档案");
		ImageView toprightimg = (ImageView) findViewById(R.id.toprightimg);
		toprightimg.setVisibility(View.GONE);
	}

	private void initView() {
		userheightEditText = (EditText) findViewById(R.id.userheightEditText);
		userweightEditText = (EditText) findViewById(R.id.userweightEditText);
		userLocationEditText = (EditText) findViewById(R.id.userLocationEditText);
		userPhoneEditText = (EditText) findViewById(R.id.userPhoneEditText);
		userEmailEditText = (EditText) findViewById(R.id.userEmailEditText);
		userNameEditText = (EditText) findViewById(R.id.userNameEditText);
		// The cursor stays hidden until the name field is tapped.
		userNameEditText.setCursorVisible(false);
		userNameEditText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				userNameEditText.setCursorVisible(true);
			}
		});
		userManImg  = (ImageView) findViewById(R.id.userManImg);
		userManImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				userManImg.setImageResource(R.drawable.nan2_2x);
				userWomanImg.setImageResource(R.drawable.nv1_2x);
				// Gender is coded as 0 for man and 1 for woman; initModifyView reads it the same
				// way and treats any value other than 1 as man.
				gender = 0;
			}
		});
		userWomanImg = (ImageView) findViewById(R.id.userWomanImg);
		userWomanImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				userWomanImg.setImageResource(R.drawable.nv2_2x);
				userManImg.setImageResource(R.drawable.nan1_2x);
				gender = 1;
			}
		});
		userbirthdayTxt = (TextView) findViewById(R.id.userbirthdayTxt);
		userbloodTxt = (TextView) findViewById(R.id.userbloodTxt);
		birthdayLayout = (RelativeLayout) findViewById(R.id.birthdayLayout);
		birthdayLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mHandler.sendEmptyMessage(SHOW_DATAPICK);
			}
		});

		addDoneBtn = (Button) findViewById(R.id.addDoneBtn);
			addDoneBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Despite its name, this button deletes the record after a yes/no dialog.
				new AlertDialog.Builder(RecordAddDoneActivity.this)
						.setTitle("确认")
						.setMessage("确定要删除此健康档案吗？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										DeleteRecordRequest bodyObj = new DeleteRecordRequest();
										
										String username = null;
										if (rd != null) {
											int recordId = rd.getRecordId();
											// Zero is the intent default when no "recordId" extra
											// was given, so in that case the delete silently does
											// nothing.
											if (recordId == 0) {
												return;
											}
											SharedPreferences saveUserPro = getSharedPreferences(
													"telrerex",
													Context.MODE_PRIVATE);
											// The logged-in phone number stored under
											// "landed_phone" serves as the user name; it falls
											// back to "" when absent.
											username = saveUserPro.getString(
													"landed_phone",
													"");
											bodyObj.setRecordId(String
													.valueOf(recordId));
											bodyObj.setUserName(username);
											new RecordAddDoneActivity.DeleteRecordTask()
													.execute(bodyObj);
										}
									}
								}).setNegativeButton("否", null).show();
			}
		});
		
		RelativeLayout bloodLayout = (RelativeLayout) findViewById(R.id.bloodLayout);
		bloodLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				initBlood();
			}
		});
		int recordId = getIntent().getIntExtra("recordId", 0);
		referer = getIntent().getStringExtra("referer");
		initGalleryPhoto();
		// The query starts only after the views and the photo picker are wired, because its result
		// is applied to those views through mHandler.
		QueryRecordTask queryRecordTask = new QueryRecordTask(recordId);
		queryRecordTask.execute();
	}
	/**
	 * Holds the gender chosen in the form until addDone copies it into rd.
	 */
	private int gender;
	/**
	 * Birthday as loaded from the server in "y-m-d" form; onDateSet changes only the text view, so
	 * the date picker reopens at this loaded date.
	 */
	private String ymd;
	private void initModifyView(Record rd) {
		gender = rd.getGender();
		ymd = rd.getBirthday();
		userNameEditText.setText(rd.getRecordName());
		userheightEditText.setText(rd.getHeight());
		userweightEditText.setText(rd.getWeight());
		userLocationEditText.setText(rd.getArea());
		userPhoneEditText.setText(rd.getTel());
		userEmailEditText.setText(rd.getEmail());
		userbloodTxt.setText(rd.getBlood());
		userbirthdayTxt.setText(rd.getBirthday());
		if (rd.getGender() == 1) {
			userWomanImg.setImageResource(R.drawable.nv2_2x);
			userManImg.setImageResource(R.drawable.nan1_2x);
		} else {
			userManImg.setImageResource(R.drawable.nan2_2x);
			userWomanImg.setImageResource(R.drawable.nv1_2x);
		}
		String pic = rd.getPic();
		//还是要判断是网络还是本地地址
		if(pic.startsWith("http")){
			GetPersonalIconTask getPersonalIconTask = new GetPersonalIconTask(rd.getPic());
			getPersonalIconTask.execute();
		}
		
	}

	private boolean addDone() {
		boolean
		result = false;
		if (rd != null) {
			String name = userNameEditText.getText().toString().trim();
			// Trimming means a name of only spaces counts as empty, for example "  " becomes ""
			// and the save is refused.
			if (name == null || "".equals(name)) {
				return result;
			}
			rd.setRecordName(name);
			rd.setArea(userLocationEditText.getText().toString());
			rd.setBirthday(userbirthdayTxt.getText().toString());
			rd.setBlood(userbloodTxt.getText().toString());
			rd.setEmail(userEmailEditText.getText().toString());
			rd.setGender(gender);
			rd.setHeight(userheightEditText.getText().toString());
			rd.setTel(userPhoneEditText.getText().toString());
			rd.setWeight(userweightEditText.getText().toString());
			if (iconPic != null) {
				rd.setPic(iconPic);
			}
			// The task holds the same Record object as the field, so the edits made just above are
			// what gets sent.
			recordTask = new UpdateRecordTask(rd);
			recordTask.execute();
			result = true;
		}
		return result;
	}

	private class UpdateRecordTask extends AsyncTask<Object, Void, String> {
		private final Record rd;
		private CodeMsg cm;

		public UpdateRecordTask(Record rd) {
			this.rd = rd;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			top_progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Object... prevID) {
			cm = mHttp.modifyRecord(rd);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (cm != null) {
				// Status 0 means success; a non-zero status passes cm along so the handler can
				// show the server's message, while a null cm gives the network hint.
				if (cm.getStatus() == 0) {
					mHandler.sendEmptyMessage(addSuccess);
				} else {
					mHandler.sendMessage(mHandler
							.obtainMessage(addFail, cm));
				}
			} else {
				mHandler.sendEmptyMessage(addFail);
			}
		}
	}

	/**
	 * Created during construction on the main thread, so messages sent from background threads,
	 * such as those from GetPersonalIconTask, are handled on the main thread.
	 */
	public Handler mHandler = new MyHandler();

	public class MyHandler extends Handler {

		public void handleMessage(Message msg) {
			// GetGalleryPhoto, given this handler in initGalleryPhoto, signals a finished crop;
			// the cropped file's path replaces rd's pic and is decoded with the RGB_565 options
			// for display.
			if (msg.what == GetGalleryPhoto.hanlder_msg_CropPhoto_done) {
				Loggers.i("--------------",GetGalleryPhoto.fileName);
				rd.setPic(getGalleryPhoto.getFilePath(GetGalleryPhoto.fileName));
				rd.setBm(BitmapFactory.decodeFile(rd.getPic(), options));
				add_PhotoImg.setImageBitmap(rd.getBm());

				uploadPicTask = new uploadPicTask();
				uploadPicTask.execute();
			} else if (msg.what == notifyAdapter) {
				top_progressBar.setVisibility(View.GONE);
			}else if (msg.what == SHOW_DATAPICK) {
				onCreateDialog(SHOW_DATAPICK).show();
			} else if (msg.what == addSuccess) {
				top_progressBar.setVisibility(View.GONE);
				// Raises static flags on RecordAddActivity and TelrerexActivity before closing;
				// finish() only schedules the close, so the notification below is still sent.
				RecordAddActivity.isFinish = 1;
				TelrerexActivity.isReloadRecordData = 1;
				finish();
				// The message is obtained from mHandler but sent through the other screen's
				// handler, and sendMessage retargets it, so that screen receives it.
				if(referer!=null&&referer.equals(RecordAddActivity.class.getSimpleName()))
					RecordAddActivity.mHandler.sendMessage(mHandler.obtainMessage(RecordAddActivity.BACK_TO_ADD_RECORD_ACITIVITY));
				else	
					HealthActivity.mHandler.sendMessage(mHandler.obtainMessage(HealthActivity.BACK_TO_HEALTH_ACITIVITY_FOR_UPDATE, rd));
			} else if (msg.what == addFail) {
				top_progressBar.setVisibility(View.GONE);
				// A null obj comes from a null CodeMsg and gets the network hint; otherwise the
				// server's result message is appended to the toast.
				if (msg.obj == null) {
					Toast.makeText(RecordAddDoneActivity.this,
							"添加档案失败了，请检查下网络是否连接!", Toast.LENGTH_SHORT).show();
				} else {
					CodeMsg cm = (CodeMsg) msg.obj;
					Toast.makeText(RecordAddDoneActivity.this,
							"添加档案失败了，" + cm.getRcm().getResultMsg(),
							Toast.LENGTH_SHORT).show();
				}
			} else if (msg.what == loadRecordDetail) {
				top_progressBar.setVisibility(View.GONE);
				// QueryRecordTask sends rd as obj, so a null means the record could not be loaded
				// and the screen closes.
				if (msg.obj == null) {
					Toast.makeText(RecordAddDoneActivity.this,
							"查询档案详情失败，请检查下网络是否连接!", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					initModifyView(rd);
				}
			}else if (msg.what == reloadPersonalIcon){
				if(msg.obj!=null){
					byte[] byteArray = (byte[]) msg.obj;
					// Bytes come from GetPersonalIconTask; decodeByteArray returns null for
					// undecodable data.
					Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
					add_PhotoImg.setImageBitmap(bitmap);
				}
			}

		}
	}

	private void initBlood() {
		// The index passed to onClick selects from this array; rd is updated at once, and addDone
		// later copies the same text again.
		final String[] items = { "A型", "B型", "AB型", "O型" };
		new AlertDialog.Builder(this).setItems(items,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						userbloodTxt.setText(items[which]);
						rd.setBlood(items[which]);
					}
				}).show();

	}

	private final static int SHOW_DATAPICK = 0;
	private final DateSetListener mDateSetListener = new DateSetListener();

	private class DateSetListener implements DatePickerDialog.OnDateSetListener {

		@Override
		public void onDateSet(DatePicker view, int year, int month,
				int dayOfMonth) {
			// DatePicker months are zero-based, so year 1990, month 4, day 7 becomes "1990-05-07",
			// the same form that onCreateDialog parses.
			userbirthdayTxt.setText(new StringBuilder().append(year).append("-")
					.append(String.format("%02d",  (month + 1))).append("-").append(String.format("%02d",dayOfMonth)));
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// With no loaded birthday the picker opens at year 1970, month index 1, day 1.
		if(ymd==null){
			return new DatePickerDialog(this, mDateSetListener, 1970, 1, 1);
		}
		String[] ymds = ymd.split("-");
		if(ymds.length!=3)
			return new DatePickerDialog(this, mDateSetListener, 1970, 1, 1);
		// For "1990-05-07" this gives y 1990, m 4, d 7; any non-numeric part makes Integer.valueOf
		// throw NumberFormatException.
		int y = Integer.valueOf(ymds[0]);
		int m = Integer.valueOf(ymds[1]) - 1;
		int d = Integer.valueOf(ymds[2]);
		return new DatePickerDialog(this, mDateSetListener, y, m,
				d);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Resets a reused picker to the loaded birthday; a value that does not split into three
		// parts leaves the dialog as it was.
		String[] ymds = ymd.split("-");
		if(ymds.length!=3)
			return;
		int y = Integer.valueOf(ymds[0]);
		int m = Integer.valueOf(ymds[1]) - 1;
		int d = Integer.valueOf(ymds[2]);
		((DatePickerDialog) dialog).updateDate(y, m, d);
	}

	/**
	 * 使用系统当前日期加以调整作为照片的名称
	 */
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	File tempFile = new File(Customer.LOCAL_sound_PATH, getPhotoFileName());
	/**
	 * The name is fixed when the activity is constructed, so every pick in one instance writes to
	 * the same file, and onActivityResult reads it back.
	 */
	File sdcardTempFile = new File(Customer.LOCAL_sound_PATH, "tmp_pic_"
			+ SystemClock.currentThreadTimeMillis() + ".jpg");
	/**
	 * Width and height in pixels requested from the crop step.
	 */
	protected int crop = 150;
	private void initGalleryPhoto() {
		options = new BitmapFactory.Options();
		// RGB_565 uses two bytes per pixel instead of four, halving the memory used for decoded
		// photos.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inInputShareable = true;
		getGalleryPhoto = new GetGalleryPhoto(RecordAddDoneActivity.this,
				mHandler, Customer.avatarWidth, Customer.avatarHeight);
		add_PhotoImg = (ImageView) findViewById(R.id.add_PhotoImg);
		add_PhotoImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 从相册选择图片并裁剪，结果写入 sdcardTempFile
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				// The picker is asked to write its square crop into sdcardTempFile; request code
				// 100 is matched in onActivityResult.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(sdcardTempFile));
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", crop);
				intent.putExtra("outputY", crop);
				intent.putExtra("jpeg-quality", 85);
				startActivityForResult(intent, 100);
			}
		});
	}
	
	private class QueryRecordTask extends AsyncTask<Object, Void, String>{
		private final int recordId;
		public QueryRecordTask(int recordId){
			this.recordId = recordId;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			top_progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Object... params) {
			mHttp= new RecordHttp();
			// Runs off the main thread; onPostExecute still sees this write, because AsyncTask
			// makes doInBackground's results visible to it.
			rd = mHttp.getRecordDetail(recordId);
			if(rd!=null){
				// The requested id is stamped on the result because update and delete read rd's id
				// later.
				rd.setRecordId(recordId);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Message msg = new Message();
			msg.what = loadRecordDetail;
			msg.obj = rd;
			mHandler.sendMessage(msg);
		}
	}
	
	protected class uploadPicTask extends AsyncTask<Object, Void, String> {
		private CodeMsg cm;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			top_progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Object... obj) {
			// Expects the image File as the first argument; a file that does not exist skips the
			// upload and leaves cm null.
			File pic_related_path = (File) obj[0];
			if (pic_related_path.exists()) {
				cm = mHttp.uploadPhoto(mHttp, pic_related_path,
						cpPreferences.getString("landed_phone", ""));
				if(cm==null)
					Loggers.e("cm.getStatus() ", "cm == null     ");
				else if (cm.getStatus() == 0) {
					Loggers.e("cm.getStatus() ", "cm.getStatus() == 0     ok");
					// Saved only on status 0 with a URL, so a failed upload keeps the earlier
					// iconPic.
					if(cm.getUrl()!=null)
						iconPic = cm.getUrl();
				} else {
					Loggers.e("cm.getStatus() ", "cm.getStatus() == 1    fail");
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The handler's notifyAdapter branch ignores cm and only hides the progress bar.
			mHandler.sendMessage(mHandler.obtainMessage(notifyAdapter, cm));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		 if(requestCode == 100){
			 // Any result with code 100 is checked regardless of resultCode; if nothing was
			 // written, decodeFile returns null and nothing happens.
			 Bitmap bmp = BitmapFactory.decodeFile(sdcardTempFile.getAbsolutePath());
				if(bmp!=null){
				// Scaled to 100 by 100 pixels for display only; the file itself is uploaded
				// unscaled.
				bmp = Bitmap.createScaledBitmap(bmp, 100,100, true);
				add_PhotoImg.setImageBitmap(bmp);
				/** ------修改头像上传服务器-------- **/
				if (uploadPicTask == null) {
					uploadPicTask = new uploadPicTask();
					uploadPicTask.execute(sdcardTempFile);
				} else {
					// A cancelled AsyncTask does not run onPostExecute, so only the new task hides
					// the progress bar; cancelling a task that has already finished has no effect.
					uploadPicTask.cancel(true);
					uploadPicTask = null;
					uploadPicTask = new uploadPicTask();
					uploadPicTask.execute(sdcardTempFile);
				}
		 }
	}
}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back saves instead of closing; the screen then closes when the addSuccess message
		// arrives.
		if(KeyEvent.KEYCODE_BACK==keyCode){
			addDone();
		}
		// Returning true for every key consumes all key presses, so the default back behaviour
		// never runs.
		return true;
	}
	
	private class GetPersonalIconTask extends AsyncTask<Object, Void, String>{
		private final String url;
		public GetPersonalIconTask(String url){
			this.url = url;
		}
		@Override
		protected String doInBackground(Object... params) {
			//通过网络获取最新的头像图片
			byte[] image = ImageFileCache.getImage(url);
			// A null image sends nothing, so the photo view keeps its current picture.
			if(image!=null){
				mHandler.sendMessage(mHandler.obtainMessage(reloadPersonalIcon, image));
			}
			return null;
		}
		
	}
	private final int loadRecordDetail = 43;
	private final int reloadPersonalIcon = 44;
	private class DeleteRecordTask extends
			AsyncTask<DeleteRecordRequest, Void, NoBodyResponse> {

		@Override
		protected NoBodyResponse doInBackground(
				DeleteRecordRequest... DrRequests) {
			// Without a request there is nothing to send, and a null result shows the server error
			// toast.
			if (DrRequests.length < 1)
				return null;
			RecordHttp http = new RecordHttp();
			DeleteRecordRequest dlr = DrRequests[0];
			return http.deleteHealthRecord(dlr);
		}

		@Override
		protected void onPostExecute(NoBodyResponse result) {
			super.onPostExecute(result);
			if (result != null) {
				// A non-zero result code shows the server message and closes the screen; zero
				// tells the referring screen and TelrerexActivity, sending the deleted record id
				// with message 29.
				if (result.getHead().getResultCode() != 0) {
					Toast.makeText(RecordAddDoneActivity.this,
							result.getHead().getResultMsg(), Toast.LENGTH_LONG).show();
					finish();
				} else {
					Toast.makeText(RecordAddDoneActivity.this, "删除成功", Toast.LENGTH_LONG).show();
					
					if(referer!=null&&referer.equals(RecordAddActivity.class.getSimpleName()))
						RecordAddActivity.mHandler.sendMessage(mHandler.obtainMessage(RecordAddActivity.BACK_TO_ADD_RECORD_ACITIVITY));
					else	
						HealthActivity.mHandler.sendMessage(mHandler.obtainMessage(HealthActivity.BACK_TO_HEALTH_ACITIVITY, rd));
					// TelrerexActivity receives the deleted record's id, read from rd; as with the
					// other screens, sendMessage retargets the message obtained from mHandler.
					TelrerexActivity.m_msgHandle.sendMessage(mHandler.obtainMessage(TelrerexActivity.NOTIFY_FRESH_HEATH_RECORD_LSIT, rd.getRecordId()));
					finish();
				}
			} else {
				// On a null response the screen stays open so the user can retry.
				Toast.makeText(RecordAddDoneActivity.this, "服务器请求异常", Toast.LENGTH_LONG)
						.show();
			}
		}
		
		
	}

}
