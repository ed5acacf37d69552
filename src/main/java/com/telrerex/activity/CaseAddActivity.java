/*
 * Builds a form for adding a case record (name, description, cropped photos and a medication list)
 * and sends it to the server. The name and description fields, photo view and add-medication
 * button sit in a header view above the medication ListView, so they scroll together. Tapping the
 * top-right icon validates the two text fields, fills the shared Cases object, and runs
 * AddCasesTask, which calls CaseHttp.addCase off the UI thread. Results come back as messages to
 * MyHandler, which also handles photo-crop completion and list refreshes. When the request ends,
 * the handler sets CaseListActivity.isReload to 1 and closes the screen.
 */
package com.telrerex.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telrerex.R;
import com.telrerex.adapter.MedListAdapter;
import com.telrerex.bean.Cases;
import com.telrerex.bean.CodeMsg;
import com.telrerex.bean.Customer;
import com.telrerex.bean.Med;
import com.telrerex.bean.Pics;
import com.telrerex.http.CaseHttp;
import com.telrerex.util.GetGalleryPhoto;
import com.telrerex.util.Loggers;

import java.util.ArrayList;

public class CaseAddActivity extends BaseActivity {

	/**
	 * Message codes for MyHandler: 21 redraws the medication list and 31 carries the add-request
	 * result in msg.obj.
	 */
	public final int notifyAdapter = 21;
	public final int caseAddResult = 31;
	private ProgressBar top_progressBar;
	
	private TextView toptxt;
	private SharedPreferences cpPreferences;
	private ImageView add_PhotoImg;

	private GetGalleryPhoto getGalleryPhoto;
	private ArrayList<Pics> picList;				//图片list
	EditText add_nameEditText,add_introEditText;
	private CaseHttp mHttp;
	private Cases cases;
	
	private MedListAdapter mAdapter;
	/**
	 * Static, so code outside this instance can reach it; initView replaces it with an empty list
	 * each time the activity is created, and the adapter and the request both use it.
	 */
	public static ArrayList<Med> mList;					//用药记录list
	private ListView mListView;
	private ImageView addMedTxt;
	public MyHandler mHandler;
	/**
	 * Id of the medication last long-pressed; it stays 0 until a row is long-pressed.
	 */
	public static int longClickId=0;
	
	View headView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.case_add);
		initView();
		initMenu();
		initGalleryPhoto();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if(mHandler==null){
			mHandler=new MyHandler();
		}
		// Runs each time the screen becomes visible, including on return from MedListActivity, so
		// the list is redrawn with whatever mList now holds.
		mHandler.sendEmptyMessage(notifyAdapter);
	}

	private void initMenu() {
		top_progressBar=(ProgressBar)findViewById(R.id.top_progressBar);
		cpPreferences = getSharedPreferences("telrerex", MODE_PRIVATE);
		ImageView topleftimg = (ImageView) findViewById(R.id.topleftimg);
		topleftimg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		toptxt = (TextView) findViewById(R.id.toptxt);
		toptxt.setText("添加病例");
		ImageView toprightimg = (ImageView) findViewById(R.id.toprightimg);
		toprightimg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addCases();
			}
		});
	}
	
	/**
	 * 添加病例的请求
	 */
	private void addCases() {
		// The same Cases object is reused across taps, so each tap overwrites its fields rather
		// than starting from an empty record.
		if(cases==null){
			cases=new Cases();
		}
		cases.setName(add_nameEditText.getText().toString().trim());
		// Because the text is trimmed, a name of only spaces becomes "" and is rejected.
		if(cases.getName()==null || "".equals(cases.getName())){
			initAlert("请输入病例!");
			return;
		}
	
		cases.setIntro(add_introEditText.getText().toString().trim());
		if(cases.getIntro()==null || "".equals(cases.getIntro())){
			initAlert("请输入病情!");
			return;
		}
		
		cases.setPics(picList);
		cases.setMeds(mList);
		
		// A new task is built on every tap because an AsyncTask instance can be executed only
		// once.
		addCasesTask=new AddCasesTask();
		addCasesTask.execute();
	}
	
	private void initAlert(String msg) {
		new AlertDialog.Builder(this).setTitle("提示").setMessage(msg)
		.setPositiveButton("确定",null).show();
	}

	/**
	 * The server reply is kept in the field cm rather than returned, and onPostExecute passes it
	 * on as message 31; a null cm is shown to the user as a network failure.
	 */
	protected class AddCasesTask extends AsyncTask<Object, Void, String> {
		CodeMsg cm;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			top_progressBar.setVisibility(View.VISIBLE);
			createDialog(0);
		}
		@Override
		protected String doInBackground(Object... prevID) {
			// Uses the stored "landed_phone" value, or "" when the key is missing.
			cm=mHttp.addCase(cases,cpPreferences.getString("landed_phone", ""));
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mHandler.sendMessage(mHandler.obtainMessage(caseAddResult, cm));
		}
	}
	
	private AddCasesTask addCasesTask;
	
	private void initView() {
		cases=new Cases();
		mHandler=new MyHandler();
		mHttp=new CaseHttp();
		picList=new ArrayList<Pics>();
		headView=LayoutInflater.from(this).inflate(R.layout.case_add_list_header, null);
		
		mList=new ArrayList<Med>();
		mListView=(ListView)findViewById(R.id.medListView);
		mAdapter=new MedListAdapter(this, mList);

		// The header is added before setAdapter, which older ListView versions require.
		mListView.addHeaderView(headView);
		mListView.setAdapter(mAdapter);
		
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
				// position counts the header as row 0, so the header count is taken off; a long
				// press on the header itself picks no medication.
				if(position<mListView.getHeaderViewsCount()){
					return false;
				}
				final Med med=mList.get(position-mListView.getHeaderViewsCount());
				// MedListAdapter shows the delete button on the row whose id MedListActivity holds.
				longClickId=MedListActivity.longClickId=med.getMedId();
				// The redraw makes the adapter show the delete button on the newly selected row.
				mHandler.sendEmptyMessage(notifyAdapter);
				TextView deleteBtn=(TextView)view.findViewById(R.id.deleteBtn);
				deleteBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						initDelete(med);
					}
				});
				// Returning true consumes the long press so no ordinary item click follows it.
				return true;
			}
		});
		
		addMedTxt =(ImageView)headView.findViewById(R.id.addMedTxt);
		addMedTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CaseAddActivity.this,MedListActivity.class);
				intent.putExtra("caseAdd", true);
				startActivity(intent);
			}
		});
		
		add_nameEditText=(EditText)headView.findViewById(R.id.add_nameEditText);
		add_introEditText=(EditText)headView.findViewById(R.id.add_introEditText);
	}
	
	/**
	 * 删除给病例记录的二次确认alert
	 */
	private void initDelete(final Med md) {
		// Removal only happens after the user confirms; ArrayList.remove drops the first element
		// equal to md, then the list is redrawn.
		new AlertDialog.Builder(this).setTitle("删除").setMessage("确定要删除吗？")
		.setPositiveButton("确定", new  DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    mList.remove(md);
			    mHandler.sendEmptyMessage(notifyAdapter);
			}
		}).setNegativeButton("取消", null).show();
	}

