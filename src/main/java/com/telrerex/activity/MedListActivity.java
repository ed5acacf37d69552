/*
 * Shows the user's medicine list fetched from the server, in one of three modes chosen from Intent
 * extras: picking one medicine for a dosing reminder, ticking several to add to a case, or
 * browsing, where a tap opens the edit screen and a long press offers delete. GetListTask loads
 * the list off the UI thread and then starts DownlodPicTask, which fetches each picture and asks
 * for a redraw after each image. DeleteMedTask removes a medicine on the server. All list redraws
 * and result toasts go through MyHandler on the UI thread, and static fields carry choices to the
 * case and reminder screens.
 */
package com.telrerex.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telrerex.R;
import com.telrerex.adapter.MedListAdapter;
import com.telrerex.bean.CodeMsg;
import com.telrerex.bean.Med;
import com.telrerex.http.ImageDownload;
import com.telrerex.http.MedHttp;

import java.util.ArrayList;

public class MedListActivity extends BaseActivity {
	private ProgressBar top_progressBar;
	private ListView mListView;
	/**
	 * mList is what the adapter shows. mList_copy is filled by the background fetch and copied
	 * into a new mList when the fetch finishes, so the adapter's list itself is never written from
	 * a worker thread.
	 */
	private ArrayList<Med> mList,mList_copy;
	private  MedListAdapter mAdapter;
	
	private  MedHttp mHttp;
	
	private  GetListTask getListTask;
	/**
	 * Both flags are read from the Intent extras in initView, and each defaults to false when the
	 * extra is absent.
	 */
	public  static boolean caseAdd = false;// 从病例过来
	public  static boolean takeMedAdd = false;// 从用药过来
	/**
	 * Checked in onStart. GetListTask and DeleteMedTask both set it back to 0 when they finish.
	 */
	public  static int isReLoad =  0;// 药物添加、修改、删除后做的标示。0不重新加载列表,1重新加载列表
	
	private ImageDownload imgdown;
	private DownlodPicTask downlodPicTask;
	
	private ProgressDialog mDialog;

	public  MyHandler mHandler;
	/**
	 * The codes 21, 31 and 32 are distinct, so MyHandler can tell redraw requests apart from
	 * delete outcomes.
	 */
	public final int notifyAdapter = 21;
	
	
	public  DeleteMedTask deleteMedTask;
	public final int deleteSuccess = 31;
	public final int deleteFail = 32;

	private SharedPreferences cpPreferences;
	
