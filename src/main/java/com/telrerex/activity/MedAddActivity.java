/*
 * Adds a new medicine record or edits an existing one, with a form for name, dose and expiry date
 * plus an optional cropped photo. If the launching intent has "medId", the form is prefilled, the
 * header tag becomes "modMed", and any remote picture is fetched by DownlodPicTask. Tapping the
 * right header image validates the form and runs AddMedTask, which uploads a local photo first
 * when one was chosen and then calls addMed or modMed depending on that tag. Results return to
 * MyHandler on the main thread, which shows a toast, flags MedListActivity for reload and
 * finishes. The single med object is shared by the form, both tasks and the handler.
 */
package com.telrerex.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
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
import com.telrerex.bean.Med;
import com.telrerex.http.ImageDownload;
import com.telrerex.http.MedHttp;
import com.telrerex.http.SupperHttp;
import com.telrerex.util.GetGalleryPhoto;
import com.telrerex.util.Loggers;

import java.io.File;
import java.util.Calendar;

public class MedAddActivity extends BaseActivity{

	EditText add_nameEditText,add_jiliangEditText;
	TextView add_guoqiText;
	private Med med;
	private ImageView add_medImg;
	private SharedPreferences cpPreferences;
	private GetGalleryPhoto getGalleryPhoto;
	/**
	 * Message codes MyHandler dispatches on: notifyAdapter carries AddMedTask's CodeMsg in
	 * msg.obj, and notifyMedImage signals that DownlodPicTask has finished.
	 */
	public final int notifyAdapter=21;
	public final int notifyMedImage=22;
	private BitmapFactory.Options options;
	private ProgressDialog mDialog;
	/**
	 * 处理UI更新的Handler
	 */
	public MyHandler mHandler;
	/**HTTP*/
	private MedHttp mHttp;	
	//日期  
	private int mYear;  
	private int mMonth;  
	private int mDay;  	
	//下载图片
	private DownlodPicTask downlodPicTask;
	private ImageDownload imgdown;
	//抬头处理控件
	private TextView toptxt;
	private ProgressBar top_progressBar;
	
	private AddMedTask addMedTask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		this.setContentView(R.layout.med_add);	
		