/**
 * 获取照片
 */
	private BitmapFactory.Options options;


	private void initGalleryPhoto() {
		// RGB_565 stores 2 bytes per pixel instead of 4, so a 400x400 photo takes 320,000 bytes
		// rather than 640,000.
		options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inInputShareable = true;
		// Passing mHandler lets the crop-done message reach MyHandler; the crop size comes from
		// Customer.avatarWidth and Customer.avatarHeight.
		getGalleryPhoto = new GetGalleryPhoto(CaseAddActivity.this, mHandler,Customer.avatarWidth, Customer.avatarHeight);
		add_PhotoImg = (ImageView)headView.findViewById(R.id.add_PhotoImg);
		add_PhotoImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getGalleryPhoto.toCropPhoto(CaseAddActivity.this);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded, so GetGalleryPhoto decides which request codes belong to its
		// pick-and-crop flow.
		getGalleryPhoto.onActivityResult(requestCode, resultCode, data);
	}

	public class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Each finished crop appends a new Pics entry, while the image view shows only the
			// latest, so several crops send several pictures.
			if(msg.what==GetGalleryPhoto.hanlder_msg_CropPhoto_done){
				Loggers.i("GetGalleryPhoto-----------",GetGalleryPhoto.fileName);
				Pics pic=new Pics();
				pic.setPic(getGalleryPhoto.getFilePath(GetGalleryPhoto.fileName));
				pic.setBm(BitmapFactory.decodeFile(pic.getPic(), options));
				add_PhotoImg.setImageBitmap(pic.getBm());
				picList.add(pic);
			}
			if (msg.what == notifyAdapter) {
				// Also hides the top progress bar, so this message doubles as the end of a busy
				// state.
				top_progressBar.setVisibility(View.GONE);
				if (mAdapter != null) {
					mAdapter.notifyDataChanged(mList);
				}
			}
			// 请求返回后的处理
			if (msg.what == caseAddResult) {
				cancelDialog();
				top_progressBar.setVisibility(View.GONE);
				// A null obj means addCase returned no CodeMsg.
				if (msg.obj == null) {
					Toast.makeText(CaseAddActivity.this, "失败了，请检查下网络是否连接!", Toast.LENGTH_SHORT).show();
				} else {
					CodeMsg cm = (CodeMsg) msg.obj;
					// Status 0 is the success code; any other status shows the server's result
					// message.
					if (cm.getStatus() == 0) {
						Toast.makeText(CaseAddActivity.this, "成功了~", Toast.LENGTH_SHORT).show();
						
					} else {
						Toast.makeText(CaseAddActivity.this,"失败了，" + cm.getRcm().getResultMsg(), Toast.LENGTH_SHORT).show();
					}
				}
				// Set whatever the outcome, so the list screen refetches in its onStart after this
				// screen finishes.
				CaseListActivity.isReload=1;
				finish();
			}
		}
	}

	private ProgressDialog mDialog;

	/**
	 * One ProgressDialog is reused across calls; type 0 shows the message used by this screen's
	 * request.
	 */
	private void createDialog(int type) {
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

	private void cancelDialog(){
		if (mDialog != null) {
			// Both calls are made so the dialog is closed whether or not it has a cancel listener.
			mDialog.cancel();
			mDialog.dismiss();
		}
	}
}