	/**
	 * Starts at -1 and is set when a row is tapped in take-medicine mode. The top-right handler
	 * passes the medicine with this id to FuyaoTixingAddActivity.
	 */
	public  static int selelctId = -1;//全部药物中被点击的药物id
	/**
	 * Set to the id of the long-pressed row just before a redraw is requested.
	 */
	public  static int longClickId = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.medlist);
		
		initMenu();
		initView();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// onStart also runs right after onCreate. So when the flag is 1, the fetch started in
		// initView is cancelled and replaced by a fresh one. Because of cancel(true), the old task
		// runs onCancelled instead of onPostExecute.
		if(MedListActivity.isReLoad == 1){
			// 重新加载
			if(getListTask != null){
				getListTask.cancel(true);
				getListTask = null;
			}
			getListTask = new GetListTask();
			getListTask.execute();
		}
	}

	private void initMenu() {
		ImageView topleftimg = (ImageView) findViewById(R.id.topleftimg);
		topleftimg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MedListActivity.this.finish();
			}
		});
		ImageView toprightimg = (ImageView) findViewById(R.id.toprightimg);
		toprightimg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In case mode the button confirms the selection: ticked medicines are appended to
				// CaseAddActivity.mList, skipping any whose id is already there, and then the
				// screen closes. Outside case mode the button opens MedAddActivity with no extras.
				if(caseAdd){
					createDialog(0);
					for (int i = 0; i < mList.size(); i++) {
						Med md = mList.get(i);
						// This branch fires only when both flags are set. The medicine whose id
						// matches selelctId goes to the reminder screen, and because of the
						// else-if it is then not added to the case list even if ticked.
						if(takeMedAdd && md.getMedId() == selelctId){
							FuyaoTixingAddActivity.med = md;
						}else if(md.isSelect()){
							if(CaseAddActivity.mList.size() > 0){
								// 已在病例中的药物不重复添加
								boolean exists = false;
								for(int j = 0;j < CaseAddActivity.mList.size();j++){
									if(md.getMedId() == CaseAddActivity.mList.get(j).getMedId()){
										exists = true;
										break;
									}
								}
								if(!exists){
									CaseAddActivity.mList.add(md);
								}
							}else{
								CaseAddActivity.mList.add(md);
							}
						}
					}
					cancelDialog();
					finish();
				}else{
					Intent intent = new Intent(MedListActivity.this,
							MedAddActivity.class);
					startActivity(intent);
				}
				
			}
		});
	}

	/**
	 * One ProgressDialog is reused across calls. Type 0 picks the wait message, and any other
	 * value picks the welcome text.
	 */
	private void createDialog(int type) {
		if (mDialog == null) {
			mDialog = new ProgressDialog(MedListActivity.this);
		}
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		if(type == 0){
			mDialog.setMessage("马上就好了~");
		}else{
			mDialog.setMessage("欢迎加入亲信家庭");
		}
		mDialog.setIndeterminate(false);
		mDialog.show();
	}

	/**
	 * Does nothing if no dialog was ever created.
	 */
	private void cancelDialog() {
		if (mDialog != null) {
			mDialog.cancel();
			mDialog.dismiss();
		}
	}

	private void initView() {
		top_progressBar = (ProgressBar) findViewById(R.id.top_progressBar);

		// The stored "landed_phone" value, which defaults to an empty string, is sent with both
		// the list fetch and the delete call.
		cpPreferences = getSharedPreferences("telrerex", Context.MODE_PRIVATE);
		
		caseAdd = getIntent().getBooleanExtra("caseAdd", false);
		takeMedAdd = getIntent().getBooleanExtra("takeMedAdd", false);
		
		mHttp = new MedHttp();
		// The adapter is built on this empty list, so the screen shows an empty list until the
		// fetch returns.
		mList = new ArrayList<Med>();
		mListView = (ListView) findViewById(R.id.medListView);

		mAdapter = new MedListAdapter(this, mList);
		mListView.setAdapter(mAdapter);

		// The handler is created on the UI thread, so it runs its messages there. This is what
		// lets the background picture task request adapter redraws.
		mHandler = new MyHandler();
		
		// 获得药物列表，并开启任务去下载图片
		getListTask = new GetListTask();
		getListTask.execute();

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Med med = mList.get(arg2);
				// takeMedAdd takes precedence over caseAdd. In take-medicine mode a tap only
				// records the single chosen id and redraws, while in case mode a tap flips the
				// row's selection.
				if(takeMedAdd){
					// 选择一个药
					selelctId = med.getMedId();
					mHandler.sendEmptyMessage(notifyAdapter);
				}else if(caseAdd){
					if(med.isSelect()){
						med.setSelect(false);
					}else{
						med.setSelect(true);
					}
					mHandler.sendEmptyMessage(notifyAdapter);
				}else{
					// In browse mode the medicine's fields are passed as extras, so MedAddActivity
					// opens with this medicine's data.
					Intent intent = new Intent(MedListActivity.this,
							MedAddActivity.class);
					intent.putExtra("medId", med.getMedId());
					intent.putExtra("dose", med.getDose());
					intent.putExtra("name", med.getName());
					intent.putExtra("pic", med.getPic());
					intent.putExtra("userName", med.getUserName());
					intent.putExtra("validate", med.getValidate());
					startActivity(intent);
				}
			}
		});
		// Deletion by long press is offered only outside case mode.
		if (!caseAdd) {
			mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0,
						View arg1, int arg2, long arg3) {
					final Med med = mList.get(arg2);
					longClickId = med.getMedId();
					mHandler.sendEmptyMessage(notifyAdapter);
					// The delete listener is attached to the pressed row's own view. Returning
					// true consumes the long press, so no item click follows it.
					TextView deleteBtn = (TextView) arg1.findViewById(R.id.deleteBtn);
					deleteBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							initDelete(med);
						}
					});
					return true;
				}
			});
		}
	}
	
	private void initDelete(final Med md) {
		 new AlertDialog.Builder(MedListActivity.this)
		 .setTitle("删除")
		 .setMessage("确定要删除吗？")
		 .setPositiveButton("确定", new DialogInterface.OnClickListener() {
		  @Override
		  public void onClick(DialogInterface dialog, int which) {
			  // The row is removed and redrawn before the server replies. Any earlier delete still
			  // running is cancelled, and the medicine object goes to the new task as its only
			  // parameter.
			  mList.remove(md);
			  mAdapter.notifyDataChanged(mList);
			  
			  if(deleteMedTask != null){
				  deleteMedTask.cancel(true);
				  deleteMedTask = null;
			  }
			  deleteMedTask = new DeleteMedTask();
			  deleteMedTask.execute(md);
		  }
		 })
		 .setNegativeButton("取消", null)
		 .show();
	}
	
   /**
    * 从服务器获取药物列表
    */
	protected class GetListTask extends AsyncTask<Object, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A fresh buffer is made on the UI thread before each fetch, and doInBackground then
			// fills it through mHttp.getMed.
			mList_copy = new ArrayList<Med>();
			//top显示进度条
			top_progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Object... params) {
			// The return value of getMed is not used; results arrive only through the list passed
			// in.
			mHttp.getMed(mList_copy,cpPreferences.getString("landed_phone", ""));
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The list object is swapped here and handed to the adapter at once, as the clear
			// empties the list the adapter held. Any reference to the old mList held elsewhere is
			// emptied by this clear.
			if (mList != null) {
				mList.clear();
				mList = null;
			}
			mList = new ArrayList<Med>();
			mList.addAll(mList_copy);
			mAdapter.notifyDataChanged(mList);
			// 刷新列表
			mHandler.sendEmptyMessage(notifyAdapter);
			// 开启下载图片的任务
			MedListActivity.isReLoad = 0;
			if(downlodPicTask != null){
				downlodPicTask.cancel(true);
				downlodPicTask = null;
			}
			// The picture task is constructed only after mList has been replaced, so its copy is
			// taken from the new list. The copy holds the same Med objects, so setBm on them shows
			// up in the adapter's rows.
			downlodPicTask = new DownlodPicTask();
			downlodPicTask.execute();
		}
	}
	/**
	 * 下载图片
	 *
	 */
	protected class DownlodPicTask extends AsyncTask<Object, Void, String> {
		Bitmap bitmap;
		/** Copied on the UI thread when the task is made, so a reload or delete cannot change it mid-loop. */
		private final ArrayList<Med> list = new ArrayList<Med>(mList);
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Object... obj) {
			// This runs off the UI thread over its own copy of mList, and a cancel ends the loop.
			// Each finished bitmap triggers a separate redraw message, so icons appear one at a
			// time.
			if (list.size() > 0) {
				for (int i = 0; i < list.size() && !isCancelled(); i++) {
					Med md = list.get(i);
					// Medicines with no picture are skipped and trigger no redraw. The downloader
					// is created once and reused by later tasks.
					if (md.getPic() != null && !"".equals(md.getPic())) {
						if(imgdown == null){
							imgdown = new ImageDownload();
						}
						bitmap = imgdown.getBitMapFromUrl(md.getPic(), "");
						md.setBm(bitmap);
						mHandler.sendEmptyMessage(notifyAdapter);
					}
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}
	/**
	 * 删除药物
	 */
	protected class DeleteMedTask extends AsyncTask<Object, Void, String> {
		CodeMsg cm;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// top显示进度条
			top_progressBar.setVisibility(View.VISIBLE);
		}
		@Override
		protected String doInBackground(Object... obj) {
			// obj is the varargs array from execute(md), so obj[0] is the medicine. cm stays null
			// if this branch is skipped or if deleteMed returns null.
			if(obj != null){
				cm = mHttp.deleteMed((Med)obj[0],cpPreferences.getString("landed_phone", ""));
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			isReLoad = 0;
			// There are three outcomes. With no CodeMsg the user gets the network toast, status 0
			// gives success, and any other status gives a failure toast with the server's message,
			// carried in msg.obj.
			if(cm == null){
				mHandler.sendEmptyMessage(deleteFail);
			}else if(cm.getStatus() == 0){
				mHandler.sendEmptyMessage(deleteSuccess);
			}else{
				mHandler.sendMessage(mHandler.obtainMessage(deleteFail, cm));
			}
		}
	}
	
	public class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// 刷新列表
			if (msg.what == notifyAdapter) {
				top_progressBar.setVisibility(View.GONE);
				if (mAdapter != null && mList != null) {
					// Redraws with whatever mList is current, so a redraw queued before a reload
					// shows the new list.
					mAdapter.notifyDataChanged(mList);
				}
			}
			if(msg.what == deleteSuccess){
				top_progressBar.setVisibility(View.GONE);
				Toast.makeText(MedListActivity.this, "成功了~", Toast.LENGTH_SHORT).show();
			}
			if(msg.what == deleteFail){
				top_progressBar.setVisibility(View.GONE);
				if(msg.obj == null){
					Toast.makeText(MedListActivity.this, "失败了，请检查下网络是否连接!", Toast.LENGTH_SHORT).show();
				}else{
					CodeMsg cm = (CodeMsg)msg.obj;
					Toast.makeText(MedListActivity.this, "失败了，"+cm.getRcm().getResultMsg(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