		// Order matters: initMenu sets toptxt and cpPreferences, which initView reads, and
		// initView creates mHandler, which initGalleryPhoto passes to GetGalleryPhoto.
		initMenu();
		initView();
		initGalleryPhoto();		
	}	
	//上面菜单部分功能处理
	private void initMenu(){
		top_progressBar = (ProgressBar) this.findViewById(R.id.top_progressBar);
		cpPreferences = this.getSharedPreferences("telrerex", MODE_PRIVATE);		
		ImageView topleftimg=(ImageView)this.findViewById(R.id.topleftimg);   //获取左返图片
		topleftimg.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {				
				MedAddActivity.this.finish();
			}
		});	
		
		toptxt=(TextView)this.findViewById(R.id.toptxt);
		// The tag is the add/edit mode flag that AddMedTask reads; initView switches it to
		// "modMed" in edit mode.
		toptxt.setTag("addMed");
		toptxt.setText("添加药品");
		
		ImageView toprightimg=(ImageView)this.findViewById(R.id.toprightimg);   //获取右返图片
		toprightimg.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {	
				
				addMed();
			}
		});
	}
	
	private void addMed(){
		// The trimmed form values overwrite med before checking, so input of only spaces, such as
		// "   ", becomes "" and fails the check below.
		med.setName(add_nameEditText.getText().toString().trim());
		med.setDose(add_jiliangEditText.getText().toString().trim());
		med.setValidate(add_guoqiText.getText().toString().trim());
		//1、如果为空给出提示 
		if("".equals(med.getName())||"".equals(med.getDose())||"".equals(med.getValidate())){
			initDialog();
			return ;
		}		
		//2、处理提交
		addMedTask=new AddMedTask();
		addMedTask.execute(med);	
	}
	
	private void initDialog(){
      	  new AlertDialog.Builder(this)
      	  .setTitle("提示")
        .setMessage("请填写完整的药品信息")
        .setNegativeButton("确定",null)
        .show();
      }
	private void initView(){
		RelativeLayout add_medLayout =(RelativeLayout)this.findViewById(R.id.add_medLayout);
		add_medLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(MedAddActivity.this,MedListActivity.class);
				startActivityForResult(intent,SupperHttp.requestCode_AddMed);	
			}
			
		});
		
		
		add_guoqiText=(TextView)this.findViewById(R.id.add_guoqiText);
		add_nameEditText=(EditText)this.findViewById(R.id.add_nameEditText);
		add_jiliangEditText=(EditText)this.findViewById(R.id.add_jiliangEditText);
		med=new Med();
		// Edit mode: the intent's fields fill med and the form, and the header text and tag
		// change.
		if(getIntent().hasExtra("medId")){
			med.setMedId(getIntent().getIntExtra("medId", 0));
			med.setDose(getIntent().getStringExtra("dose"));
			med.setName(getIntent().getStringExtra("name"));
			med.setPic(getIntent().getStringExtra("pic"));			
			med.setUserName(getIntent().getStringExtra("userName"));
			med.setValidate(getIntent().getStringExtra("validate"));	
			toptxt.setTag("modMed");
			toptxt.setText("编辑药品");	
			
			add_guoqiText.setText(med.getValidate());
			add_nameEditText.setText( med.getName());
			add_jiliangEditText.setText(med.getDose());
			//如果药品图片存在，下载
			if(med.getPic()!=null&&!"".equals(med.getPic())){
				//下载药品图片
				downlodPicTask =new DownlodPicTask();
				// This runs before mHandler is created further down, but onPostExecute is posted
				// to the main thread and runs only after onCreate returns, so mHandler exists by
				// then.
				downlodPicTask.execute(med);
			}
		}
		
		
		mHandler = new MyHandler();
		mHttp = new MedHttp();	
		// Runs in both modes, so the stored "landed_phone" replaces any userName taken from the
		// intent; the default is "" when nothing is stored.
		med.setUserName(cpPreferences.getString("landed_phone", ""));;
		
		 // 获取当前的年月日  
		setDateTime();
		RelativeLayout guoqiLayout=(RelativeLayout)this.findViewById(R.id.guoqiLayout);
		guoqiLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {				
				// Calling onCreateDialog directly builds a new DatePickerDialog on each tap,
				// seeded from the current mYear, mMonth and mDay; onPrepareDialog runs only
				// through showDialog, so it does not apply here.
				onCreateDialog(0).show();	
			}
		});
	}
	
	private void initGalleryPhoto(){
		options = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, halving the memory of the
		// decoded preview.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inInputShareable = true;
		getGalleryPhoto=new GetGalleryPhoto(this,mHandler,Customer.avatarWidth,Customer.avatarHeight);
		add_medImg=(ImageView)this.findViewById(R.id.add_medImg);
		add_medImg.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				getGalleryPhoto.toCropPhoto(MedAddActivity.this);
			}
		});
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
    	// Every result is passed on, including the one from the MedListActivity request started in
    	// initView.
    	getGalleryPhoto.onActivityResult(requestCode, resultCode, data);  
    	
	}
	
	/**
	 * A single ProgressDialog is reused across calls; type 0 shows the generic wait message and
	 * any other type shows the alternate text.
	 */
	private void createDialog(int type) {
		if (mDialog == null) {
			mDialog = new ProgressDialog(this);
		}
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		if(type==0)
		mDialog.setMessage("马上就好了~");
		else{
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
	
	private void setDateTime() {  
        final Calendar c = Calendar.getInstance();  
        mYear = c.get(Calendar.YEAR);  
        mMonth = c.get(Calendar.MONTH);  
        mDay = c.get(Calendar.DAY_OF_MONTH);  
    }  
	
	private void updateDateDisplay() {  
		
		// Month is shifted to one-based and both parts are zero-padded, e.g. mMonth 2 and mDay 5
		// give "-03-05", while mMonth 10 and mDay 12 give "-11-12".
		add_guoqiText.setText(new StringBuilder().append(mYear).append("-")  
                .append((mMonth + 1) < 10 ? ("0" + (mMonth + 1)) :(mMonth + 1))  
                .append("-").append((mDay < 10) ? "0" + mDay : mDay));  
    } 
	
	private final DatePickerDialog.OnDateSetListener mDateSetListener =  
	        new DatePickerDialog.OnDateSetListener() { 
	
	            @Override  
	            public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {  
	                mYear = year;  
	                mMonth = monthOfYear;  
	                mDay = dayOfMonth;  
	                updateDateDisplay();  
	            }  
	        };  
	        
	    @Override  
	    protected Dialog onCreateDialog(int id) {  
	            return new DatePickerDialog(this,mDateSetListener, mYear, mMonth, mDay);  
	    }  
	  
	    @Override  
	    protected void onPrepareDialog(int id, Dialog dialog) {  
	        	((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);  
	    }  
	/**
	 * Result travels through the cm field rather than the return value, which is always null. With
	 * no local picture, or a local path whose file is missing, it saves directly. If the file
	 * exists, it uploads first and saves only when the upload status is 0, storing the returned
	 * URL as pic; otherwise cm keeps the upload result. If the tag is neither "addMed" nor
	 * "modMed", cm stays null.
	 */
	protected class AddMedTask extends AsyncTask<Object,Void,String>{
		private CodeMsg cm;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			top_progressBar.setVisibility(View.VISIBLE);
			createDialog(0);
		}

		@Override
		protected String doInBackground(Object... obj) {
		   Med medItem=(Med)obj[0];				
			
		   if(medItem.getPicLocal()==null||"".equals(medItem.getPicLocal()))
		   {
			   // The header tag is read here on the background thread to choose between creating
			   // and modifying.
			   if("addMed".equals(toptxt.getTag().toString())){
	    			cm=mHttp.addMed(medItem,cpPreferences.getString("landed_phone", ""));		
	    			}
	    			else if("modMed".equals(toptxt.getTag().toString())){
	    				cm=mHttp.modMed(medItem,cpPreferences.getString("landed_phone", ""));
	    			}
			
			return null;  
		   }
		   Loggers.i("addMedTask------="+toptxt.getTag().toString(), medItem.getPicLocal());
		    File file = new File(medItem.getPicLocal());
		    if(file.exists()){
		    	cm=mHttp.uploadPhoto(mHttp, file);
		    	if(cm.getStatus()==0){
		    	   medItem.setPic(cm.getUrl());
		    	  
		    		if("addMed".equals(toptxt.getTag().toString())){
		    			cm=mHttp.addMed(medItem,cpPreferences.getString("landed_phone", ""));
		    			}
		    			else if("modMed".equals(toptxt.getTag().toString())){
		    				cm=mHttp.modMed(medItem,cpPreferences.getString("landed_phone", ""));
		    			}							    	
		    	}		    
		    }else{		    			    		
		    			if("addMed".equals(toptxt.getTag().toString())){
		    				cm=mHttp.addMed(medItem,cpPreferences.getString("landed_phone", ""));
		    			}
		    			else if("modMed".equals(toptxt.getTag().toString())){
		    				cm=mHttp.modMed(medItem,cpPreferences.getString("landed_phone", ""));
		    				
		    			}
		    	
		    }							   
			return null;  
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// A null cm makes MyHandler show the network-failure toast.
			mHandler.sendMessage(mHandler.obtainMessage(notifyAdapter, cm));		
			
		}		
	}	
	
	/**
	 * Loads med's remote picture into med's bitmap off the main thread, skipping the download when
	 * pic is null or empty; the shared imgdown is created on first use.
	 */
	protected class DownlodPicTask extends AsyncTask<Object,Void,String>{
		Bitmap bitmap;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... obj) {
			if(obj!=null){
					Med med=(Med)obj[0];
					if(med.getPic()!=null&&!"".equals(med.getPic())){
						if(imgdown==null){
							imgdown=new ImageDownload();
						}
						bitmap = imgdown.getBitMapFromUrl(med.getPic(), "");
						med.setBm(bitmap);	
					}					    
			}
			
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Sent whether or not a bitmap was obtained; the handler falls back to the default
			// drawable when it is null.
			mHandler.sendEmptyMessage(notifyMedImage);
		}
		
	}
	/**
	 * Created on the main thread in initView, so the no-argument Handler binds to the main looper
	 * and its updates to views run on the UI thread.
	 */
	public class MyHandler extends Handler {

		public MyHandler() {
		}
		@Override
		public void handleMessage(Message msg) {
			// 1030：图库/裁剪图片已选好
			if (msg.what == GetGalleryPhoto.hanlder_msg_CropPhoto_done) {
				Loggers.i("--------------", GetGalleryPhoto.fileName);
				// Setting picLocal is what makes AddMedTask upload this file before saving.
				med.setPicLocal(getGalleryPhoto.getFilePath(GetGalleryPhoto.fileName));
				// decodeFile returns null when the file cannot be decoded, which leads to the
				// default image below.
				med.setBm(BitmapFactory.decodeFile(med.getPicLocal(),options));	
				if(med.getBm()!=null){
					add_medImg.setImageBitmap(med.getBm());
				}
				else{
					add_medImg.setImageResource(R.drawable.tjyw_2x);
				}										
			}			 
			else if(msg.what==notifyAdapter){
				cancelDialog();
				top_progressBar.setVisibility(View.GONE);
				// 失败
				if (msg.obj == null) {
					Toast.makeText(MedAddActivity.this, "失败了，请检查下网络是否连接!", Toast.LENGTH_SHORT).show();			
				}else{
					CodeMsg cm=(CodeMsg)msg.obj;
					if(cm.getStatus()==0){
						Toast.makeText(MedAddActivity.this, "成功了~", Toast.LENGTH_SHORT).show();
					}
					else{
						// A nonzero status reports the server's result message from the CodeMsg.
						Toast.makeText(MedAddActivity.this, "失败了，"+cm.getRcm().getResultMsg(), Toast.LENGTH_SHORT).show();
					}
					
				}
				// Set after every outcome, success or failure, so the list reloads; the screen
				// then closes in all cases.
				MedListActivity.isReLoad=1;
				MedAddActivity.this.finish();
			
			}
			else if(msg.what==notifyMedImage){
				if(med.getBm()!=null){
					add_medImg.setImageBitmap(med.getBm());
				}
				else{
					add_medImg.setImageResource(R.drawable.tjyw_2x);
				}		
			}
			
		}
	}
	
}
