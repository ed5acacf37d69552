/*
 * Shows two tabs, a chat-message list loaded from TelrerexDB for the logged-in phone and a
 * sectioned contact list built from TelrerexActivity.contactList, and opens ChatActivity or
 * ChatGroupActivity when a row in either list is tapped. Work is driven through the static
 * MyHandler: onResume posts notifyContactList to rebuild contacts on the UI thread and, 200 ms
 * later, notifyMessageList to start GetMessageListTask, whose completion posts notifyAdapter to
 * copy mChatlist into the message adapter. DownlodPicTask downloads contact icons into the static
 * bmList and stores each icon's index in that contact's ContentValues. messageLock guards the
 * message lists between the background task and InitContactlist, and contentLock guards
 * contactlist while it is rebuilt or copied.
 */
package com.telrerex.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrerex.R;
import com.telrerex.adapter.FamliyMessageListAdapter;
import com.telrerex.bean.Chat;
import com.telrerex.bean.Customer;
import com.telrerex.db.TelrerexDB;
import com.telrerex.http.ImageDownload;
import com.telrerex.http.SupperHttp;
import com.telrerex.util.Loggers;
import com.telrerex.view.MyLetterListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class FamliyActivity extends BaseActivity implements View.OnClickListener {
	private final boolean m_RestartFromSleep = false;
	private ProgressDialog m_TipsDialog = null;
	/**
	 * Message codes handled by MyHandler. They are public static, so a sender holding mHandler can
	 * post them, and notifyReciveNewMsg carries a Chat in msg.obj.
	 */
	public final static int notifyReciveNewMsg = 41;
	public final static int notifyMessageList = 42;
	public final static int notifyContactList = 43;
	/**
	 * True from onStart until onStop.
	 */
	public static boolean isOnActivity = false;
	private SharedPreferences cpPreferences;

	private RelativeLayout messageLayout, contactLayout,contactListLayout;
	private ListView messageListView;
	private TextView contactTxt, contactLineTxt, messageTxt, messageLineTxt;
	private FamliyMessageListAdapter mAdapter;
	/**
	 * Backing list of mAdapter. Its contents are replaced only on the UI thread in the
	 * notifyAdapter branch, so the adapter never sees mChatlist while the background task is
	 * refilling it.
	 */
	public ArrayList<Chat> adapterChatlist = new ArrayList<Chat>();
	/**
	 * Static and replaced by every initView, so messages posted through it reach the most recently
	 * created instance.
	 */
	public static MyHandler mHandler;
	/**
	 * Filled in the background by GetMessageListTask while it holds messageLock, then copied into
	 * adapterChatlist on the UI thread.
	 */
	public static ArrayList<Chat> mChatlist;
	private ProgressBar top_progressBar;

	private static final String LOG_TAG = "FamliyActivity";
	// 线程同步锁
	private static final ReentrantLock messageLock = new ReentrantLock();
	/**
	 * contentLock is held while InitContactlist rebuilds contactlist and while DownlodPicTask
	 * takes its snapshot of it.
	 */
	private static final ReentrantLock contentLock = new ReentrantLock();

	/**
	 * Created lazily by the first GetMessageListTask that runs.
	 */
	TelrerexDB zxdb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.famliy);
		initMenu();
		// initView has to run before initContact because it creates mHandler and top_progressBar,
		// and the DownlodPicTask started from initContact posts to mHandler.
		initView();
		initContact();
		this.SetReloginFlag(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mHandler != null) {
			// Both lists are reloaded on every resume, so returning from a chat screen refreshes
			// them. Contacts are rebuilt first, and the message task starts 200 ms later.
			mHandler.sendEmptyMessage(notifyContactList);
			mHandler.sendEmptyMessageDelayed(notifyMessageList, 200);
		}
	}

	private void initMenu() {
		ImageView topleftimg = (ImageView) this.findViewById(R.id.topleftimg);
		topleftimg.setImageResource(R.drawable.list_2x);
		topleftimg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The top-left image closes this screen.
				FamliyActivity.this.finish();
			}
		});
		ImageView toprightimg = (ImageView) this
				.findViewById(R.id.toprightimg);
		toprightimg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				initMore();
			}
		});
	}

	private void initMore() {
		// Item index 0 opens FriendAddActivity and index 1 opens ChatGroupAddActivity. The
		// negative button has a null listener, so it only dismisses the dialog.
		final String[] items = new String[] {"添加好友", "添加群聊" };
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("添加")
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						if (arg1 == 0) {
							Intent intent = new Intent(FamliyActivity.this,
									FriendAddActivity.class);
							startActivity(intent);
						} else if (arg1 == 1) {
							Intent intent = new Intent(FamliyActivity.this,
									ChatGroupAddActivity.class);
							startActivity(intent);
						}
					}
				}).setNegativeButton("取消",null).create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	private void initView() {
		top_progressBar = (ProgressBar) this
				.findViewById(R.id.top_progressBar);
		// The "landed_phone" value in these preferences is the chat-user key for the message query
		// in GetMessageListTask.
		cpPreferences = this.getSharedPreferences("telrerex", Context.MODE_PRIVATE);
		mChatlist = new ArrayList<Chat>();
		messageListView = (ListView) findViewById(R.id.messageListView);
		// The adapter is bound to adapterChatlist rather than mChatlist, which the background task
		// rewrites.
		mAdapter = new FamliyMessageListAdapter(this, adapterChatlist);
		messageListView.setAdapter(mAdapter);
		contactListLayout = (RelativeLayout) findViewById(R.id.contactListLayout);
		contactTxt = (TextView) findViewById(R.id.contactTxt);
		contactLineTxt = (TextView) findViewById(R.id.contactLineTxt);
		messageTxt = (TextView) findViewById(R.id.messageTxt);
		messageLineTxt = (TextView) findViewById(R.id.messageLineTxt);
		mHandler = new MyHandler();
		messageLayout = (RelativeLayout) findViewById(R.id.messageLayout);
		contactLayout = (RelativeLayout) findViewById(R.id.contactLayout);
		messageLayout.setOnClickListener(this);
		contactLayout.setOnClickListener(this);

		messageListView
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
					public void onItemClick(
							android.widget.AdapterView<?> adapterView,
							View view, int position, long id) {
						// position indexes adapterChatlist, the same list the adapter shows.
						Chat ct = adapterChatlist.get(position);
						Loggers.e( "to---onItemClick--Chat/groupchat  Activity",ct
								.getChatPhone()
								+ "="
								+ ct.getChatUser() + "=" + ct.getChatIconUrl());
						// Only the in-memory Chat is marked read here.
						ct.setIsRead(1);
						for (ContentValues IContactsName : contactlist) {
							if (IContactsName.getAsString(TelrerexActivity.NUMBER)
									.equals(ct.getChatPhone())) {
							}
						}
						// A non-null group name marks a group chat. Both group_num and group_name
						// are filled from the chat phone.
						if (ct.getGroupName() != null) {
							Intent intent = new Intent(FamliyActivity.this,
									ChatGroupActivity.class);
							intent.putExtra("group_num", ct.getChatPhone());
							intent.putExtra("group_name", ct.getChatPhone());
							intent.putExtra("IconUrl", ct.getChatIconUrl());
							startActivity(intent);
						} else {
							Intent intent = new Intent(FamliyActivity.this,
									ChatActivity.class);
							intent.putExtra("phone_num", ct.getChatPhone());
							intent.putExtra("phone_name", ct.getChatUser());
							intent.putExtra("IconUrl", ct.getChatIconUrl());
							startActivity(intent);
						}
					}
				});
	}

	/**
	 * Rebuilds contactlist from TelrerexActivity.contactList in a fixed section order: sort key "-1"
	 * first, then "-2", then "0" to "9", then "A" to "Z", then "#". An entry whose sort key is
	 * none of these is left out. Each pass keeps the source order within its section. contentLock
	 * is held for the whole rebuild.
	 */
	private void InitContactlist() {
		contentLock.lock();
		// The progress bar is hidden again when the notifyContactAdapter message is handled.
		top_progressBar.setVisibility(View.VISIBLE);
		// mChatlist_copy is the same field GetMessageListTask fills, so it is replaced only while
		// no task holds messageLock.
		messageLock.lock();
		mChatlist_copy = new ArrayList<Chat>();
		messageLock.unlock();
		int i;
		// When the source list is null or empty, contactlist keeps its previous contents and is
		// not cleared.
		if (TelrerexActivity.contactList != null
				&& TelrerexActivity.contactList.size() > 0) {
			// contactlist is cleared in place rather than replaced because ListAdapter holds this
			// same list object, so notifyDataSetChanged shows the new order without a new adapter.
			if (contactlist != null) {
				contactlist.clear();
			} else {
				contactlist = new ArrayList<ContentValues>();
			}
			for (i = 0; i < TelrerexActivity.contactList.size(); i++) {
				ContentValues cv = TelrerexActivity.contactList.get(i);
				if ("-1".equals(cv.getAsString(SORT_KEY))) {
					Loggers.i(LOG_TAG, cv.get(NUMBER).toString());
					contactlist.add(cv);
				}
			}
			for (i = 0; i < TelrerexActivity.contactList.size(); i++) {
				ContentValues cv = TelrerexActivity.contactList.get(i);
				if ("-2".equals(cv.getAsString(SORT_KEY))) {
					Loggers.i(LOG_TAG, cv.get(NUMBER).toString());
					contactlist.add(cv);
				}
			}
			// Keys are compared as whole strings, so only a single-character key matches. For
			// example, source keys B, -1, A, B come out as -1, A, B, B, and the two B entries keep
			// their source order.
			for (char c = '0'; c <= '9'; c++) {
				for (i = 0; i < TelrerexActivity.contactList.size(); i++) {
					ContentValues cv = TelrerexActivity.contactList.get(i);
					if (String.valueOf(c).equals(cv.getAsString(SORT_KEY))) {
						Loggers.i(
								LOG_TAG,
								cv.get(NUMBER)
										.toString());
						contactlist.add(cv);
					}
				}
			}
			for (char c = 'A'; c <= 'Z'; c++) {
				for (i = 0; i < TelrerexActivity.contactList.size(); i++) {
					ContentValues cv = TelrerexActivity.contactList.get(i);
					String softKeyString = cv
							.getAsString(SORT_KEY);
					if (String.valueOf(c).equals(softKeyString)) {
						Loggers.i(
								LOG_TAG,
								cv.get(NUMBER)
										.toString());
						contactlist.add(cv);
					}
				}
			}
			char c = '#';
			for (i = 0; i < TelrerexActivity.contactList.size(); i++) {
				ContentValues cv = TelrerexActivity.contactList.get(i);
				if (String.valueOf(c).equals(cv.getAsString(SORT_KEY))) {
					Loggers.i(LOG_TAG,
							cv.get(NUMBER).toString());
					contactlist.add(cv);
				}
			}
		}
		contentLock.unlock();
		// The lock is released before posting. The adapter refresh runs later on the UI thread.
		mHandler.sendEmptyMessage(notifyContactAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Message tab selected: the message list is shown, and the active label and underline turn
		// green with a height of 6 while the inactive ones turn gray with a height of 2.
		case R.id.messageLayout:
			messageListView.setVisibility(View.VISIBLE);
			contactListLayout.setVisibility(View.GONE);
			contactTxt.setTextColor(getResources().getColor(R.color.gray));
			contactLineTxt.setBackgroundColor(getResources().getColor(
					R.color.gray));
			contactLineTxt.getLayoutParams().height = 2;
			messageTxt.setTextColor(getResources().getColor(R.color.zx_green));
			messageLineTxt.setBackgroundColor(getResources().getColor(
					R.color.zx_green));
			messageLineTxt.getLayoutParams().height = 6;
			break;
		case R.id.contactLayout:
			// Contact tab selected: the same styling as the message tab, with the roles swapped.
			messageListView.setVisibility(View.GONE);
			contactListLayout.setVisibility(View.VISIBLE);
			contactTxt
					.setTextColor(getResources().getColor(R.color.zx_green));
			contactLineTxt.setBackgroundColor(getResources().getColor(
					R.color.zx_green));
			contactLineTxt.getLayoutParams().height = 6;
			messageTxt.setTextColor(getResources().getColor(R.color.gray));
			messageLineTxt.setBackgroundColor(getResources().getColor(
					R.color.gray));
			messageLineTxt.getLayoutParams().height = 2;
			break;
		}
	}

	/**
	 * Runs on the thread that created it, which is the UI thread in initView. Each branch tests
	 * msg.what on its own.
	 */
	public class MyHandler extends Handler {

		public void handleMessage(Message msg) {
			if (msg.what == notifyMessageList) {
				// The previous task is cancelled with interruption, so its onPostExecute is not
				// called. If its doInBackground is still holding messageLock, the new task waits
				// for that lock.
				if (getMessageListTask != null) {
					getMessageListTask.cancel(true);
					getMessageListTask = null;
				}
				getMessageListTask = new GetMessageListTask();
				getMessageListTask.execute();
			}

			if (msg.what == notifyContactList) {
				InitContactlist();
			}
			// Result of GetMessageListTask: mChatlist is copied into the adapter's own list before
			// the list view is told to redraw.
			if (msg.what == notifyAdapter) {
				top_progressBar.setVisibility(View.GONE);
				if (mAdapter != null && mChatlist != null) {
					adapterChatlist.clear();
					adapterChatlist.addAll(mChatlist);
					mAdapter.notifyDataSetChanged();
				}
			}
			// An existing ListAdapter already shares contactlist, so a refresh is enough. The
			// first adapter is created only once contacts exist.
			if (msg.what == notifyContactAdapter) {
				top_progressBar.setVisibility(View.GONE);
				if (adapter != null)
					adapter.notifyDataSetChanged();
				else if (contactlist.size() > 0)
					setAdapter(contactlist);
			}
			// A received message starts a task that gets the Chat as its parameter. Unlike
			// notifyMessageList, the running task is not cancelled here, so the new task waits on
			// messageLock.
			if (msg.what == notifyReciveNewMsg) {
				Chat ct = (Chat) msg.obj;
				if (ct != null) {
					Loggers.e( "notifyReciveNewMsg-------=",
							"isUpload=" + ct.getIsUpload()+"="+ct.getSendUser()+"="+
					ct.getChatUser()+"="+ct.getUserName()+"="+ct.getContent());
					getMessageListTask = new GetMessageListTask();
					getMessageListTask.execute(ct);
				}
			}
			if (msg.what == TelrerexActivity.NOTIFY_LOGIN_SUCCESS) {
				// The tips dialog is dismissed only if one is showing.
				if (m_TipsDialog != null) {
					m_TipsDialog.dismiss();
					m_TipsDialog = null;
				}
			}
		}
	}

	/**
	 * Latest message-loading task. It is replaced on every notifyMessageList and
	 * notifyReciveNewMsg.
	 */
	GetMessageListTask getMessageListTask;
	/**
	 * Scratch list that doInBackground fills while holding messageLock. It is emptied once its
	 * rows have been moved into mChatlist.
	 */
	ArrayList<Chat> mChatlist_copy;

	/**
	 * The optional first parameter is a received Chat whose content and type overwrite the stored
	 * ones on matching one-to-one rows.
	 */
	protected class GetMessageListTask extends AsyncTask<Object, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			top_progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Object... obj) {
			messageLock.lock();
			mChatlist_copy = new ArrayList<Chat>();
			Chat chatRecive = null;
			if (obj != null && obj.length > 0) {
				chatRecive = (Chat) obj[0];
			}
			if (zxdb == null) {
				zxdb = new TelrerexDB(FamliyActivity.this);
			}
			// The query is keyed by "landed_phone", which falls back to an empty string when it is
			// absent from the preferences.
			Cursor cursor = zxdb
					.selectFamilyChatRecorderByChatUser(cpPreferences.getString(
							"landed_phone", ""));
			if (cursor != null && cursor.getCount() > 0) {
				// The cursor starts before the first row, so the first moveToNext lands on row 0,
				// and getCount iterations visit every row.
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToNext();
					Chat chat = new Chat();
					chat.setSendUser(cursor.getString(cursor
							.getColumnIndex("sendUser")));
					chat.setChatUser(cursor.getString(cursor
							.getColumnIndex("chatUser")));
					chat.setChatPhone(cursor.getString(cursor
							.getColumnIndex("chatPhone")));
					chat.setChatIconUrl(cursor.getString(cursor
							.getColumnIndex("chatIconUrl")));
					chat.setUserName(cursor.getString(cursor
							.getColumnIndex("userName")));
					chat.setType(cursor.getInt(cursor.getColumnIndex("type")));
					chat.setContent(cursor.getString(cursor
							.getColumnIndex("content")));
					chat.setIsRead(cursor.getInt(cursor.getColumnIndex("isRead")));
					chat.setCreateDate(cursor.getLong(cursor
							.getColumnIndex("createDate")));
					chat.setGroupName(cursor.getString(cursor
							.getColumnIndex("groupName")));
					// Rows whose chat user and chat phone both start with "k" are kept only when
					// isDeviceMine finds the chat user in the "-1" section. All other rows are
					// always kept.
					if (chat.getChatUser().startsWith("k")
							&& chat.getChatPhone().startsWith("k")) {
						boolean is = isDeviceMine(chat.getChatUser());
						if (is) {
							mChatlist_copy.add(chat);
						}
					} else {
						mChatlist_copy.add(chat);
					}
					// Group messages are only logged. For one-to-one messages, a row whose chat
					// phone or chat user equals the sender takes the received content and type.
					// For example, sender 123 and a row with chat phone 123 show the new message
					// text.
					if (chatRecive != null) {
						if (chatRecive.getGroupName() != null) {
							if (SupperHttp.isDebug)
								Loggers.e(
										"zx family activity-----chatRecive--="
												+ chatRecive.getType(), " getChatUser="
												+ chatRecive.getChatUser()
												+ " getChatIconUrl="
												+ chatRecive.getChatIconUrl()
												+ " getSendUser="
												+ chatRecive.getSendUser()
												+ " getContent="
												+ chatRecive.getContent()
												+ " getGroupName="
												+ chatRecive.getGroupName());
						} else if (chatRecive.getSendUser() != null
								&& chat.getChatPhone() != null
								&& chat.getChatUser() != null
								&& (chat.getChatPhone().equals(
										chatRecive.getSendUser()) || chat
										.getChatUser().equals(
												chatRecive.getSendUser()))) {
							chat.setContent(chatRecive.getContent());
							chat.setType(chatRecive.getType());
						}
					}
					if (SupperHttp.isDebug)
						Loggers.e(
								"zx family activity-------=" + chat.getType(),
								" getChatUser=" + chat.getChatUser()
										+ " getChatIconUrl="
										+ chat.getChatIconUrl()
										+ " getSendUser=" + chat.getSendUser()
										+ " getContent=" + chat.getContent());
				}
			}
			// mChatlist is swapped in only after every row has been read, so it never holds a
			// partial result while the lock is held. The cursor is closed before the lock is
			// released.
			if (mChatlist != null) {
				mChatlist.clear();
			} else {
				mChatlist = new ArrayList<Chat>();
			}
			mChatlist.addAll(mChatlist_copy);
			mChatlist_copy.clear();
			if (cursor != null) {
				cursor.close();
			}
			messageLock.unlock();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the UI thread and hands the finished list to MyHandler for the adapter copy.
			mHandler.sendEmptyMessage(notifyAdapter);
		}
	}

	/**
	 * Internal handler codes. They are instance fields, distinct from the public static codes 41
	 * to 43.
	 */
	public final int notifyAdapter = 21;
	public final int notifyContactAdapter = 22;

	private static final String NAME = "name";
	private static final String NUMBER = "number";
	private static final String SORT_KEY = "sort_key";
	private static final String IconUrl = "IconUrl";
	private static final String groupId = "groupId";
	private static final String iconBm = "iconBm";
	/**
	 * Static list shared with ListAdapter and with DownlodPicTask through its snapshot. Entries
	 * may carry iconBm, an index into bmList.
	 */
	public static List<ContentValues> contactlist = new ArrayList<ContentValues>();
	/**
	 * Downloaded contact icons. A null entry is kept when a download returns nothing, so stored
	 * indexes stay aligned.
	 */
	public static ArrayList<Bitmap> bmList = new ArrayList<Bitmap>();
	private BaseAdapter adapter;
	private WindowManager windowManager;
	private ListView listview;
	private MyLetterListView letterListView;
	/**
	 * Maps each sort key to the position of its first row. It is rebuilt by every ListAdapter
	 * constructor.
	 */
	private HashMap<String, Integer> alphaIndexer;// 字母索引与数据数据索引
	private TextView overlay; // 放大视图
	/**
	 * Same length as the list. It holds a sort key only at section-start positions and null
	 * elsewhere.
	 */
	private String[] sections; // 数据值

	public void initContact() {
		windowManager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		listview = (ListView) this.findViewById(R.id.list_view);
		letterListView = (MyLetterListView) this.findViewById(R.id.my_list_view);

		letterListView
				.setOnTouchingLetterChangedListener(new LetterListViewListener());
		alphaIndexer = new HashMap<String, Integer>();
		initOverlay();
		initSuSearch();

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				// pos indexes contactlist, the same list the contact adapter shows.
				ContentValues cv = contactlist.get(pos);
				// The "-2" section holds group chats, which open ChatGroupActivity with group
				// extras. Every other section opens ChatActivity.
				if ("-2".equals(cv.getAsString(SORT_KEY))) {
					Intent intent = new Intent(FamliyActivity.this,
							ChatGroupActivity.class);

					String group_num = cv.getAsString(NUMBER);
					String group_name = cv.getAsString(NAME);
					String iconUrl = cv.getAsString(IconUrl);
					intent.putExtra("group_num", group_num);
					intent.putExtra("group_name", group_name);
					intent.putExtra("IconUrl", iconUrl);
					startActivity(intent);
				} else {
					Intent intent = new Intent(FamliyActivity.this,
							ChatActivity.class);
					String phone_num = cv.getAsString(NUMBER);
					String phone_name = cv.getAsString(NAME);
					String iconUrl = cv.getAsString(IconUrl);
					intent.putExtra("phone_num", phone_num);
					intent.putExtra("phone_name", phone_name);
					intent.putExtra("IconUrl", iconUrl);
					startActivity(intent);
				}
			}
		});

		listview.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		// The adapter is set only when contacts already exist. If they do not, the first
		// notifyContactAdapter after contacts are loaded sets it.
		if (TelrerexActivity.contactList != null
				&& TelrerexActivity.contactList.size() > 0) {
			Loggers.e( "famliy-------",
					TelrerexActivity.contactList.size() + "==");
			setAdapter(contactlist);
		}
		// Icons are downloaded only here, once per creation, not on each resume.
		downloadPic();
	}

	public void downloadPic() {
		// Nothing is started when there are no source contacts. A running download is cancelled
		// before a new one begins.
		if (TelrerexActivity.contactList != null
				&& TelrerexActivity.contactList.size() > 0) {
			if (downlodPicTask != null) {
				downlodPicTask.cancel(true);
				downlodPicTask = null;
			}
			downlodPicTask = new DownlodPicTask();
			downlodPicTask.execute();
		}
	}

	private DownlodPicTask downlodPicTask;
	private ImageDownload imgdown;

	protected class DownlodPicTask extends AsyncTask<Object, Void, String> {
		Bitmap bitmap;

		@Override
		protected void onPreExecute() {
			// A fresh bmList is created on the UI thread before downloading. getView checks each
			// stored index against its size before using it.
			bmList = new ArrayList<Bitmap>();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... obj) {
			// InitContactlist clears and refills contactlist on the UI thread, so the task walks a
			// copy taken under contentLock.
			contentLock.lock();
			// The copied list holds the same ContentValues objects, so the iconBm written below is
			// visible through contactlist and the adapter.
			List<ContentValues> contacts = new ArrayList<ContentValues>(contactlist);
			contentLock.unlock();
			if (contacts != null && contacts.size() > 0) {
				for (int i = 0; i < contacts.size(); i++) {
					ContentValues cv = contacts.get(i);
					// Contacts with a null or empty icon URL are skipped and get a section default
					// image in getView.
					if (cv.getAsString(IconUrl) != null
							&& !"".equals(cv.getAsString(IconUrl))) {
						if (imgdown == null) {
							imgdown = new ImageDownload();
						}
						bitmap = imgdown.getBitMapFromUrl(
								cv.getAsString(IconUrl), "");
						if (SupperHttp.isDebug && bitmap != null)
							Loggers.i("IconUrl---", cv.getAsString(IconUrl)
									+ "=" + bitmap.getWidth() + "="
									+ bitmap.getHeight());

						// The index is the position just appended. For example, the first two
						// contacts with URLs get iconBm 0 and 1, even when a bitmap is null.
						bmList.add(bitmap);
						cv.put(iconBm, bmList.size() - 1);
						// Posted after every icon, so rows update one by one as downloads finish.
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

	@Override
	protected void onStart() {
		super.onStart();
		isOnActivity = true;
	}

	/**
	 * 为ListView填充数据
	 * 
	 * @param list
	 */
	private void setAdapter(List<ContentValues> list) {
		// Every call builds a new ListAdapter, which recomputes alphaIndexer and sections from the
		// given list.
		adapter = new ListAdapter(this, list);
		listview.setAdapter(adapter);
	}

	/**
	 * Returns the text after the last "/". For example, "a/b/c.png" gives "c.png". A trailing
	 * slash is dropped by split, so "a/b/" gives "b".
	 */
	public String convertUrlToFileName(String url) {
		if (url == null) {
			return null;
		}
		String[] strs = url.split("/");
		return strs[strs.length - 1];
	}

	/**
	 * Holds a reference to the given list, not a copy. It works together with the static bmList
	 * and the URL-derived local files.
	 */
	private class ListAdapter extends BaseAdapter {
		private final List<ContentValues> m_list;
		private final LayoutInflater inflater;
		private String alphaStr = "";

		public ListAdapter(Context context, List<ContentValues> list) {
			inflater = LayoutInflater.from(context);
			this.m_list = list;
			// Section data is computed once here. Later rebuilds of contactlist refreshed only
			// through notifyDataSetChanged keep these values.
			alphaIndexer = new HashMap<String, Integer>();
			sections = new String[m_list.size()];
			Loggers.e( "ListAdapter listsize:",
					String.valueOf(m_list.size()));
			for (int i = 0; i < m_list.size(); i++) {
				// 当前汉语拼音首字母
				String currentStr = m_list.get(i).getAsString(SORT_KEY);
				// 上一个汉语拼音首字母，如果不存在为“ ”
				String previewStr = (i - 1) >= 0 ? m_list.get(i - 1)
						.getAsString(SORT_KEY) : " ";
				// The first row compares against " ", so it always starts a section. For example,
				// keys -1, -1, A give alphaIndexer {-1: 0, A: 2}.
				if (!previewStr.equals(currentStr)) {
					String name = m_list.get(i).getAsString(SORT_KEY);
					alphaIndexer.put(name, i);
					Loggers.e( "ListAdapter for listsize:",
							String.valueOf(m_list.size()));
					Loggers.e( "ListAdapter for:", String.valueOf(i));
					sections[i] = name;
				}
			}
		}

		@Override
		public int getCount() {
			return m_list.size();
		}

		@Override
		public Object getItem(int position) {
			return m_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Views are recycled. The ViewHolder saves the findViewById lookups for reused rows.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item, null);
				holder = new ViewHolder();
				holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.number = (TextView) convertView
						.findViewById(R.id.number);
				holder.contactImg = (ImageView) convertView
						.findViewById(R.id.imageView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ContentValues cv = m_list.get(position);
			holder.name.setText(cv.getAsString(NAME));
			holder.number.setText(cv.getAsString(NUMBER));

			// 当前汉语拼音首字母
			String currentStr = m_list.get(position).getAsString(SORT_KEY);
			// 上一个汉语拼音首字母，如果不存在为“ ”
			String previewStr = (position - 1) >= 0 ? m_list.get(position - 1)
					.getAsString(SORT_KEY) : " ";
			Loggers.e( "family--zx",
					cv.getAsString(SORT_KEY) + "="
							+ cv.getAsString(NAME) + "="
							+ previewStr + "=" + currentStr);
			// A header is shown only on the first row of each sort-key run.
			if (!previewStr.equals(currentStr)) {
				holder.alpha.setVisibility(View.VISIBLE);
				holder.alpha.setText(currentStr);
			} else {
				holder.alpha.setVisibility(View.GONE);
			}
			// The "-1" and "-2" sections get fixed header labels instead of their raw keys.
			if ("-1".equals(cv.getAsString(SORT_KEY))) {
				holder.alpha.setText("设备好友");
			} else if ("-2".equals(cv.getAsString(SORT_KEY))) {
				holder.alpha.setText("群聊");
				String previewStr1 = (position - 1) >= 0 ? m_list
						.get(position - 1).getAsString(SORT_KEY) : " ";
				if (!previewStr1.equals(cv.getAsString(SORT_KEY))) {
					holder.alpha.setVisibility(View.VISIBLE);
				} else {
					holder.alpha.setVisibility(View.GONE);
				}
			} else {
				// alphaStr is shared by every row of this adapter. The first time any row reaches
				// this branch, its header gets the fixed label and alphaStr becomes "friend".
				// After that, every row here shows its own sort key.
				if ("friend".equals(alphaStr)) {
					holder.alpha.setText(currentStr);
				} else {
					holder.alpha.setText("好友");
					alphaStr = "friend";
				}
				String previewStr1 = (position - 1) >= 0 ? m_list
						.get(position - 1).getAsString(SORT_KEY) : " ";
				if (!previewStr1.equals(cv.getAsString(SORT_KEY))) {
					holder.alpha.setVisibility(View.VISIBLE);
				} else {
					holder.alpha.setVisibility(View.GONE);
				}
			}

			// Icon lookup order: first a local file under Customer.LOCAL_sound_PATH named after
			// the URL's last segment, then the downloaded bmList entry, then a section default
			// drawable.
			Bitmap headBitmap = null;
			if (cv.getAsString(IconUrl) != null) {
				String fileNameString = convertUrlToFileName(cv
						.getAsString(IconUrl));
				File file = new File(Customer.LOCAL_sound_PATH + "/" + fileNameString);
				if (file.exists())
					headBitmap = BitmapFactory
							.decodeFile(Customer.LOCAL_sound_PATH + "/"
									+ fileNameString);
			}

			if (headBitmap != null) {
				holder.contactImg.setImageBitmap(headBitmap);
			} else {
				// The index must exist, be below bmList.size() and point to a non-null bitmap.
				// Otherwise the section default image is used.
				if (cv.getAsString(IconUrl) != null
						&& bmList != null
						&& cv.getAsInteger(iconBm) != null
						&& cv.getAsInteger(iconBm) < bmList.size()
						&& bmList.get(cv.getAsInteger(iconBm)) != null) {
					holder.contactImg.setImageBitmap(bmList.get(cv
							.getAsInteger(iconBm)));
				} else if ("-1".equals(cv.getAsString(SORT_KEY))) {
					holder.contactImg.setImageResource(R.drawable.kiki_2x);
				} else if ("-2".equals(cv.getAsString(SORT_KEY))) {
					holder.contactImg.setImageResource(R.drawable.zhangjia_2x);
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
		}
	}

	/**
	 * True only when deviceId is the number of a contact in the "-1" section of
	 * TelrerexActivity.contactList.
	 */
	public boolean isDeviceMine(String deviceId) {
		if (TelrerexActivity.contactList != null) {
			for (int i = 0; i < TelrerexActivity.contactList.size(); i++) {
				ContentValues contanct = TelrerexActivity.contactList.get(i);
				if (contanct != null
						&& contanct.getAsString(SORT_KEY)
								.equals("-1")
						&& contanct.getAsString(NUMBER).equals(
								deviceId)) {
					return true;
				}
			}
		}
		return false;
	}

	private class LetterListViewListener implements
			MyLetterListView.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s, float y, float x) {
			if (alphaIndexer.get(s) != null) {
				int position = alphaIndexer.get(s);
			}
		}

		@Override
		public void onTouchingLetterEnd() {
		}

	}

	private void initOverlay() {
	}

	private void initSuSearch() {

	}

	private class OverlayThread implements Runnable {

		@Override
		public void run() {
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		isOnActivity = false;
	}

	/**
	 * Every key press finishes the activity, and the event is then passed on to the default
	 * handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		this.finish();
		return super.onKeyDown(keyCode, event);
	}
}
