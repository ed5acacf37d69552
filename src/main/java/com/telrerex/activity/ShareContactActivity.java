/*
 * Lets the user choose which contacts a record is shared with. onCreate builds a filtered,
 * sort-key-ordered copy of the shared contact list, with a parallel mChecked array and a letter
 * index for the side bar. It then asks the server which users already share the record, ticks the
 * rows that match and fills sharedUses. Tapping a row adds that number to sharedUses or removes
 * it, and sends the whole set to the server. A background task downloads avatar bitmaps into
 * bmList and stores each bitmap's index in its contact's iconBm entry. After each bitmap it posts
 * notifyContactAdapter to the static mHandler so the list redraws.
 */
package com.telrerex.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telrerex.R;
import com.telrerex.bean.Customer;
import com.telrerex.bean.common.ShareUser;
import com.telrerex.bean.common.UserName;
import com.telrerex.bean.request.health.RecordShareModifyRequest;
import com.telrerex.bean.request.health.RecordShareQueryRequest;
import com.telrerex.bean.response.NoBodyResponse;
import com.telrerex.bean.response.ResponseHeader;
import com.telrerex.bean.response.health.RecordShareQueryResponse;
import com.telrerex.http.ImageDownload;
import com.telrerex.http.RecordHttp;
import com.telrerex.http.SupperHttp;
import com.telrerex.util.Loggers;
import com.telrerex.view.MyLetterListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class ShareContactActivity extends BaseActivity
{

	/**
	 * The what code MyHandler reacts to; DownlodPicTask sends it once per downloaded avatar.
	 */
	public static final int notifyContactAdapter = 22;
	private static final String NUMBER = "number";

	private static final String NAME = "name";
	private static final String SORT_KEY = "sort_key";
	/**
	 * IconUrl holds the avatar address; iconBm is written by DownlodPicTask and holds the index of
	 * that contact's bitmap in bmList.
	 */
	private static final String IconUrl = "IconUrl";
	private static final String iconBm = "iconBm";
	private ListView listview;
	public List<ContentValues> list;
	private BaseAdapter adapter;
	private MyLetterListView letterListView;
	private HashMap<String, Integer> alphaIndexer;// 存放存在的汉语拼音首字母和与之对应的列表位置
	private String[] sections;// 存放存在的汉语拼音首字母
	/**
	 * The phone numbers the record is currently shared with. The query result seeds it, each row
	 * tap toggles one entry, and every modify request sends the whole list.
	 */
	private final List<ShareUser> sharedUses = new ArrayList<ShareUser>();
	
	// 请求数据
	private String recordId;
	private String userName;
	/**
	 * Static and created in initContact, so the download thread can reach the current instance's
	 * handler.
	 */
	public static MyHandler mHandler;

	private DownlodPicTask downlodPicTask;
	/**
	 * Replaced by a new empty list in DownlodPicTask.onPreExecute; iconBm values index into
	 * whichever list is current.
	 */
	private ArrayList<Bitmap> bmList = new ArrayList<Bitmap>();
	private ImageDownload imgdown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.share_contact);
		initMenu();
		initContact();
		
		// 请求网络，查询分享好友
		RecordShareQueryRequest reqParam = new RecordShareQueryRequest();
		// recordId comes from the intent extra, and userName from preferences, defaulting to ""
		// when absent.
		recordId = getIntent().getStringExtra("recordId");
		SharedPreferences sp_userInfo = getSharedPreferences("telrerex", Context.MODE_PRIVATE);
		userName = sp_userInfo.getString("landed_phone", "");
		reqParam.setRecordId(recordId);
		reqParam.setUserName(userName);
		// initContact has already run synchronously above, so when there are contacts, mChecked
		// and adapter exist before this task's onPostExecute uses them.
		new QueryShareFriendTask().execute(reqParam);
	}
	
	private void initMenu() {
		ImageView topleftimg = (ImageView) this.findViewById(R.id.topleftimg);
		topleftimg.setImageResource(R.drawable.back_pres);
		topleftimg.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	finish();
		    }
		});
		TextView toptxt = (TextView) this.findViewById(R.id.toptxt);
		toptxt.setText("分享好友");
	}

	// 初始化联系人列表
	public void initContact() {

		windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);// 获取窗口管理器

		listview = (ListView) this.findViewById(R.id.list_view);
		// 为了修改 contact 放到本地
		List<ContentValues> tempList = TelrerexActivity.contactList;
		list = new ArrayList<ContentValues>();
		for (ContentValues value : tempList) {
			// Leaves out entries whose sort key is "-1" or "-2" and the two fixed numbers. Every
			// other entry from TelrerexActivity.contactList is shared by reference, so changes to it
			// (such as iconBm) also show up in the source entries.
			if (!"-1".equals(value.get(SORT_KEY))&&!"-2".equals(value.get(SORT_KEY))&&!"100000".equals(value.get(NUMBER))&&!"13800000001".equals(value.get(NUMBER))) {
				list.add(value);
			}
		}     
		// Orders by the sort key's string form, with null keys first. Example: keys "b", null, "a"
		// sort as null, "a", "b". The comparison is case-sensitive, so "Zhang" comes before "li".
		Collections.sort(list, new Comparator<ContentValues>() {

			@Override
			public int compare(ContentValues lhs, ContentValues rhs) {
				Object content1 = lhs.get(SORT_KEY);
				Object content2 = rhs.get(SORT_KEY);
				if (null != content1 && null != content2) {
					return content1.toString().compareTo(content2.toString());
				}
				return content1 == content2 ? 0 : (content1 == null ? -1 : 1);
			}
		});
		
		// mChecked has one slot per row of list, so a row position indexes both. Neither it nor
		// the adapter is created when the filtered list is empty.
		if (list != null && list.size() > 0) {
			mChecked = new boolean[list.size()];
			adapter = new ListAdapter(this, list);           // 有数据之后在加载。否则会出现listadapter 未添加的而出现异常
			listview.setAdapter(adapter);
		}
        letterListView = (MyLetterListView) findViewById(R.id.my_list_view);
		letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
		initOverlay();

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ContentValues cv= list.get(position);
				String phone = cv.getAsString("number");
				ShareUser dbUser = null;
				for (ShareUser user : sharedUses) {
					// Matches by phone number string only; the first match found is the one
					// removed.
					if (user.getShareUser().equals(phone)) {
						dbUser = user;
						break;
					}
				}
				if (dbUser == null) {
					dbUser = new ShareUser();
					dbUser.setShareUser(phone);
					sharedUses.add(dbUser);
				} else {
					sharedUses.remove(dbUser);
				}
				RecordShareModifyRequest reqParam = new RecordShareModifyRequest();
				reqParam.setRecordId(recordId);
				reqParam.setUserName(userName);
				ShareUser shareUser = new ShareUser();
				shareUser.setShareUser(cv.getAsString("number"));
				reqParam.setShareUsers(sharedUses);
				new ModifyShareFriedTask().execute(reqParam);
				// The checkbox flips at once; ModifyShareFriedTask's result only shows a toast and
				// does not change mChecked or sharedUses.
				mChecked[position] = !mChecked[position];
				adapter.notifyDataSetChanged();
			}
		});
		// Created before downloadPic starts the task, which posts to it; because it is built on
		// the main thread here, handleMessage runs on that thread.
		mHandler = new MyHandler();
		downloadPic();
	}

	private WindowManager windowManager; // 设置浮动窗口
	private TextView overlay;

	private void initOverlay() {
		// The overlay is attached straight to the window manager, outside the layout, so onDestroy
		// must remove it.
		overlay = (TextView) LayoutInflater.from(this).inflate(
		R.layout.overlay, null);
		// 120x120 floating letter box at offset (100, 0). It takes no focus or touches, so the
		// list underneath keeps working.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
		120, 120,  
		100, 0,  
		WindowManager.LayoutParams.TYPE_APPLICATION,  
		WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE  
		|WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,  
		PixelFormat.TRANSLUCENT);  
		windowManager.addView(overlay, lp);
	}

	private class LetterListViewListener implements
			MyLetterListView.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s,float y, float x) {
			// Letters with no contacts have no alphaIndexer entry, and with no contacts at all
			// there is no adapter and no alphaIndexer, so touching them does nothing.
			if (alphaIndexer != null && alphaIndexer.get(s) != null) {
				// alphaIndexer only maps letters to positions where sections was filled, so
				// sections[position] is never null here.
				int position = alphaIndexer.get(s);
				listview.setSelection(position);
				overlay.setText(sections[position]);
				overlay.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onTouchingLetterEnd() {
			// Hides the letter box once the finger leaves the side bar.
			overlay.setVisibility(View.GONE);
		}

	}

		/**
		 * Its constructor also fills the activity's alphaIndexer and sections, so the side bar
		 * works only after an adapter is built.
		 */
		private class ListAdapter extends BaseAdapter {
			private LayoutInflater inflater;
			private List<ContentValues> list;

			public ListAdapter(Context context, List<ContentValues> list) {
				inflater = LayoutInflater.from(context);
				this.list = list;
				alphaIndexer = new HashMap<String, Integer>();
				sections = new String[list.size()];

				// Records where each run of equal first letters starts. Example: sorted keys "9x",
				// "an", "ba", "bo" give letters #, A, B, B, so alphaIndexer is {#:0, A:1, B:2} and
				// sections is [#, A, B, null].
				for (int index = 0; index < list.size(); index++) {
					// 当前汉语拼音首字母
					String currentStr = getAlpha(list.get(index).getAsString(SORT_KEY));
					// 上一个汉语拼音首字母，如果不存在为“ ”
					String previewStr = (index - 1) >= 0 ? getAlpha(list.get(
							index - 1).getAsString(SORT_KEY)) : " ";
					if (!previewStr.equals(currentStr)) {
						String name =getAlpha(list.get(index).getAsString(SORT_KEY));
						alphaIndexer.put(name, index);
						sections[index] = name;
					}
				}
			}

			@Override
			public int getCount() {
				return list.size();
			}

			@Override
			public Object getItem(int position) {
				return list.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder = null;
				// Rows are recycled; a recycled row's holder is read back from its tag, so every
				// field below must be set again for the new position.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.list_item_check,
							null);
					holder = new ViewHolder();
					holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
					holder.name = (TextView) convertView.findViewById(R.id.name);
					holder.number = (TextView) convertView.findViewById(R.id.number);
					holder.contactImg = (ImageView) convertView.findViewById(R.id.imageView);
					holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBoxShare);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				ContentValues cv = list.get(position);
				holder.name.setText(cv.getAsString(NAME));
				holder.number.setText(cv.getAsString(NUMBER));
				// 当前汉语拼音首字母
				String currentStr = getAlpha(list.get(position).getAsString(SORT_KEY));
				// 上一个汉语拼音首字母，如果不存在为“ ”
				String previewStr = (position - 1) >= 0 ? getAlpha(list.get(position - 1).getAsString(SORT_KEY)) : " ";
				holder.checkBox.setTag(position);
				holder.checkBox.setChecked(mChecked[position]);
				// Same rule as the constructor: the letter header shows only on the first row of
				// each run of equal letters.
				if (!previewStr.equals(currentStr)) {
					holder.alpha.setVisibility(View.VISIBLE);
					holder.alpha.setText(currentStr);
				} else {
					holder.alpha.setVisibility(View.GONE);
				}
				String fileNameString = "";
				Bitmap headBitmap = null;
				// The avatar comes from the first source that exists. First is a local file under
				// Customer.LOCAL_sound_PATH, named by the URL's last segment, so "x/y/a.png" looks
				// for "a.png". Next is the downloaded bitmap at iconBm. Last is the default
				// drawable.
				if (cv.getAsString(IconUrl) != null) {
					fileNameString = convertUrlToFileName(cv.getAsString(IconUrl));
					File file = new File(Customer.LOCAL_sound_PATH+ "/" + fileNameString);
					if (file.exists()) {
						headBitmap = BitmapFactory.decodeFile(Customer.LOCAL_sound_PATH+ "/" + fileNameString);
					}
				}
				if (headBitmap != null) {
						holder.contactImg.setImageBitmap(headBitmap);
				} else {
					// The index is checked against bmList's size, and the element against null,
					// because failed downloads store null and bmList can be replaced by a shorter
					// list.
					if (cv.getAsString(IconUrl) != null && bmList != null && cv.getAsInteger(iconBm) != null && cv.getAsInteger(iconBm) < bmList.size()
							&& bmList.get(cv.getAsInteger(iconBm)) != null) {
						holder.contactImg.setImageBitmap(bmList.get(cv.getAsInteger(iconBm)));
					} else {
						holder.contactImg.setImageResource(R.drawable.head60_2x);
					}
				}
				return convertView;
			}

			private class ViewHolder {
				TextView alpha;
				TextView name;
				TextView number;
				ImageView contactImg;
				CheckBox checkBox;
			}
		}

	
	// 获得汉语拼音首字母
	private String getAlpha(String str) {
		// Returns the first non-blank character in upper case when it is an ASCII letter, and "#"
		// otherwise. Examples: " li" gives "L", "9x" gives "#", and null or "  " gives "#".
		if (str == null) {
			return "#";
		}

		if (str.trim().length() == 0) {
			return "#";
		}

		char c = str.trim().substring(0, 1).charAt(0);
		// 正则表达式，判断首字母是否为英文字母
		Pattern pattern = Pattern.compile("^[A-Za-z]+$");
		if (pattern.matcher(c + "").matches()) {
			return (c + "").toUpperCase();
		} else {
			return "#";
		}
	}
	@Override
	protected void onDestroy() {
		if (windowManager != null) {
			// Undoes initOverlay's addView; windowManager is set at the start of initContact.
			windowManager.removeView(overlay);
		}
		super.onDestroy();
	}
	
	/**
     * 取得图片名字。
     * @param url
     * @return
     */
    public String convertUrlToFileName(String url){
    	String name = null;
    	if(url==null){
    		return name;
    	}
    	// String.split drops trailing empty pieces. So "a/b/" gives "b", a string with no slash
    	// comes back whole, and "" gives "".
    	String[] strs = url.split("/");
    	name = strs[strs.length-1];
    	
    	return name;
	}
    /**
     * 各列表项的选中状态
     */
    protected boolean[] mChecked ;

    /**
     * Sends one modify request; a null response shows a generic error toast, and a non-zero result
     * code shows the server message prefixed with "code=".
     */
    class ModifyShareFriedTask extends AsyncTask<RecordShareModifyRequest, Void, NoBodyResponse> {

		@Override
		protected NoBodyResponse doInBackground(RecordShareModifyRequest... params) {
			if (params.length < 1) {
				return null;
			} else {
				RecordHttp http = new RecordHttp();
				RecordShareModifyRequest reqParam = params[0];
				return http.modifyRecordShare(reqParam);
			}
		}

		@Override
		protected void onPostExecute(NoBodyResponse result) {
			super.onPostExecute(result);
			if (result != null) {
				if (result.getHead().getResultCode() != 0) {
					Toast.makeText(ShareContactActivity.this, "code=" + result.getHead().getResultMsg(), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(ShareContactActivity.this, "服务器请求异常", Toast.LENGTH_LONG).show();
			}
		}
	}
    
    /**
     * Fetches the users the record is already shared with; on success it seeds sharedUses and
     * ticks matching rows.
     */
    class QueryShareFriendTask extends AsyncTask<RecordShareQueryRequest, Void, RecordShareQueryResponse> {

		@Override
		protected RecordShareQueryResponse doInBackground(RecordShareQueryRequest... params) {
			if (params.length < 1) {
				return null;
			} else {
				RecordHttp http = new RecordHttp();
				RecordShareQueryRequest reqParam = params[0];
				return http.getRecordShareList(reqParam);
			}
		}

		@Override
		protected void onPostExecute(RecordShareQueryResponse result) {
			super.onPostExecute(result);
			if (result != null) {
				ResponseHeader head = result.getHead();
				int code = head.getResultCode();
				if (code != 0) {
					Toast.makeText(ShareContactActivity.this, head.getResultMsg(), Toast.LENGTH_LONG).show();
				} else {
					// This step is skipped when no contacts were listed, since mChecked is only
					// created for a non-empty list.
					if (mChecked != null && list != null) {
						List<UserName> users = result.getUsers();
						for (UserName user : users) {
							ShareUser shareUser = new ShareUser();
							shareUser.setShareUser(user.getUserName());
							sharedUses.add(shareUser);
						}
						for (int i = 0; i < list.size(); i++) {
							for (UserName user : users) {
								// Compares each user name with the row's number value, so a user
								// with no row in the filtered list stays in sharedUses but ticks
								// nothing.
								if (user.getUserName().equals(list.get(i).get("number"))) {
									mChecked[i] = true;
									break;
								}
								
							}
						}
						// Refreshes once after all rows are marked, rather than once per match.
						adapter.notifyDataSetChanged();
					}
				}
			} else {
				Toast.makeText(ShareContactActivity.this, "服务器请求异常", Toast.LENGTH_LONG).show();
			}
		}

	}
	
    /**
     * Only notifyContactAdapter does anything: it redraws rows, which picks up new bmList entries
     * through iconBm.
     */
    public class MyHandler extends Handler{
		public void handleMessage(Message msg){
			//动态显示头像
			switch (msg.what) {
			case notifyContactAdapter:
				if(adapter!=null){
				adapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
     * 下载头像图片的类
     *
     */
    protected class DownlodPicTask extends AsyncTask<Object, Void, String> {
		Bitmap bitmap;
		@Override
		protected void onPreExecute() {
			bmList = new ArrayList<Bitmap>();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... params) {
			if (list != null && list.size() > 0) {
				for (int i = 0; i < list.size(); i++) {
					ContentValues cv = list.get(i);
					if (cv.getAsString(IconUrl) != null && !"".equals(cv.getAsString(IconUrl))) {
						if(imgdown == null){
							imgdown  = new ImageDownload();
						}
						bitmap = imgdown.getBitMapFromUrl(cv.getAsString(IconUrl), "");
						
						if(SupperHttp.isDebug&&bitmap!=null){
						Loggers.i("IconUrl---", cv.getAsString(IconUrl)+"="+bitmap.getWidth()+"="+bitmap.getHeight());
						}
						// The bitmap is appended even when null, so each iconBm keeps pointing at
						// its own download, and getView falls back to the default image for null.
						bmList.add(bitmap);
						// Example: if only rows 0 and 2 have URLs, bmList becomes [bitmap0,
						// bitmap2], with iconBm 0 on row 0 and 1 on row 2.
						cv.put(iconBm, bmList.size()-1);
						// One refresh is posted per download, so avatars appear one by one instead
						// of after the whole loop.
						mHandler.sendEmptyMessage(notifyContactAdapter);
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
     * Cancels any earlier download task before starting a new one; it does nothing when the list
     * is null or empty.
     */
    public void downloadPic(){
		if (list != null && list.size() > 0) {
			if (downlodPicTask != null) {
				downlodPicTask.cancel(true);
				downlodPicTask = null;
			}
			downlodPicTask = new DownlodPicTask();
			downlodPicTask.execute();
		}

	}
}
