/*
 * Shows and edits the user's personal profile. Fields are seeded from the shared
 * TelrerexActivity.m_meInfo values and the landed_phone preference, edited in place, and posted
 * back to TelrerexActivity's handler as one ContentValues when Done is tapped. A new avatar comes
 * from the camera (capture, then crop) or from the gallery (pick with crop). It is scaled to a
 * 100-pixel square for display and uploaded by an AsyncTask, whose returned URL replaces
 * m_iconUrl. MyHandler runs on the UI thread and ties these together: it opens the date picker,
 * hides the progress bar when an upload ends, and starts an upload when GetGalleryPhoto reports a
 * finished crop.
 */
package com.telrerex.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branerel.common.util.CrashApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.telrerex.R;
import com.telrerex.bean.CodeMsg;
import com.telrerex.bean.Customer;
import com.telrerex.bean.UserInfo;
import com.telrerex.http.ImageDownload;
import com.telrerex.http.RecordHttp;
import com.telrerex.http.SupperHttp;
import com.telrerex.util.GetGalleryPhoto;
import com.telrerex.view.CustomImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MeInfoActivity extends BaseActivity {
	/**
	 * MyHandler receives this code when an upload task finishes, and it then hides
	 * top_progressBar.
	 */
	public final int notifyAdapter = 21;
	public MyHandler mHandler;
	ImageView userWomanImg,userManImg;
	String m_iconUrl;
	EditText userNameEditText;
	TextView userAreaTxt;
	TextView userbirthdayTxt;
	TextView userEmailTxt;
	TextView userDescTxt;
	Button addDoneBtn;
	String recordName;
	RecordHttp mHttp;
	private AlertDialog dialog;
	private CustomImageView add_PhotoImg;
	/**
	 * Side in pixels of the square crop requested from the picker and the cropper, and of the
	 * scaled preview bitmap.
	 */
	private final int crop=100;
	/**
	 * Camera capture target and crop output. Its name is fixed at construction from the wall-clock
	 * time, so every capture in one activity instance overwrites the same file.
	 */
	File tempFile=new File(Customer.LOCAL_sound_PATH,getPhotoFileName());
	/**
	 * Gallery crop output. currentThreadTimeMillis is the calling thread's running time, not the
	 * wall clock, so the name differs between instances only by that count.
	 */
	File sdcardTempFile = new File(Customer.LOCAL_sound_PATH, "tmp_pic_"+ SystemClock.currentThreadTimeMillis() + ".jpg");
	private BitmapFactory.Options options;
	private GetGalleryPhoto getGalleryPhoto;
	/**
	 * Holds the chosen sex (1 man, 0 woman) and, after a GetGalleryPhoto crop, the avatar path and
	 * bitmap.
	 */
	UserInfo uf;
	ImageView myCodeImg;
	RelativeLayout birthdayLayout;//生日
	RelativeLayout showCodeLayout;
	/**
	 * Birthday parts. mMonth is 1-based, unlike DatePicker's 0-based month, and all three stay 0
	 * until setDateTime parses a full date.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	/**
	 * MyHandler answers this message code by opening the date picker.
	 */
	private static final int SHOW_DATAPICK=0;
	private ProgressBar top_progressBar;
	
	
	private ImageDownload imgdown;
	private DownlodPicTask downlodPicTask;
	private uploadPicTask uploadPicTask;
	private SharedPreferences cpPreferences;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.me_info);
		// initMenu must run before initView, because initView reads cpPreferences, which is set
		// here.
		initMenu();
		initView();
		// Runs after initView because GetGalleryPhoto is handed mHandler, which initView creates.
		initGalleryPhoto();
		
	}
	private void initMenu(){
		top_progressBar=(ProgressBar) findViewById(R.id.top_progressBar);
		cpPreferences=getSharedPreferences("telrerex", Context.MODE_PRIVATE);
		ImageView topleftimg=(ImageView) findViewById(R.id.topleftimg);
		topleftimg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		TextView toptxt=(TextView) findViewById(R.id.toptxt);
		toptxt.setText("个人资料");
		ImageView toprightimg=(ImageView) findViewById(R.id.toprightimg);
		toprightimg.setVisibility(View.GONE);
		
	}
	private void initView(){
		recordName=this.getIntent().getStringExtra("recordName");
		mHttp=new RecordHttp();
		mHandler=new MyHandler();
		// Current avatar URL. It goes back out with Done unless a finished upload has replaced it.
		m_iconUrl=TelrerexActivity.m_meInfo.getAsString(TelrerexActivity.IconUrl);
		uf=new UserInfo();
		uf.setSex(1);
		add_PhotoImg=(CustomImageView) findViewById(R.id.add_PhotoImg);
		add_PhotoImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The chooser dialog is built once and reused. The isShowing check keeps a tap
				// from showing it again while it is open.
				if (dialog==null) {
					dialog=new AlertDialog.Builder(MeInfoActivity.this)
							.setItems(new String[]{"相机","相册"}, new DialogInterface.OnClickListener() {
								public void	onClick(DialogInterface dialog,int which){
									if (which==0) {
										//拍摄头像
										Intent cameraintent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
										// The camera writes full-size to tempFile. The result
										// comes back as request 101, which then sends that file to
										// the cropper.
										cameraintent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(tempFile));
										startActivityForResult(cameraintent,101);
										
									}else {
										//从相册中选取头像
										Intent intent = new Intent(Intent.ACTION_PICK);
										// The gallery pick asks the picker itself to crop to a 1:1
										// square of crop pixels and write it to sdcardTempFile;
										// onActivityResult reads that file under request 100.
										intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
										intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(sdcardTempFile)); 
										intent.putExtra("crop", "true");
										intent.putExtra("aspectX", 1);
										intent.putExtra("aspectY", 1);
										intent.putExtra("outputX", crop);
										intent.putExtra("outputY", crop);
										intent.putExtra("jpeg-quality", 85);
										
										startActivityForResult(intent, 100);	
									}
								}
							}).create();
						
				}
				if (!dialog.isShowing()) {
					dialog.show(); 
				}
			}
		});
		userNameEditText=(EditText) findViewById(R.id.userNameEditText);
		userNameEditText.setText(TelrerexActivity.m_meInfo.getAsString(TelrerexActivity.NAME));
		// The cursor stays hidden until the field is tapped.
		userNameEditText.setCursorVisible(false);
		userNameEditText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				userNameEditText.setCursorVisible(true);
			}
		});
		userManImg=(ImageView) findViewById(R.id.userManImg);
		userWomanImg=(ImageView) findViewById(R.id.userWomanImg);
		String sex=TelrerexActivity.m_meInfo.getAsString(TelrerexActivity.SEX);
		// Any value other than "woman", null included, is shown and stored as man (1).
		if ("woman".equals(sex)) {
			userManImg.setImageResource(R.drawable.nan1_2x);
			userWomanImg.setImageResource(R.drawable.nv2_2x);
			uf.setSex(0);
		}else {
			userManImg.setImageResource(R.drawable.nan2_2x);
			userWomanImg.setImageResource(R.drawable.nv1_2x);
			uf.setSex(1);
		}
		// Each tap marks one icon selected, clears the other and records the choice in uf. Done
		// maps it back to "woman" or "man".
		userManImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				userManImg.setImageResource(R.drawable.nan2_2x);
				uf.setSex(1);
				userWomanImg.setImageResource(R.drawable.nv1_2x);
			}
		});
		userWomanImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				userWomanImg.setImageResource(R.drawable.nv2_2x);
				uf.setSex(0);
				userManImg.setImageResource(R.drawable.nan1_2x);
			}
		});
		String birthday=TelrerexActivity.m_meInfo.getAsString(TelrerexActivity.BIRTHDAY);
		userbirthdayTxt = (TextView) findViewById(R.id.userbirthdayTxt);
		userbirthdayTxt.setText(birthday);
		// Seeds mYear, mMonth and mDay so the picker opens on the stored birthday.
		setDateTime(birthday);
		RelativeLayout birthdayLayout = (RelativeLayout) findViewById(R.id.birthdayLayout);
		birthdayLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Routed through mHandler, which answers SHOW_DATAPICK by building and showing a
				// date dialog.
				mHandler.sendEmptyMessage(SHOW_DATAPICK);
			}
		});
		userAreaTxt=(TextView) findViewById(R.id.userAreaText);
		userAreaTxt.setText(TelrerexActivity.m_meInfo.getAsString(TelrerexActivity.AREA));
		userEmailTxt=(TextView) findViewById(R.id.userEmailEditText);
		userEmailTxt.setText(TelrerexActivity.m_meInfo.getAsString(TelrerexActivity.EMAIL));
		userDescTxt=(TextView) findViewById(R.id.userDescEditText);
		userDescTxt.setText(TelrerexActivity.m_meInfo.getAsString(TelrerexActivity.FEELING));
		RelativeLayout editPwdLayout=(RelativeLayout) findViewById(R.id.editPwdLayout);
		
		editPwdLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(MeInfoActivity.this,MeEditPwdActivity.class);
				startActivity(intent);
			}
		});
		addDoneBtn=(Button) findViewById(R.id.addDoneBtn);
		addDoneBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Values are read from the widgets at tap time. m_iconUrl holds an uploaded URL
				// only if an upload finished before the tap.
				ContentValues meInfo=new ContentValues();
				meInfo.put(TelrerexActivity.NAME, userNameEditText.getText().toString());
				meInfo.put(TelrerexActivity.IconUrl, m_iconUrl);
				meInfo.put(TelrerexActivity.BIRTHDAY, userbirthdayTxt.getText().toString());
				meInfo.put(TelrerexActivity.AREA, userAreaTxt.getText().toString());
				meInfo.put(TelrerexActivity.EMAIL, userEmailTxt.getText().toString());
				meInfo.put(TelrerexActivity.FEELING, userDescTxt.getText().toString());
				meInfo.put(TelrerexActivity.SEX,uf.getSex()==0?"woman":"man");
				// What 35 means is decided by TelrerexActivity's handler; this screen finishes right
				// after posting and does not wait for it to be applied.
				Message msg=TelrerexActivity.m_msgHandle.obtainMessage(35, meInfo);
				TelrerexActivity.m_msgHandle.sendMessage(msg);
				finish();
			}
		});
		
		showCodeLayout=(RelativeLayout) findViewById(R.id.showCodeLayout);
		myCodeImg=(ImageView) findViewById(R.id.myCodeImg);
		// The landed_phone preference, empty if unset, is passed to SupperHttp.createQRImage with
		// myCodeImg as its target.
		String codeurl = cpPreferences.getString("landed_phone", "");
		SupperHttp.createQRImage(codeurl, myCodeImg, 0,
				0, this);
		RelativeLayout codeLayout=(RelativeLayout) findViewById(R.id.codeLayout);
		codeLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showCodeLayout.setVisibility(View.VISIBLE);
			}
		});
		// Tapping the overlay toggles it. The back key also hides it before it would close the
		// screen.
		showCodeLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (showCodeLayout.getVisibility()==View.VISIBLE) {
					showCodeLayout.setVisibility(View.GONE);
				}else {
					showCodeLayout.setVisibility(View.VISIBLE);
				}

			}
		});
		TextView userNameTxt = (TextView) findViewById(R.id.userNameTxt);
		// The header and the name field show the stored NAME when it is non-empty, otherwise the
		// landed_phone preference. This overrides the text set on userNameEditText earlier.
		if (cpPreferences!=null) {
			if (cpPreferences.getString("landed_phone", "")!=null) {
				userNameTxt.setText(cpPreferences.getString("landed_phone", ""));
				if(TelrerexActivity.m_meInfo.getAsString(TelrerexActivity.NAME) != null && !TelrerexActivity.m_meInfo.getAsString(TelrerexActivity.NAME).equals("")){
					userNameTxt.setText(TelrerexActivity.m_meInfo.getAsString(TelrerexActivity.NAME));
					userNameEditText.setText(TelrerexActivity.m_meInfo.getAsString(TelrerexActivity.NAME));
				}else{
					userNameTxt.setText(cpPreferences.getString("landed_phone", ""));
					userNameEditText.setText(cpPreferences.getString("landed_phone", ""));
				}
			}
		}
		
		
		
		String picUrl=TelrerexActivity.m_meInfo.getAsString(TelrerexActivity.IconUrl);
		DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
		// Universal Image Loader shows the default head while loading, for an empty URL and on
		// failure. It caches in memory and on disk and honours the EXIF orientation.
		optionsBuilder.showImageOnLoading(R.drawable.zhuxiaoxin_head)
		.showImageForEmptyUri(R.drawable.zhuxiaoxin_head)
		.showImageOnFail(R.drawable.zhuxiaoxin_head).cacheInMemory(true)
		.cacheOnDisk(true).considerExifParams(true);
		CrashApplication.
		defaultImageLoader().displayImage(picUrl, add_PhotoImg,optionsBuilder.build());
		
		
		
	}
	@Override
	public boolean onKeyDown(int keyCoder,KeyEvent event){
		boolean isBack=false;
		// Back hides the QR overlay if it is visible, otherwise finishes; either way the key is
		// consumed. Other keys return false without reaching the superclass.
		if (keyCoder==KeyEvent.KEYCODE_BACK) {
			if (showCodeLayout.getVisibility()==View.VISIBLE) {
				showCodeLayout.setVisibility(View.GONE);
			}else{
				finish();
			}
			isBack=true;
		}
		return isBack;
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Keeps the soft keyboard hidden whenever the screen comes to the front.
		closeInputMethod(userDescTxt);
	}
	private void closeInputMethod(final TextView textView) {
		InputMethodManager inputmanger = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// isActive() with no view reports whether any view holds the input method, so the hide
		// request is sent only then.
		boolean isOpen = inputmanger.isActive();
		if (isOpen) {
			inputmanger.hideSoftInputFromWindow(textView.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**** 生日 ****/
	private void setDateTime(String birthday){
		// Expects year-month-day split by '-'. For "1990-05-07", y is 4 and m is 7, giving 1990, 5
		// and 7. With fewer than two dashes a part stays null, and the fields keep their old
		// values.
		String year = null;
		String month = null;
		String day = null;
		int y = birthday.indexOf("-", 0);
		if (y>=0) {
			year = birthday.substring(0, y);
		}
		
		
		int m = birthday.indexOf("-", y + 1);
		if (m>0) {
			month = birthday.substring(y+1, m);
			day = birthday.substring(m+1, birthday.length());
		}
		if (year!=null && month!=null && day!=null) {
			mYear = Integer.parseInt(year);
			mMonth = Integer.parseInt(month);
			mDay = Integer.parseInt(day);
		}
	}
	private void updateDateDisplay() {
		// Zero-pads month and day: 2001, 3, 9 becomes "2001-03-09". The year is written as stored.
		userbirthdayTxt
				.setText(new StringBuilder()
						.append(mYear)
						.append("-")
						.append((mMonth < 10) ? "0" + mMonth : mMonth)
						.append("-")
						.append((mDay < 10) ? "0" + mDay : mDay));
	}
	private final OnDateSetListener mDateSetListener = new OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			// DatePicker months are 0-based and stored months are 1-based, so June arrives as 5
			// and is kept as 6.
			mMonth = monthOfYear + 1;
			mDay = dayOfMonth;
			updateDateDisplay();
		}
	};
	@Override
	protected Dialog onCreateDialog(int id) {
		// Each call builds a new dialog seeded with the current fields, converting the 1-based
		// month back to the picker's 0-based one.
		return new DatePickerDialog(this, mDateSetListener, mYear, mMonth -1 ,
				mDay);
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		((DatePickerDialog) dialog).updateDate(mYear, mMonth - 1, mDay);
	}
	private void initGalleryPhoto(){
		options=new BitmapFactory.Options();
		// RGB_565 uses two bytes per pixel and no alpha. These options are used only when
		// MyHandler decodes a GetGalleryPhoto crop.
		options.inPreferredConfig=Bitmap.Config.RGB_565;
		options.inPurgeable=true;
		options.inInputShareable=true;
		// Customer.avatarWidth and avatarHeight are the target size handed to GetGalleryPhoto,
		// which reports back through mHandler.
		getGalleryPhoto=new GetGalleryPhoto(this,mHandler,Customer.avatarWidth,Customer.avatarHeight);
	}
	private String getPhotoFileName(){
		Date date =new Date(System.currentTimeMillis());
		// The quoted IMG is literal text, so names read IMG_ followed by the date and the time to
		// the second.
		SimpleDateFormat dateFormat= new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date)+".jpg";
	}
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// 100 is the gallery crop, 101 the camera capture, and 102 the crop of that capture. Other
		// request codes are ignored.
		if (requestCode==100) {
			Bitmap bmp =BitmapFactory.decodeFile(sdcardTempFile.getAbsolutePath());
			// nothing was picked or the file could not be decoded
			if (bmp==null) {
				return;
			}
			// Scales to crop by crop pixels, whatever size the picker wrote.
			bmp=Bitmap.createScaledBitmap(bmp, crop, crop, true);
			add_PhotoImg.setImageBitmap(bmp);
			// Any earlier upload is cancelled before a new one starts. cancel(true) stops its
			// onPostExecute from running, so the newest task is the one that hides the progress
			// bar.
			if (uploadPicTask==null) {
				uploadPicTask=new uploadPicTask();
				uploadPicTask.execute(sdcardTempFile);
			}else{
				uploadPicTask.cancel(true);
				uploadPicTask=null;
				uploadPicTask=new uploadPicTask();
				uploadPicTask.execute(sdcardTempFile);
			}
		}else if(requestCode==101){
			// A cancelled capture leaves nothing to crop.
			if (resultCode!=RESULT_OK) {
				return;
			}
			// The crop reads and writes the same tempFile and answers as request 102.
			startPhotoZoom(Uri.fromFile(tempFile));
		}else if (requestCode==102) {
			if (data==null) {
				return;
			}
			sentPicToNext(data);
		}
	}
	/**
	 * Sends the image to the platform crop action for a 1:1 square of crop pixels, written back
	 * over tempFile.
	 */
	private void startPhotoZoom(Uri uri){
		Intent intent=new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(tempFile));
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", crop);
		intent.putExtra("outputY", crop);
		intent.putExtra("jpeg-quality", 85);
		startActivityForResult(intent, 102);
	}
	private void sentPicToNext(Intent picdata){
		// Only a result with extras counts. The image itself is read from tempFile, not from the
		// intent.
		Bundle bundle=picdata.getExtras();
		if (bundle!=null) {
			Bitmap bmp=BitmapFactory.decodeFile(tempFile.getAbsolutePath());
			if (bmp==null) {
				return;
			}
			bmp=Bitmap.createScaledBitmap(bmp, crop, crop, true);
			add_PhotoImg.setImageBitmap(bmp);
			if (bmp!=null) {
				add_PhotoImg.setImageBitmap(bmp);
				if (uploadPicTask==null) {
					uploadPicTask=new uploadPicTask();
					uploadPicTask.execute(tempFile);
				}else{
					uploadPicTask.cancel(true);
					uploadPicTask=null;
					uploadPicTask=new uploadPicTask();
					uploadPicTask.execute(tempFile);
				}
			}
		}
	}
	public void setHeadBm(Bitmap bm){
		add_PhotoImg.setImageBitmap(bm);
	}
	public class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			// A GetGalleryPhoto crop has finished: the file is decoded with the shared options,
			// shown as the avatar, and uploaded.
			if (msg.what==GetGalleryPhoto.hanlder_msg_CropPhoto_done) {
				Log.i("--------------", GetGalleryPhoto.fileName);
				uf.setAvatar(getGalleryPhoto.getFilePath(GetGalleryPhoto.fileName));
				uf.setAvatarBm(BitmapFactory.decodeFile(uf.getAvatar(), options));
				add_PhotoImg.setImageBitmap(uf.getAvatarBm());
				uploadPicTask = new uploadPicTask();
				uploadPicTask.execute(new File(uf.getAvatar()));
			}
			// Posted by uploadPicTask.onPostExecute with its CodeMsg, which is not read here.
			if (msg.what == notifyAdapter) {
				top_progressBar.setVisibility(View.GONE);
			}
			if (msg.what ==SHOW_DATAPICK) {
				// Calls onCreateDialog directly, so every tap shows a newly built picker.
				onCreateDialog(0).show(); 
			}
		}
	}
	
	/**
	 * Downloads a bitmap from the URL in obj[0] off the UI thread and shows it as the avatar. A
	 * null or empty URL, or a failed download, leaves the avatar unchanged.
	 */
	protected class DownlodPicTask extends AsyncTask<Object, Void, String> {

		Bitmap meHeadBm;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... obj) {
			if (obj != null) {
				String imgURL = (String) obj[0];
				if (imgURL != null && !"".equals(imgURL)) {
					// The ImageDownload lives on the activity; it is created on first use and
					// shared by later tasks.
					if (imgdown == null) {
						imgdown = new ImageDownload();
					}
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
	 * Uploads one picture file along with the landed_phone value. On status 0 with a URL, it
	 * stores that URL in m_iconUrl for Done to send.
	 */
	protected class uploadPicTask extends AsyncTask<Object, Void, String> {
		private CodeMsg cm;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			// Shown on the UI thread before the upload starts; MyHandler hides it when
			// notifyAdapter arrives.
			top_progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Object... obj) {
			// obj[0] is the picture file; every caller passes one.
			File file = (File) obj[0];
			if (file.exists()) {
				cm = mHttp.uploadPhoto(mHttp, file,
						cpPreferences.getString("landed_phone", ""));
				// cm stays null when the file is missing or the call returns nothing. The handler
				// is told in every case.
				if (cm == null) {
					Log.e("cm.getStatus() ", "cm == null     ");
				} else if (cm.getStatus() == 0) {
					Log.e("cm.getStatus() ", "cm.getStatus() == 0     ok");
					if (cm.getUrl() != null) {
						m_iconUrl=cm.getUrl();
					}
				} else {
					Log.e("cm.getStatus() ", "cm.getStatus() == 1    fail");
				}
			} else {
				Log.e("cm.getStatus() ", "file.exists()   fail");
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mHandler.sendMessage(mHandler.obtainMessage(notifyAdapter, cm));
		}
	}
	/** 
     * 获得圆角图片的方法 
     *  
     */  
	public Bitmap getRoundedCornerBitmap(Bitmap bitmap) {  
		// Crops the bitmap to a square of its shorter side, masked by a rounded rectangle. The
		// output keeps the input's width and height, with everything outside the square
		// transparent.
		Log.i("Bitmap memory check20", "bitmap create");
		// ARGB_8888 lets the masked-out area be transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(), Bitmap.Config.ARGB_8888);  
		Canvas canvas = new Canvas(output);  

		final Paint paint =new Paint();
		
		
		int bmWidth = bitmap.getWidth();
		int bmHeight = bitmap.getHeight();
		int deltaX = 0;
		int deltaY = 0;
		int length;
		
		if (bmWidth <= bmHeight) {
			length = bmWidth;
			deltaY = bmHeight - length;
		}else {
			length = bmHeight;
			deltaX = bmWidth - length;
		}
		
		// The square of side length at the bottom or right end: for a 100x150 bitmap this is
		// (0,50,100,150).
		final Rect rect = new Rect(deltaX,deltaY,deltaX+length,deltaY+length);  
		final RectF rectF = new RectF(rect);  
		
		paint.setAntiAlias(true);
		// Clears the canvas to fully transparent before the mask is drawn.
		canvas.drawARGB(0, 0, 0, 0);
		
		// The radius is half the square's diagonal: length 100 gives (int)(141.42 / 2) = 70. That
		// is more than half the side, so the corners meet and the mask is round.
		final int roundPx = (int) (Math.sqrt(length * length * 2.0) / 2.0);
		canvas.drawRoundRect(rectF, roundPx,roundPx, paint);
	
		// SRC_IN keeps bitmap pixels only where the mask is opaque. The source and destination
		// rectangles match, so nothing is scaled.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));  
		canvas.drawBitmap(bitmap,rect, rect, paint);

		return output;  
	} 

}
