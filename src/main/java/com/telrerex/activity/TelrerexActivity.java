/*
 * Drives the app's main screen: a video room with a call button and a hold-to-record message
 * button, a gallery of health records, and the background sessions behind them. onCreate builds
 * the views and the main-looper QMsgHandler, then calls Login, which loads service addresses and
 * starts async tasks that create the XmppClient and SensorClient sessions and fetch health
 * records. Those clients, the tasks, the broadcast receivers and other screens all report back by
 * posting messages to the static m_msgHandle, whose handleMessage updates lists, the database and
 * other screens' handlers. The static m_bLoginOut flag pairs Login with Logout: onStop tears the
 * sessions down so the next onStart or onResume can rebuild them. An accelerometer listener
 * switches between portrait and landscape and detects shakes.
 */
package com.telrerex.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.branerel.common.util.CrashApplication;
import com.branerel.common.util.Utils;
import com.telrerex.R;
import com.telrerex.adapter.HealthAdapter;
import com.telrerex.bean.Chat;
import com.telrerex.bean.Customer;
import com.telrerex.bean.DeviceInfo;
import com.telrerex.bean.Record;
import com.telrerex.bean.ServiceAddress;
import com.telrerex.bean.common.CreatGroupBean;
import com.telrerex.bean.common.FriendInfo;
import com.telrerex.bean.common.ShareUser;
import com.telrerex.db.DeviceDB;
import com.telrerex.db.TelrerexDB;
import com.telrerex.http.ImageDownload;
import com.telrerex.http.RecordHttp;
import com.telrerex.util.Loggers;
import com.telrerex.util.NetTool;
import com.telrerex.util.ObjectFileUtil;
import com.telrerex.view.MutilMediaCtrl;
import com.telrerex.view.MutilMediaView;
import com.telrerex.view.MyGallery;
import com.telrerex.view.TelrerexDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Main activity that owns the session state; many fields are static so other screens can read the
 * clients, handles, contact list and handler without a reference to this instance.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
@SuppressLint("HandlerLeak")
public class TelrerexActivity extends Activity implements TelrerexDialog.TelrerexDialogListener {
	protected static final String TAG = "telrerex";
	RelativeLayout holdtoLiuyanLayout, 
	holdtoSpeekLayout;
	TextView holdtoLiuyanTxt, holdtoSpeekTxt,newMsgTxt;
	ImageView holdtoSpeekImg;
	MutilMediaView hotimgSurfaceView;

	private ImageView onLineImg;
	private TextView onLinetxt, roomNametxt;
	private RelativeLayout.LayoutParams rlp;
	int rlp_height;

	private RelativeLayout healthLayout, roomLayout, m_topLayout;

	private PopupWindow m_PopupWindow = null;
	private Activity context; 

	/**
	 * Message codes understood by QMsgHandler.handleMessage; other screens send them to
	 * m_msgHandle, and the switch there must keep them distinct from each other and from the
	 * literal codes 22, 32, 34, 35 and 60 to 63.
	 */
	public final static int JUST_INVITE_FRIEND_BEFORE = 95;
	public final static int JUST_INVITE_FRIEND_AFTER = 96;
	public final static int NOTIFY_FRIEND_NICK_NAME_CHANGE = 97;
	public final static int HAD_RECEIVE_VEDIO = 98;
	/**
	 * Addresses loaded by Login, either from the saved server list file or from
	 * addDefaultServiceAddress; entries are picked by their service code ("sip", "sip1", "xmpp",
	 * "mqtt").
	 */
	public static ArrayList<ServiceAddress> m_serviceAddressList;
	/**
	 * Rebuilt on every roster or group update: maps each group id to the user ids of its members.
	 */
	public static HashMap<String, List<String>> m_GroupMap;
	/**
	 * Set once a roster update arrives while m_canAcceptPushCode is 1106; onWindowFocusChanged
	 * acts only while it is true.
	 */
	public boolean m_waitForUpdateContactList;

	public static final int ASK_IS_GROUP_MANAGER = 30; 
	public static final int CREAT_GROUP_MANAGER = 91;
	public static final int LEAVE_GROUP = 92;
	public static final int NOTIFY_GROUP_NAME_CHANGE = 93;
	public static final int NOTIFY_GROUP_BAN_FRIEND = 94;
	public static final int NOTIFY_FRESH_HEATH_RECORD_LSIT = 29;

	public static final int NOTIFY_ADD_FRIEND = 27;
	public static final int NOTIFY_CONTACT_LIST_FRIEND_ATHOR_NAME_CHANGE = 26;
	public static final int NOTIFY_LOGIN_SUCCESS = 25;
	public static final int NOTIFY_FETCH_VCARD_REQUEST = 28;
	public static final int NOTIFY_SENSOR_ADAPTER = 23;
	public static final int NOTIFY_CHECK_LOGIN = 24;
	/**
	 * Passed to SensorClient.SetNotifyHandle, so sensor-side results arrive with this code;
	 * QHealthHttpTask also posts it with a null obj to mean the HTTP list is ready.
	 */
	public final int NOTIFY_HEALTH_ADAPTER = 21;
	public final int NOTIFY_DEVICE_ADAPTER = 22;
	public static boolean m_askForVcard;
	public static int isReloadRecordData = 0;
	/**
	 * Set to 1 when the account is logged in elsewhere; while it is 1, handleMessage ignores every
	 * message and onStart logs out and returns to the landing screen.
	 */
	public static int finishFromLogout = 0;
	/**
	 * True between onPause and onResume; dismissWifiDialog does not log in again while it is set.
	 */
	public static boolean isBackgruond = false;

	/**
	 * Guards Login: it runs only while this is true and clears it, and Logout sets it back.
	 * Repeated Login calls from onStart, onResume and the network receiver therefore start the
	 * sessions only once per logout.
	 */
	public static boolean m_bLoginOut = true;
	/**
	 * Shared entry point for every asynchronous event; created on the main looper in initMenu, so
	 * all handling runs on the UI thread.
	 */
	public static QMsgHandler m_msgHandle;
	private SharedPreferences m_cpPreferences;
	private ProgressBar m_top_progressBar;
	private HealthAdapter hAdapter;
	private ArrayList<DeviceInfo> m_multiMediaDeviceList;
	private ArrayList<Record> m_healthList;
	private QSensorCreateTask m_sensorCreateTask;
	private QXmppCreateTask m_xmppCreateTask;
	/**
	 * Client and handle for the chat session; a handle of 0 means no session, and most message
	 * branches return early in that case.
	 */
	public static XmppClient m_xmppClient = null;
	public static long m_xmppHandle = 0L;
	/**
	 * Held for the whole background step of QXmppCreateTask, so two overlapping tasks cannot
	 * create or release the client at the same time.
	 */
	public static final ReentrantLock QXmppCreateTaskLock = new ReentrantLock();
	private QHealthHttpTask m_healthHttpTask;
	RecordHttp m_recordHttp;
	/**
	 * Contact rows shown by other screens, keyed by NAME, NUMBER, SORT_KEY, IconUrl and OWER;
	 * cleared and refilled on each roster or group update.
	 */
	public static ArrayList<ContentValues> contactList;
	private DeviceDB devicedb;
	private MutilMediaCtrl m_mutilMediaCtrl;
	private DownlodPicTask downlodPicTask;
	private MyGallery healthGallery;

	/**
	 * Sensor session created by QSensorCreateTask; a handle of 0 means no session, and Logout and
	 * onDestroy release it.
	 */
	public static SensorClient m_sensorClient = null;
	public static long m_sensorHandle = 0L;
	private ProgressDialog m_TipsDialog = null;
	/**
	 * Keys used in the ContentValues of contactList and m_meInfo.
	 */
	public static String NAME = "name";
	public static String NUMBER = "number";
	public static String SORT_KEY = "sort_key";
	public static String groupId = "groupId";
	public static String IconUrl = "IconUrl";
	public static String SEX = "sex";
	public static String BIRTHDAY = "birthday";
	public static String AREA = "area";
	public static String EMAIL = "email";
	public static String FEELING = "feeling";
	public static String WEIGHT = "weight";
	public static String HEIGHT = "height";
	public static String OWER = "ower";
	/**
	 * Read when the contact list is refreshed and when the window gains focus; the value 1106
	 * makes those paths open FamliyActivity once and then reset it to 0.
	 */
	public static int m_canAcceptPushCode = 0;
	public static boolean m_canAcceptPush = false;
	public static String m_AcceptPushFromUser = null;
	/**
	 * Cached copy of the user's own profile, filled from the server on a vCard notification;
	 * message 35 compares against it and updates only the fields the server accepted.
	 */
	public static ContentValues m_meInfo;

	/**
	 * State of a message-button press: the Y positions are recorded on press and release, and
	 * isLiuyanTouch says whether the finger is still inside the button.
	 */
	protected boolean m_liuyantouch = false;
	private float firstLiuyanY = 0;
	private float lastLiuyanY = 0;
	private boolean isLiuyanTouch = false;
	private boolean m_isshuohua_disable = false;

	/**
	 * Unread chat count shown on newMsgTxt; reloaded from the database by setNotReadText and
	 * incremented as chats and files arrive.
	 */
	public int notReadCount;
	
	private float sx ;
	private float sy ;
	private float sz ;
	private ImageDownload imgdown ;
	private boolean m_otherLogout = false;
	
	protected boolean m_isliuyan_disable = true;

	private WifiBroacast wifiBroacast;
	private TelrerexDialog m_wifiDialog;
	private TelrerexDialog m_netDialog;
	
	private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private Vibrator mVibrator;
    private  TelrerexDB zxdb;

	static {
		// The JNI libraries load once, when the class is initialized, before any client object is
		// created.
		System.loadLibrary("SensorClient-jni");
		System.loadLibrary("MediaMulti-jni");
		System.loadLibrary("XmppClient-jni");
	}
 
	/**
	 * Order matters: initMenu creates m_msgHandle before XmppClient.SetNotifyHandle receives it,
	 * and initGridView creates m_multiMediaDeviceList before the placeholder is added.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Screen width and height are read once here, in the orientation the activity starts in;
        // rotation and layout code later reuse these values.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//屏幕常亮
        
        setContentView( R.layout.telrerex);
        
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenW = dm.widthPixels;
        screenH = dm.heightPixels;
		
		context = this;
		
		powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

		// A full wake lock; onResume acquires it and onPause releases it, so it is held only while
		// the screen is in the foreground.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
				"My Lock");
		
		initMenu();
		initGridView();
		
		initPopupWindow();
		setNotReadText();
		sensorService();
		
		m_wifiDialog = new TelrerexDialog(context, this);
		m_netDialog = new TelrerexDialog(context, this);
		
		// XMPP notifications arrive on m_msgHandle with what == 22, which handleMessage routes to
		// its XMPP branch.
		XmppClient.SetNotifyHandle(m_msgHandle, 22);
		// Login must run before the device list is published, because it creates m_mutilMediaCtrl
		// when the session is logged out.
		Login(true);
		// 设备列表末尾的 "-1" 占位项
		DeviceInfo addDeviceEnv = new DeviceInfo();
		// AddDeviceToList inserts before the last entry, so this placeholder stays last after
		// every insert.
		addDeviceEnv.setDeviceId("-1");
		m_multiMediaDeviceList.add(addDeviceEnv);
		m_mutilMediaCtrl.notifyDataChanged(this.m_multiMediaDeviceList);
		regWifiBrocast();

        // The screen receiver closes the media view and ends a call when the screen turns off or
        // when the home key, a phone call or the recent-apps screen closes system dialogs.
        screenStatusReceiver=new ScreenStatusReceiver();
        IntentFilter screenStatusIF = new IntentFilter();
        screenStatusIF.setPriority(Integer.MAX_VALUE);
        screenStatusIF.addAction(Intent.ACTION_SCREEN_ON);
        screenStatusIF.addAction(Intent.ACTION_SCREEN_OFF);
        screenStatusIF.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        Loggers.i("TelrerexActivity", "------registerReceiver sys screen msg----");
        registerReceiver(screenStatusReceiver, screenStatusIF);
	}

	/**
	 * Listens for Wi-Fi and connectivity changes; WifiBroacast shows or hides the Wi-Fi and
	 * no-network dialogs.
	 */
	private void regWifiBrocast() {
		IntentFilter filter = new IntentFilter();
		filter.setPriority(Integer.MAX_VALUE);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		
		wifiBroacast = new WifiBroacast();
		registerReceiver(wifiBroacast, filter);
	}
	
	/**
	 * Unregisters only if registration happened; onDestroy calls it.
	 */
	private void unRegWifiBroadcast(){
		if( wifiBroacast != null ){
			unregisterReceiver(wifiBroacast);
		}
	}

	/**
	 * Creates the shared handler and preferences that onCreate's later steps and the async tasks
	 * read, then wires the top-left popup and the top-right profile button.
	 */
	private void initMenu() {
		m_msgHandle = new QMsgHandler(Looper.getMainLooper());
		m_top_progressBar = (ProgressBar) findViewById(R.id.top_progressBar);
		
		m_cpPreferences = getSharedPreferences("telrerex", Context.MODE_PRIVATE);
		m_topLayout = (RelativeLayout) findViewById(R.id.topLayout);

		ImageView topleftimg = (ImageView) findViewById(R.id.topleftimg);

		topleftimg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopup(m_topLayout);
			}
		});

		ImageView toprightimg = (ImageView) findViewById(R.id.toprightimg);
		toprightimg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(TelrerexActivity.this,
						MeActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Builds the popup once and reuses it; the top row dismisses it, and the three rows each
	 * dismiss it and open a screen to add a device, an accessory (with Bluetooth search) or a
	 * family member.
	 */
	private void initPopupWindow() {
		if (this.m_PopupWindow == null) {

			View pop = LayoutInflater.from(context).inflate(
					R.layout.main_popup, null);
			this.m_PopupWindow = new PopupWindow(pop,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			// A background drawable is set so that the outside-touchable setting can dismiss the
			// popup when the user taps outside it.
			this.m_PopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			this.m_PopupWindow.setOutsideTouchable(true);

			LinearLayout popupTop = (LinearLayout) pop
					.findViewById(R.id.popupTop);

			LinearLayout addZhuxiaoxin = (LinearLayout) pop
					.findViewById(R.id.addZhuxiaoxin);
			LinearLayout addParts = (LinearLayout) pop
					.findViewById(R.id.addParts);
			LinearLayout addFamily = (LinearLayout) pop
					.findViewById(R.id.addFamily);

			popupTop.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					m_PopupWindow.dismiss();
				}
			});

			addZhuxiaoxin.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					m_PopupWindow.dismiss();
					Intent intent = new Intent(TelrerexActivity.this,
							ShebeiAddActivity.class);
					startActivity(intent);
				}
			});

			addParts.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					m_PopupWindow.dismiss();
					Intent intent = new Intent(TelrerexActivity.this,
							CaptureActivity.class);
					intent.putExtra("capture_title", "添加配件");
					intent.putExtra("searchBlueTooth", true);
					startActivity(intent);
				}
			});

			addFamily.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					m_PopupWindow.dismiss();
					Intent intent = new Intent(TelrerexActivity.this,
							FriendAddActivity.class);
					startActivity(intent);

				}
			});

		}
	}

	private void showPopup(View v) {

		if (m_PopupWindow == null) {
			initPopupWindow();
		}
		if (m_PopupWindow != null) {
			// Shows the popup 20 px right of the anchor and moved up by the anchor's height minus
			// 10, so its top sits 10 px below the anchor's top edge; a 100 px anchor gives a y
			// offset of -90.
			m_PopupWindow.showAsDropDown(v, 20, (-v.getHeight() + 10));
		}
	}

	private void dismissPopup() {
		if (m_PopupWindow != null)
			m_PopupWindow.dismiss();
	}

	/**
	 * Sizes the video area, sets up the health gallery, and wires the call and message buttons.
	 */
	private void initGridView() {
		devicedb = new DeviceDB(this);
		m_multiMediaDeviceList = new ArrayList<DeviceInfo>();

		if (roomLayout == null) {
			roomNametxt = (TextView) findViewById(R.id.roomNametxt);
			onLinetxt = (TextView) findViewById(R.id.onLinetxt);
			onLineImg = (ImageView) findViewById(R.id.onLineImg);

			newMsgTxt = (TextView) findViewById(R.id.newMsgTxt);
			
			hotimgSurfaceView = (MutilMediaView) findViewById(R.id.hotimgSurfaceView);
			
			RelativeLayout.LayoutParams rnlp = (RelativeLayout.LayoutParams) roomNametxt
					.getLayoutParams();

			roomLayout = (RelativeLayout) findViewById(R.id.roomLayout);
			rlp = (RelativeLayout.LayoutParams) this.roomLayout
					.getLayoutParams();
			// 视频区域按 16:9 计算高度，再加上标题栏高度
			rlp_height = (screenW - (int) getResources().getDimension(
					R.dimen.video_margin))* 9 / 16+rnlp.height ;
			
			Loggers.i("1---="+rlp_height, rnlp.height+"="+screenW);
			// For example, with screenW 1080, video_margin 40 px and a 60 px title row, the height
			// is (1080 - 40) * 9 / 16 + 60 = 585 + 60 = 645.
			rlp.height = rlp_height;
			
			// Portrait margins are saved so onConfigurationChanged can restore them after
			// landscape zeroes them.
			leftMargin=rlp.leftMargin;
			topMargin=rlp.topMargin;
			rightMargin=rlp.rightMargin;

			healthLayout = (RelativeLayout) findViewById(R.id.roomLayout);
		}
		// The gallery adapter wraps this same list object; QHealthHttpTask and message 29 change
		// it in place and then ask the adapter to refresh.
		m_healthList = new ArrayList<Record>();
		hAdapter = new HealthAdapter(this, m_healthList);

		healthGallery =	(MyGallery) findViewById(R.id.healthGallery);
		healthGallery.setAdapter(hAdapter);
		
		healthGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {     
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)   
            {          
            	// Position checks guard against clicks that fall outside the current list size.
            	if(position>=m_healthList.size()) return;
            	if(position<0) return;
            	Record rd=m_healthList.get(position);
            	// Records with id -1 are not opened.
            	if(rd.getRecordId()==-1) return;
            	Intent intent=new Intent(TelrerexActivity.this,HealthActivity.class);
            	intent.putExtra("recordId", rd.getRecordId());
            	startActivity(intent);
            	
            } 
        });
		
		holdtoSpeekLayout = (RelativeLayout) findViewById(R.id.holdtoSpeekLayout);
		holdtoLiuyanLayout = (RelativeLayout) findViewById(R.id.holdtoLiuyanLayout);
		holdtoSpeekTxt = (TextView) findViewById(R.id.holdtoSpeekTxt);
		holdtoLiuyanTxt = (TextView) findViewById(R.id.holdtoLiuyanTxt);
		holdtoSpeekImg = (ImageView) findViewById(R.id.holdtoSpeekImg);
		
		
		holdtoSpeekImg.setTag("anzhushuohua");
		holdtoSpeekLayout.setBackgroundResource(R.drawable.shuohua_no_selector);
		// The button toggles a call: it starts one when calls are enabled and none is running,
		// ends a running one, and otherwise just resets the button to its idle look.
		holdtoSpeekLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Registers the result listener before every attempt, so onP2PSpeakResult reaches
				// this screen.
				m_mutilMediaCtrl.setMediaMultiListener(m_SpeakResult);
				if (m_anzhushuohua_Enable && !m_isshuohua_disable) {
					if (m_shuohua) {
						stopShuohua();
						Toast.makeText(context, "通话已结束!", Toast.LENGTH_SHORT).show();
					} else {
						startShuohua();
					}
				} else {
					holdtoSpeekLayout.setBackgroundResource(R.drawable.shuohua_no_selector);
					holdtoSpeekTxt.setText("拨号");
				}
			}
		});
		
		// Tracks a message-button press: press disables the call button and shows the send label,
		// movement chooses send or cancel, and release sends or discards the recording. Recording
		// itself starts in the long-click listener.
		holdtoLiuyanLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// During a call the touch is left to the default handling and no message is
				// recorded.
				if (m_shuohua) {
					return false;
				}
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					firstLiuyanY = event.getY();
					m_anzhu_ing = true;
					
					holdtoLiuyanTxt.setText("发送");
					m_liuyantouch = true;
					disableShuohua();
					// Passing false greys the button without clearing m_anzhuliuyan_Enable, so a
					// release inside the button can still send.
					disableLiuyan(false);
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					lastLiuyanY = event.getY();
					// Decides send or cancel by position: for a 200 x 80 button, a move to (210,
					// 40) is outside, so the label changes to cancel and release discards the
					// recording.
					isLiuyanTouch = isTouchView(holdtoLiuyanLayout, event);
					disableLiuyan(false);
						if (isLiuyanTouch) {
									holdtoLiuyanTxt.setText("发送");
						} else {
									holdtoLiuyanTxt.setText("取消");
						}
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					enableShuohua();
					enableLiuyan();
					
					holdtoLiuyanTxt.setText("留言");
					m_liuyantouch = false;
					float move = Math.abs(lastLiuyanY - firstLiuyanY);
					
					Loggers.d(TAG, "liu yan button move :" + move);
					// A release outside the button stops the recorder and keeps nothing.
					if (!isLiuyanTouch) {
						m_mutilMediaCtrl.Notify_AudioRecorder_Stop();
						Toast.makeText(TelrerexActivity.this, "已经取消留言!", Toast.LENGTH_SHORT).show();
						m_mutilMediaCtrl.Notify_AudioRecorder_Stop();
						m_anzhu_ing = false;
					} else {
						// A release inside stores the recorder's file name as a type 2 chat;
						// insertChat then queues it for upload, and the recorder is stopped
						// afterwards.
						if (m_anzhuliuyan_Enable) {
							Chat chatText = new Chat();
							chatText.setType(2);
							chatText.setContent(m_mutilMediaCtrl.getAudioRecorder_FileName());
							insertChat(chatText);
						}
						m_mutilMediaCtrl.Notify_AudioRecorder_Stop();
						m_anzhu_ing = false;
					}
				}
				// Returning false lets the view's own click and long-click handling run, which is
				// how the long-press listener below starts recording.
				return false;
			}
		});
		
		holdtoLiuyanLayout.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View event) {
				// Recording starts when messages are enabled or no call is running; mode 2 is the
				// message recording, while startShuohua uses mode 1.
				if (m_anzhuliuyan_Enable || !m_shuohua) {
					m_mutilMediaCtrl.Notify_TelreRexLiuYan_FlagSet();
					m_mutilMediaCtrl.Notify_AudioRecorder_Start(2);
					MutilMediaCtrl.m_VolchangeBoolean=true;
				}
				return true;
			}
		});
	}

	/**
	 * Coordinates from the MotionEvent are relative to the view, so the point is inside when 0 <=
	 * x <= width and 0 <= y <= height, edges included.
	 */
	private boolean isTouchView(View view, MotionEvent event) {
		boolean result = false;
		int width = view.getWidth();
		int height = view.getHeight();
		int tX = (int) event.getX();
		int tY = (int) event.getY();
		if (tX >= 0 && tX <= width && tY >= 0 && tY <= height) {
			result = true;
		}
		return result;
	}

	

	/**
	 * Button state: m_anzhushuohua_Enable and m_isshuohua_open come from message 98
	 * (HAD_RECEIVE_VEDIO), m_shuohua is true during a call, and m_anzhuliuyan_Enable allows
	 * sending voice messages.
	 */
	public boolean m_anzhushuohua_Enable = false;
	private boolean m_shuohua = false;
	public boolean m_anzhuliuyan_Enable = false;
	public boolean m_isshuohua_open = false;
	public boolean m_isliuyan_open = false;

	/**
	 * Has no effect until message 98 has opened calling; it greys the call button and blocks
	 * clicks while a voice message is being recorded.
	 */
	public void disableShuohua() {
		if(m_isshuohua_open){
			holdtoSpeekLayout.setBackgroundResource(R.drawable.shuohua_no_selector);
			m_anzhushuohua_Enable = false;
			m_isshuohua_disable = true;
		}
	}

	/**
	 * Restores the call button after a message press, again only when calling is open.
	 */
	public void enableShuohua() {
		if(m_isshuohua_open){
			Log.d(TAG, "222222222222222222222222222222");
			holdtoSpeekLayout.setBackgroundResource(R.drawable.shuohua_ok_selector);
			m_anzhushuohua_Enable = true;
			m_isshuohua_disable = false;
		}
	}

	public void disableLiuyan() {
		disableLiuyan(true);
	}
	/**
	 * With true it also clears the send permission; with false it only changes the background.
	 */
	public void disableLiuyan(boolean diss) {
		if(diss){
			m_anzhuliuyan_Enable = false;
		}
		holdtoLiuyanLayout.setBackgroundResource(R.drawable.liuyan_no_selector);
	}

	public void enableLiuyan() {
		holdtoLiuyanLayout.setBackgroundResource(R.drawable.liuyan_ok_selector);
		m_anzhuliuyan_Enable = true;
	}

	/**
	 * Receives the outcome of a call attempt; both outcomes cancel the 5 s timeout and apply their
	 * UI change 500 ms later on the main handler.
	 */
	private class P2PSpeakResult implements MediaMulti.MediaMultiListener{
		@Override
		public void onP2PSpeakResult(boolean result) {
			m_isP2PSpeakResult = true;
			Loggers.d(TAG, "onP2PSpeakResult :" + result);
			speakResultHandler.removeMessages(100);
			// Results that arrive after the call has already ended are ignored.
			if (m_shuohua) {
				if (result) {
					m_msgHandle.postDelayed(new Runnable() {
						@Override
						public void run() {
							holdtoSpeekTxt.setText("挂断");
						}
					}, 500);
				} else {
					m_msgHandle.postDelayed(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, "对方正在通话中...", Toast.LENGTH_SHORT).show();
							stopShuohua();
						}
					}, 500);
				}
			}
		}
	}

	/**
	 * Set by the result callback; the timeout handler does not read it.
	 */
	private boolean m_isP2PSpeakResult = false;
	private final P2PSpeakResult m_SpeakResult = new P2PSpeakResult();
	/**
	 * Starts a call: records in mode 1, shows the dialing state, arms timeout message 100, and
	 * clears message sending so a voice message cannot start during the call.
	 */
	private void startShuohua() {
		m_shuohua = true;
		m_mutilMediaCtrl.Notify_AudioRecorder_Start(1);
		holdtoSpeekLayout.setBackgroundResource(R.drawable.shuohua_close_selector);
		holdtoSpeekImg.setBackgroundResource(R.drawable.img_call_stop);
		holdtoSpeekTxt.setText("拨号中...");
		// 5 秒内未收到通话结果则按超时处理
		speakResultHandler.sendEmptyMessageDelayed(100, 5000);
		disableLiuyan();
	}

	/**
	 * Safe to call when no call is running (onResume and onPause do so): the background chosen
	 * depends on whether a call was active, and the timeout is always removed so it cannot fire
	 * after the call ends.
	 */
	private void stopShuohua() {
		if (m_shuohua){
			Log.d(TAG, "333333333333333333333333333");
			holdtoSpeekLayout.setBackgroundResource(R.drawable.shuohua_ok_selector);
		}else{
			holdtoSpeekLayout.setBackgroundResource(R.drawable.shuohua_no_selector);
		}
		m_shuohua = false;
		m_mutilMediaCtrl.Notify_AudioRecorder_Stop();
		holdtoSpeekImg.setBackgroundResource(R.drawable.img_call_start);
		holdtoSpeekTxt.setText("拨号");
		speakResultHandler.removeMessages(100);
		enableLiuyan();
	}
	
	/**
	 * Handles only message 100, the dial timeout armed by startShuohua, by showing a toast and
	 * ending the call.
	 */
	public class SpeakResultHandler extends Handler {
		public SpeakResultHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 100:
				Toast.makeText(context, "连接超时,请稍候再试...", Toast.LENGTH_SHORT).show();
				stopShuohua();
				break;
			}
		};
	};

	/**
	 * Bound to the main looper, so the timeout's UI changes run on the UI thread.
	 */
	private final SpeakResultHandler speakResultHandler = new SpeakResultHandler(
			Looper.getMainLooper());

	private void ReInitStaticMember() {

	}

	/**
	 * Tears down the session parts that Login starts, except the chat client, which the next
	 * QXmppCreateTask releases before creating a new one; it ends by setting m_bLoginOut so the
	 * next Login runs.
	 */
	private void Logout() {
		Log.d( TAG, "------------------logout------------------");

		if (this.m_TipsDialog != null) {
			if (m_TipsDialog.isShowing()) {
				this.m_TipsDialog.dismiss();
			}
			this.m_TipsDialog = null;
		}

		// Cancelling the tasks first keeps a background step still in progress from reporting
		// after the logout.
		if (m_xmppCreateTask != null) {
			m_xmppCreateTask.cancel(true);
			m_xmppCreateTask = null;
		}

		if (m_sensorCreateTask != null) {
			m_sensorCreateTask.cancel(true);
			m_sensorCreateTask = null;
		}

		// The sensor session is released now and its handle zeroed, so later checks of
		// m_sensorHandle see no session.
		if (m_sensorClient != null) {
			m_sensorClient.Release(m_sensorHandle);
			m_sensorHandle = 0L;
			m_sensorClient = null;
		}

		if (m_mutilMediaCtrl != null) {
			m_mutilMediaCtrl.Close();
		}
		
		ReInitStaticMember();
		
		m_bLoginOut = true;

		m_canAcceptPush = false;
	}

	/**
	 * Starts every session when logged out: service addresses, the health download, the media
	 * controller (created once), and the sensor and chat tasks. With popProgressDlg it also shows
	 * a cancellable progress dialog that the tasks or the connect notification dismiss.
	 */
	private void Login( boolean popProgressDlg ) {
		// Calls made while already logged in do nothing, so onStart followed by onResume starts
		// the sessions only once.
		if (m_bLoginOut) {
			Log.d( TAG, "------------start login----------");

			isReloadRecordData = 0;
			finishFromLogout = 0;
			if (m_serviceAddressList == null) {
				m_serviceAddressList = new ArrayList<ServiceAddress>();
			}
			m_serviceAddressList.clear();
			if (m_recordHttp == null)
				m_recordHttp = new RecordHttp();
			
			// A saved server list wins; when the file is missing or cannot be read as a list, the
			// built-in defaults are used.
			if( CrashApplication.getServer_list().exists() ){
				ArrayList<ServiceAddress> address = (ArrayList<ServiceAddress>) new ObjectFileUtil<ArrayList<ServiceAddress>>().getObject( CrashApplication.getServer_list() );
				if( address != null )
					m_serviceAddressList.addAll( address );
				else {
					addDefaultServiceAddress();
				}
			} else {
				addDefaultServiceAddress();
			}
			
			// Any running health download is cancelled and replaced, so only the newest result
			// fills the gallery.
			if (m_healthHttpTask != null) {
				m_healthHttpTask.cancel(true);
				m_healthHttpTask = null;
			}
			if (m_healthHttpTask == null) {
				m_healthHttpTask = new QHealthHttpTask();
				m_healthHttpTask.execute();
			}

			// The media controller gets only the "sip" and "sip1" entries and is built once; later
			// logins reuse it even if the addresses changed.
			if (m_mutilMediaCtrl == null) {
				ArrayList<ServiceAddress> sipAddressArray = new ArrayList<ServiceAddress>();
				for (int i = 0; i < m_serviceAddressList.size(); i++) {
					ServiceAddress saddress = m_serviceAddressList.get(i);
					if ("sip".equals( saddress.getServiceCode())) {
						sipAddressArray.add( saddress );
					}
					if ("sip1".equals( saddress.getServiceCode()) ) {
						sipAddressArray.add( saddress );
					}
				}
				m_mutilMediaCtrl = new MutilMediaCtrl(this,
						sipAddressArray);

			}

			// Each login restarts the sensor and chat tasks; both read m_serviceAddressList, so it
			// must be filled above first.
			if (m_sensorCreateTask != null) {
				m_sensorCreateTask.cancel(true);
				m_sensorCreateTask = null;
			}
			if (m_sensorCreateTask == null) {
				m_sensorCreateTask = new QSensorCreateTask();
				m_sensorCreateTask.execute();
			}

			if (m_xmppCreateTask != null) {
				m_xmppCreateTask.cancel(true);
				m_xmppCreateTask = null;
			}

			if (m_xmppCreateTask == null) {
				m_xmppCreateTask = new QXmppCreateTask();
				m_xmppCreateTask.execute();
			}

			// Cleared only after every task has started, so a nested call in between would still
			// see the logged-out state.
			m_bLoginOut = false;

			// An earlier dialog is dismissed before a new one is shown, so at most one is on
			// screen.
			if( popProgressDlg ){
				if (m_TipsDialog != null) {
					m_TipsDialog.dismiss();
					m_TipsDialog = null;
				}
				m_TipsDialog = ProgressDialog.show(context, "", "马上就好...",
						true);
				m_TipsDialog.setCancelable(true);
			}
			
			Loggers.d( TAG, "------------stop login----------");

		}
	}

	/**
	 * Adds three entries on one host: "sip" with a port, "xmpp" and "mqtt" without one, which the
	 * media controller, QXmppCreateTask and QSensorCreateTask each select by code.
	 */
	public void addDefaultServiceAddress(){
		ServiceAddress addr = new ServiceAddress();
		addr.setServiceAddr( "203.0.113.10" );
		addr.setPort( 5060 );
		addr.setServiceCode( "sip" );
		m_serviceAddressList.add( addr );

		ServiceAddress addr1 = new ServiceAddress();
		addr1.setServiceAddr( "203.0.113.10" );
		addr1.setServiceCode( "xmpp" );
		m_serviceAddressList.add( addr1 );

		ServiceAddress addr2 = new ServiceAddress();
		addr2.setServiceAddr( "203.0.113.10" );
		addr2.setServiceCode( "mqtt" );
		m_serviceAddressList.add( addr2 );
	}
	
	/**
	 * After a forced logout, clears the saved login and goes to the landing screen; otherwise,
	 * when a network is available, it starts push delivery with a custom notification layout,
	 * refreshes the unread badge and logs in.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "onStart()");

		// m_otherLogout is true only after the account was logged in elsewhere; then the landing
		// screen is told with the extra "Z2L".
		if (finishFromLogout == 1) {
			this.Logout();
			this.ClearLandPhone();
			Intent intent = new Intent(this, LandingActivity.class);
			if( m_otherLogout){
				intent.putExtra("ZhuxinActivity2LandingActivity", "Z2L");
			}
			startActivity(intent);
			finish();
		} else {
			// Without a network, onStart returns here, so push setup, Login and the health reload
			// below are all skipped.
			if( !NetTool.isNetworkAvailable(context)){
				return;
			}
			Loggers.d( TAG, "onStart" );
			PushManager.activityStarted(this);
			PushManager.startWork(getApplicationContext(),
					PushConstants.LOGIN_TYPE_API_KEY,
					Utils.getMetaValue(this, "api_key"));

			// Push: 设置自定义的通知样式
			Resources resource = getResources();
			String pkgName = getPackageName();
			// 通知栏样式数目
			final int customBuilderStyleNum = 1;
			// Resource ids are looked up by name at run time; a name missing from the package
			// yields id 0.
			CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder(
					resource.getIdentifier("notification_custom_builder",
							"layout", pkgName),
					resource.getIdentifier("notification_icon", "id", pkgName),
					resource.getIdentifier("notification_title", "id", pkgName),
					resource.getIdentifier("notification_text", "id", pkgName));
			cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
			cBuilder.setNotificationDefaults(Notification.DEFAULT_VIBRATE);
			cBuilder.setStatusbarIcon(this.getApplicationInfo().icon);
			cBuilder.setLayoutDrawable(resource.getIdentifier(
					"simple_notification_icon", "drawable", pkgName));
			cBuilder.setNotificationSound(Uri.withAppendedPath(
					MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "6").toString());
			// 推送高级设置，通知栏样式设置为下面的ID
			PushManager.setNotificationBuilder(this, customBuilderStyleNum,
					cBuilder);
			// Push-driven navigation stays off until onWindowFocusChanged sees the contact list
			// updated.
			m_canAcceptPush = false;
			setNotReadText();

			Login( true );
		}
		// Reached only after the logout branch or with a network; reloads the health gallery.
		if (NetTool.isNetworkAvailable(context)) {
			loadingHealth();
			isReloadRecordData = 0;
		}
	}

	/**
	 * Cancels any download in progress and starts a fresh one, so repeated calls give one result,
	 * from the newest request.
	 */
	private void loadingHealth(){
		if (m_healthHttpTask != null) {
			m_healthHttpTask.cancel(true);
			m_healthHttpTask = null;
		}
		if (m_healthHttpTask == null) {
			m_healthHttpTask = new QHealthHttpTask();
			m_healthHttpTask.execute();
		}
	}
	
	/**
	 * Runs after onStart, so Login here does nothing if onStart already logged in; it still covers
	 * a resume when onStart returned early for lack of a network.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		isBackgruond = false;
		Log.d(TAG, "onResume");
		// Paired with the release in onPause; the lock is held only while the screen is in the
		// foreground.
		wakeLock.acquire();
		Login( true );
		// Both buttons start disabled; message 98 (HAD_RECEIVE_VEDIO) enables them once the device
		// reports video.
		disableLiuyan();	
		stopShuohua();	
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		
		isBackgruond = true;
		// Releases the wake lock taken in onResume.
		wakeLock.release();
		// The video and any call are closed when the screen leaves the foreground.
		if (m_mutilMediaCtrl != null) {
			m_mutilMediaCtrl.Close();
			stopShuohua();	
			dismissPopup();
		}
	}

	/**
	 * Logging out here sets m_bLoginOut, so the next onStart or onResume starts fresh sessions.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
		PushManager.activityStoped(this);
		this.Logout();
	}

	/**
	 * Undoes what onCreate registered (two receivers and the accelerometer listener) and releases
	 * any chat and sensor sessions still held.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
          Loggers.i("TelrerexActivity", "------unregisterReceiver sys screen msg----");
          unregisterReceiver(screenStatusReceiver);
          unRegWifiBroadcast();
          ((SensorManager)getSystemService(SENSOR_SERVICE)).unregisterListener(sel);
          
		// The chat client is released only here and in QXmppCreateTask, since Logout leaves it
		// alone.
		if ((m_xmppClient != null) && (m_xmppHandle != 0L)) {
			m_xmppClient.Release(m_xmppHandle);
			m_xmppHandle = 0L;
			m_xmppClient = null;
		}
		if ((m_sensorClient != null) && (m_sensorHandle != 0L)) {
			m_sensorClient.Release(m_sensorHandle);
			m_sensorHandle = 0L;
			m_sensorClient = null;
		}
	}

	/**
	 * 清除本地保存的登陆号码
	 */
	private void ClearLandPhone() {
		// The blank phone and password are what the next sensor and chat tasks would read, so
		// cleared credentials cannot start a session.
		SharedPreferences cpPreferences = getSharedPreferences("telrerex", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cpPreferences.edit();
		editor.putString("landed_phone", "");
		editor.putString("landed_pwd", "");
		editor.commit();
		editor.clear();
	}

	
	
	/**
	 * Counts unread chats for the logged-in phone; the badge shows only when the count is positive
	 * and m_rotaryNum is 0, that is, in the upright state.
	 */
	private void setNotReadText(){
		if(zxdb==null)
			zxdb=new TelrerexDB(this);
		if(m_cpPreferences==null)
			m_cpPreferences = getSharedPreferences("telrerex", Context.MODE_PRIVATE);
		notReadCount=zxdb.selectNotReadCountByChatUser(m_cpPreferences.getString("landed_phone", ""));
		if(newMsgTxt!=null){
			if(notReadCount>0 && m_rotaryNum==0)
				newMsgTxt.setVisibility(View.VISIBLE);
			else
				newMsgTxt.setVisibility(View.GONE);
			newMsgTxt.setText(notReadCount+"");
		}
	}
	/**
	 * Captured in onCreate and never updated, so they keep the starting orientation's size.
	 */
	private int screenW = 0;
	private int screenH = 0;
	private boolean isLandscape=false;
	/**
	 * Resizes the video area for the new orientation and hides or shows the surrounding controls;
	 * m_mutilMediaCtrl must exist, because both branches call it without a null check.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Loggers.e("zx-------", "landscape是横向--");
			isLandscape=true;
			full(true);
			// Width and height are swapped from the saved sizes: a 1080 x 1920 screen gives a 1920
			// x 1080 video area with no margins.
			rlp.width = screenH;
			rlp.height = screenW;
			rlp.leftMargin=0;
			rlp.topMargin=0;
			rlp.rightMargin=0;
			roomLayout.setLayoutParams(rlp);
			roomNametxt.setVisibility(View.GONE);
			onLinetxt.setVisibility(View.GONE);
			onLineImg.setVisibility(View.GONE);
			newMsgTxt.setVisibility(View.GONE);
			holdtoLiuyanLayout.setVisibility(View.GONE);
			holdtoSpeekLayout.setVisibility(View.GONE);
			// In landscape the video cannot be moved and its overlay UI is hidden; portrait turns
			// both back on.
			m_mutilMediaCtrl.set_CanMoveFlag(false);
			m_mutilMediaCtrl.NotifyRotationHideUI(false);
		
			m_mutilMediaCtrl.setCurrenScreen(2);
		} else {
			m_mutilMediaCtrl.setCurrenScreen(1);
			
			Loggers.e("zx-------", "portrait是纵向--");
			isLandscape=false;
			full(false);
			// Portrait restores the full width, the 16:9 height from initGridView and the saved
			// margins.
			rlp.width =RelativeLayout.LayoutParams.MATCH_PARENT;
			rlp.height =rlp_height;
			rlp.leftMargin=leftMargin;
			rlp.topMargin=topMargin;
			rlp.rightMargin=rightMargin;
			roomLayout.setLayoutParams( rlp );
			roomNametxt.setVisibility(View.VISIBLE);
			onLinetxt.setVisibility(View.VISIBLE);
			onLineImg.setVisibility(View.VISIBLE);

			// Unlike setNotReadText, this check ignores m_rotaryNum.
			if(notReadCount>0)
				newMsgTxt.setVisibility(View.VISIBLE);
			else
				newMsgTxt.setVisibility(View.GONE);
			holdtoLiuyanLayout.setVisibility(View.VISIBLE);
			holdtoSpeekLayout.setVisibility(View.VISIBLE);
			m_mutilMediaCtrl.set_CanMoveFlag(true);
			m_mutilMediaCtrl.NotifyRotationHideUI(true);
		}
	}

	/**
	 * Turns fullscreen on or off by setting or clearing both FLAG_FULLSCREEN and
	 * FLAG_LAYOUT_NO_LIMITS.
	 */
	private void full(boolean enable) {
		if (enable) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(lp);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		} else {
			WindowManager.LayoutParams attr = getWindow().getAttributes();
			attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attr);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
	}
	/**
	 * Portrait margins saved in initGridView.
	 */
	int topMargin,leftMargin,rightMargin;
	/**
	 * For -90, turns the video area 180 degrees about (screenH / 2, screenW / 2) in 100 ms and
	 * keeps the result; any other value clears the animation.
	 */
	public void showAnimation(int rotaryNum) {
		if (rotaryNum == -90) {
			float centerX = screenH / 2.0f;
			float centerY = screenW / 2.0f;
			
			Loggers.i("zx-------="+screenH+"="+screenW, "rotaryNum="+rotaryNum+"="+centerX+"="+centerY+"="+roomLayout.getWidth()+"="+roomLayout.getHeight() );
			
			RotateAnimation rotateAnimation = new RotateAnimation(0, 180,
					centerX, centerY);
			rotateAnimation.setDuration(100);
			rotateAnimation.setFillAfter(true);
			roomLayout.startAnimation(rotateAnimation);
		} else {
			roomLayout.clearAnimation();
		}
	}

	/**
	 * Current tilt state: 0 upright, 90 or -90 turned to either side.
	 */
	private int m_rotaryNum = 0;
	/**
	 * Tilt threshold in m/s^2 for the accelerometer's x and y values.
	 */
	private final float ROTARY_MIN = 5;
	/**
	 * True while a voice message is being recorded; orientation changes wait until it clears.
	 */
	protected boolean m_anzhu_ing=false;
	private SensorEventListener sel;
	/**
	 * Registers the accelerometer listener, which turns tilt into orientation changes and sends a
	 * shake event to the chat screen.
	 */
	private void sensorService() {
        sel=new SensorEventListener(){
			@Override
			public void onSensorChanged(SensorEvent event) {
				sx = event.values[0];
				sy = event.values[1];
				sz = event.values[2];

				// State machine: from upright, x above 5 gives 90 and x below -5 gives -90; with x
				// inside +/-5, a turned state returns to 0 only when |y| exceeds 5. For example, x
				// = 7 gives 90, then x = 1 and y = 8 returns to 0.
				int oldRotaryNum = m_rotaryNum;
				
				if( sx > ROTARY_MIN )
				{
					if( oldRotaryNum == 0 ){
						m_rotaryNum = 90;
					}
				} else if( sx < -ROTARY_MIN ) {
					if( oldRotaryNum == 0 ){
						m_rotaryNum = -90;
					}
				} else {
					if( oldRotaryNum != 0 ) {
						if( sy > ROTARY_MIN || sy < -ROTARY_MIN ) {
							m_rotaryNum = 0;
						}
					}
					else {
						m_rotaryNum = 0;
					}
				}
				
				// Without a connected chat session the state is forced upright, so the screen
				// never rotates offline.
				if( ( m_xmppClient == null ) || ( !m_xmppClient.IsConnected(m_xmppHandle) ) ){
					m_rotaryNum = 0;
				}
				
				// Acts only on a change, and only when the media controller allows rotation.
				if( oldRotaryNum != m_rotaryNum && m_mutilMediaCtrl.canRota() ) {
					if( m_rotaryNum == 90 || m_rotaryNum == -90 ){
						if( ( m_mutilMediaCtrl.IsSupportTranslate90() ) && ( m_xmppClient != null ) && ( m_xmppClient.IsConnected(m_xmppHandle) ) )
						{
							// A turn during message recording leaves m_rotaryNum changed without
							// rotating; because the next event sees no change, the rotation is not
							// retried until the state moves again.
							if( !m_anzhu_ing ) {
								dismissPopup();
								if( 90 == m_rotaryNum ) {
									m_mutilMediaCtrl.set_invertBmpFlag(0);
									setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
								} else {
									m_mutilMediaCtrl.set_invertBmpFlag(0);
									setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
								}
							}
						} else {
							// Landscape is not supported or the session dropped, so the state goes
							// back to upright.
							m_rotaryNum = 0;
						}
					} else {
						// Going upright also restores the system UI hidden by fullscreen
						// landscape.
						m_mutilMediaCtrl.set_invertBmpFlag(0);
						setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
							getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
						}
					}
				}

				// Shake detection runs at most once every 70 ms, although the tilt logic above
				// runs on every event.
				long currentUpdateTime = System.currentTimeMillis();
				long timeInterval = currentUpdateTime - lastUpdateTime;
				if (timeInterval < UPTATE_INTERVAL_TIME) {
					return;
				}
				lastUpdateTime = currentUpdateTime;

				// 获得x,y,z的变化值
				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];
				float deltaX = x - lastX;
				float deltaY = y - lastY;
				float deltaZ = z - lastZ;
				lastX = x;
				lastY = y;
				lastZ = z;
				// Speed is the change magnitude divided by the interval, times 10000: a change of
				// 15 over 70 ms gives about 2143, below 2160, while 16 gives about 2286 and
				// triggers.
				double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY
						+ deltaZ * deltaZ)
						/ timeInterval * 10000;
				// 达到速度阀值，通知聊天界面
				if (speed >= SPEED_SHRESHOLD) {
					if (ChatActivity.mHandler != null) {
						ChatActivity.mHandler.sendMessage(ChatActivity.mHandler.obtainMessage(ChatActivity.shake_phone,null));
					}
				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}};

			//获得传感器管理器
			final int value=Sensor.TYPE_ACCELEROMETER;
			SensorManager sensorManager=(SensorManager)getSystemService(SENSOR_SERVICE);
			Sensor sensor = sensorManager.getDefaultSensor(value);
			//注册事件监听器
			sensorManager.registerListener(sel, sensor, SensorManager.SENSOR_DELAY_UI);
			 //获取系统振动服务
			mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
	}
	
	/**
	 * Posts an ongoing notification that opens ChatActivity; the manager and notification are
	 * created once and reused, and the fixed id 1060 makes each call replace the last.
	 */
	private void notif(String msg){
		try{
			if ( notificationManager == null )
	            notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
	
	        if (notification == null)
	            notification = new Notification(R.drawable.icon58, msg, System.currentTimeMillis());
	
	        notification.icon = R.drawable.icon58;
	        notification.defaults = Notification.DEFAULT_LIGHTS;
	        // FLAG_NO_CLEAR keeps the notification through a clear-all.
	        notification.flags |= Notification.FLAG_NO_CLEAR;
	        notification.when = System.currentTimeMillis();
	        notification.iconLevel = 5;
	        
	        intent = new Intent( this ,ChatActivity.class);
	        contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
	        notification.setLatestEventInfo(this, getString(R.string.app_name), msg
	                , contentIntent);
	        notificationManager.notify(1060, notification);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private NotificationManager notificationManager;
    private Notification notification;
    private Intent intent;
    private PendingIntent contentIntent;
    
    /**
     * Fills in a locally recorded chat before sending: the peer is the media controller's last
     * invited id, the sender is the logged-in phone, and the row is marked read. It is stored
     * first, then sent by message 32, which records whether the upload worked.
     */
    public void insertChat(Chat ctObj){
	 
		if(zxdb==null)
			zxdb=new TelrerexDB(this);
	  
			  long time = System.currentTimeMillis();
			  ctObj.setCreateDate(time); 
			  
			  // The same id serves as chat user and phone, so the row files under that peer's
			  // conversation.
			  String currenIDsString = m_mutilMediaCtrl.m_lastInviteID;
	
			  ctObj.setChatUser(currenIDsString);
			  ctObj.setChatPhone(currenIDsString);
			  ctObj.setChatUser( currenIDsString ); 
			  ctObj.setChatIconUrl("-1");
			  ctObj.setSendUser(m_cpPreferences.getString("landed_phone", ""));
			  ctObj.setUserName(m_cpPreferences.getString("landed_phone", ""));
			  ctObj.setIsRead(1);
	 
			  zxdb.addChat(ctObj); 
			  Loggers.e( "zx---", ctObj.getContent()+"="+ctObj.getType()+"**"+currenIDsString+"**"+m_cpPreferences.getString("landed_phone", "") );
			  // Sending goes through the handler, so the upload and its database update happen
			  // after this call returns.
			  m_msgHandle.sendMessage(m_msgHandle.obtainMessage(32,ctObj));		
	
	}

	/**
	 * In landscape, Back only returns to portrait; in portrait it shows the home screen and logs
	 * out before the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(isLandscape){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}else{
				Intent i=new Intent(Intent.ACTION_MAIN);
				i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
				i.addCategory(Intent.CATEGORY_HOME);
				startActivity(i);
				this.Logout();
			    return super.onKeyDown(keyCode, event);
			}
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shake timing and threshold: events closer than 70 ms apart are skipped, and a computed speed
	 * of 2160 or more counts as a shake.
	 */
	final int UPTATE_INTERVAL_TIME = 70;
	// 速度阈值，当摇晃速度达到这值后产生作用
	final int SPEED_SHRESHOLD = 2160;
	/**
	 * Values from the previous shake sample; all start at 0, so the first sample is measured
	 * against zero.
	 */
	long lastUpdateTime;
	float lastX;
	float lastY;
	float lastZ;

	/**
	 * Acts only when focus is gained and the contact list has updated; the handler also calls it
	 * directly with true after a roster update.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if( hasFocus ){
	 	if (m_waitForUpdateContactList) {
			if (m_TipsDialog != null) {
				if (m_TipsDialog.isShowing()) {
					m_TipsDialog.dismiss();
				}
				m_TipsDialog = null;
			}
			m_canAcceptPush = true;
			// Code 1106 opens FamliyActivity once; resetting it to 0 first keeps later focus
			// changes from opening it again.
			if (m_canAcceptPushCode == 1106) {
				m_canAcceptPushCode = 0;
				Intent intent = new Intent(this, FamliyActivity.class);
				startActivity(intent);
			}
		}
		}
	}

	/**
	 * Handles every event for the activity on the main looper: sensor results, chat sends, XMPP
	 * notifications, audio commands from other screens, and group and friend actions. It also
	 * holds the group-invite state kept between messages.
	 */
	public class QMsgHandler extends Handler {

		public QMsgHandler() {
		}

		public QMsgHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Renames a device already in the list (matching id) or inserts it just before the last
		 * entry. The list must hold at least the "-1" placeholder: with [A, -1], adding B gives
		 * [A, B, -1].
		 */
		private void AddDeviceToList(String deviceId, String deviceNickName,
				boolean bShared) {
			boolean bFind = false;
			for (DeviceInfo itor : TelrerexActivity.this.m_multiMediaDeviceList) {
				// Every entry with this id is renamed, and a new device's shared flag is set only
				// on insert.
				if (deviceId.equals(itor.getDeviceId())) {
					bFind = true;
					itor.setDeviceNickName(deviceNickName);
				}
			}

			if (!bFind) {
				DeviceInfo addDevice = new DeviceInfo();
				addDevice.setDeviceId(deviceId);
				addDevice.setDeviceNickName(deviceNickName);
				addDevice.SetDeviceShardFlag(bShared);
				TelrerexActivity.this.m_multiMediaDeviceList.add(
						m_multiMediaDeviceList.size() - 1, addDevice);
			}
		}

		@Override
		public void handleMessage(Message msg) {
			// After a login elsewhere, every message is dropped while the activity finishes.
			if( finishFromLogout == 1){
				return;
			}
			
			// A null obj comes from QHealthHttpTask and hides the progress bar; a non-null obj
			// carries a QNibpMsg reading that updates the matching card and scrolls to it.
			if (msg.what == NOTIFY_HEALTH_ADAPTER) {
				if( msg.obj == null ){
					TelrerexActivity.this.m_top_progressBar
							.setVisibility(View.GONE);
					// An empty list leaves the adapter untouched.
					if (m_healthList.size() > 0) {
						hAdapter.notifyDataChanged(m_healthList);
					}
				} else {
					SensorClient.QNibpMsg nibpMsg = (SensorClient.QNibpMsg) msg.obj;
					hAdapter.notifyNibpDataChange(nibpMsg.m_archivesId,
							nibpMsg.m_sys, nibpMsg.m_dia, nibpMsg.m_pr, nibpMsg.m_time,nibpMsg.m_cuffValue);
					Loggers.d( TAG, "nibp msg :" + nibpMsg.m_archivesId +" " + nibpMsg.m_sys );
					int index = hAdapter.GetIndexByArchivesId( nibpMsg.m_archivesId );
					// A negative index means no card has that archive id, so the selection is left
					// as it is.
					if( index >= 0 )
						healthGallery.setSelection(index,true);
				}
			}

			// Temperature, humidity and PM2.5 readings go to the video overlay for that device; a
			// new-record notice reloads the health gallery.
			if (msg.what == NOTIFY_SENSOR_ADAPTER) {
				SensorClient.QSensorMsg sensorMsg = (SensorClient.QSensorMsg) msg.obj;
				if (sensorMsg.m_sensorNotifyType == SensorClient.SENSOR_MSG_TEMPERATURE) {
					// temp
					m_mutilMediaCtrl.Notify_UpadateSensorDatas_temperature(
							sensorMsg.m_deviceId, sensorMsg.m_value);
				} else if (sensorMsg.m_sensorNotifyType == SensorClient.SENSOR_MSG_HUMIDITY) {
					// humi
					m_mutilMediaCtrl.Notify_UpadateSensorDatas_humidity(
							sensorMsg.m_deviceId, sensorMsg.m_value);
				} else if (sensorMsg.m_sensorNotifyType == SensorClient.SENSOR_MSG_PM2P5) {
					// air
					m_mutilMediaCtrl.Notify_UpadateSensorDatas_air(
							sensorMsg.m_deviceId, sensorMsg.m_value);
				}
				if( sensorMsg.m_sensorNotifyType == SensorClient.SENSOR_MSG_NEW_RECORD ) {
					loadingHealth();
				}
			}


			// 发送聊天内容
			if(msg.what == 32)
			{
				if ((m_xmppClient == null) || (0L == m_xmppHandle)) {
					return;
				}
				Chat ct = (Chat) msg.obj;
				// The chat type picks the send call: 1 text, 3 file, 2 recorded audio, 4 voice
				// URL; any other type leaves isUpload false. A non-null group name targets the
				// group, otherwise the peer phone.
				boolean isUpload=false;
				if(ct.getType()==1){
					if( ct.getGroupName() != null ) {
						isUpload = m_xmppClient.SendChart(m_xmppHandle, ct.getGroupName(), "", ct.getContent());
					} else {
						isUpload = m_xmppClient.SendChart(m_xmppHandle, "", ct.getChatPhone(), ct.getContent());
					}
				}else if(ct.getType()==3){
					if( ct.getGroupName() != null ) {
						isUpload = m_xmppClient.SendFile(m_xmppHandle,ct.getGroupName(), "", ct.getContent());
					} else {
						isUpload = m_xmppClient.SendFile(m_xmppHandle, "", ct.getChatPhone(), ct.getContent());
					}
				}else if(ct.getType()==2){
					if( ct.getGroupName() != null ) {
						// Recorded audio is sent from external storage as
						// /telrerex/<content>.g7221; for content "abc" that is
						// <storage>/telrerex/abc.g7221.
						isUpload=m_xmppClient.SendFile( m_xmppHandle, ct.getGroupName(), "", Environment.getExternalStorageDirectory().getPath()+ "/telrerex/"+ct.getContent()+".g7221");
					} else {
						isUpload=m_xmppClient.SendFile( m_xmppHandle, "", ct.getChatPhone(), Environment.getExternalStorageDirectory().getPath()+ "/telrerex/"+ct.getContent()+".g7221");
						
					}
					
					Log.d(TAG, "m_xmppHandle:"+m_xmppHandle+" path:"+Environment.getExternalStorageDirectory().getPath()+ "/telrerex/"+ct.getContent()+".g7221");
					if( !isUpload ) {
						Toast.makeText(context, "发送失败!", Toast.LENGTH_SHORT).show();
					}
				}else if(ct.getType()==4){
					isUpload=m_xmppClient.SendFile( m_xmppHandle, "", ct.getChatPhone(), ct.getVoiceUrl());
				}
				
				// The result is stored as 1 or -1, and the chat screen for the group or peer is
				// told so it can show the state.
				if(isUpload){
					ct.setIsUpload( 1 );
				} else{
					ct.setIsUpload( -1 );
				}
				
				if(zxdb==null){
                    zxdb=new TelrerexDB(getApplicationContext());
                }
				zxdb.updateChat_upload(ct);
				
				
				if(ct.getGroupName()!=null){
					if (ChatGroupActivity.mHandler != null) {
						ChatGroupActivity.mHandler.sendMessage(ChatGroupActivity.mHandler.obtainMessage(ChatGroupActivity.chat_send_text,ct));
					}
				}else{
					if (ChatActivity.mHandler != null) {
						ChatActivity.mHandler.sendMessage(ChatActivity.mHandler.obtainMessage(ChatActivity.chat_send_text,ct));	
					}
				}
				
				Loggers.e( "telrerex  activity chat_send_text-------="+m_xmppHandle, isUpload+"="+ct.getChatUser()+"="+ct.getContent() );
			}else if(msg.what == 35)
			{
				// 修改自己的资料
				if ((m_xmppClient == null) || (0L == m_xmppHandle)) {
					return;
				}
				// Only fields that differ from m_meInfo are sent, and each is cached only if the
				// server call succeeds; m_meInfo must already be filled by a vCard notification,
				// and every compared field must be non-null.
				ContentValues meInfo = (ContentValues) msg.obj;
				if( ( !meInfo.getAsString(NAME).equals( m_meInfo.getAsString(NAME)) ) )
				{
					if( m_xmppClient.SetOwnerNickName(m_xmppHandle, meInfo.getAsString(NAME)) )
					{
						m_meInfo.put(NAME,  meInfo.getAsString(NAME));
					}
				}

				if( !meInfo.getAsString(IconUrl).equals( m_meInfo.getAsString(IconUrl)  ) )
				{
					if( m_xmppClient.SetOwnerIconUrl(m_xmppHandle, meInfo.getAsString(IconUrl)) )
					{
						m_meInfo.put(IconUrl,  meInfo.getAsString(IconUrl));
					}
				}

				if( !meInfo.getAsString(BIRTHDAY).equals( m_meInfo.getAsString(BIRTHDAY)  ) )
				{
					if( m_xmppClient.SetOwnerBirthday(m_xmppHandle, meInfo.getAsString(BIRTHDAY)) )
					{
						m_meInfo.put(BIRTHDAY, meInfo.getAsString(BIRTHDAY) );
					}
				}

				if( !meInfo.getAsString(AREA).equals( m_meInfo.getAsString(AREA) ) )
				{
					if( m_xmppClient.SetOwnerArea(m_xmppHandle, meInfo.getAsString(AREA)) )
					{
						m_meInfo.put(AREA, meInfo.getAsString(AREA));
					}
				}

				if( !meInfo.getAsString(EMAIL).equals( m_meInfo.getAsString(EMAIL)  ) )
				{
					if( m_xmppClient.SetOwnerEmail(m_xmppHandle, meInfo.getAsString(EMAIL)) )
					{
						m_meInfo.put(EMAIL, meInfo.getAsString(EMAIL));
					}
				}

				if( !meInfo.getAsString(FEELING).equals( m_meInfo.getAsString(FEELING) ) )
				{
					if( m_xmppClient.SetOwnerFeeling(m_xmppHandle, meInfo.getAsString(FEELING)) )
					{
						m_meInfo.put(FEELING, meInfo.getAsString(FEELING));
					}
				}

				if( !meInfo.getAsString(SEX).equals( m_meInfo.getAsString(SEX) ) )
				{
					if( m_xmppClient.SetOwnerSex(m_xmppHandle, meInfo.getAsString(SEX)) )
					{
						m_meInfo.put(SEX, meInfo.getAsString(SEX));
					}
				}
			}else if(msg.what == 34)
			{
				// 删除好友
				if ((m_xmppClient == null) || (0L == m_xmppHandle)) {
					return;
				}
				// Message 34 deletes the given friend; a null id is ignored.
				String userId = (String) msg.obj;
				if( userId != null ){
					m_xmppClient.DeleteFriend(m_xmppHandle, userId);
				}
			} else if (msg.what == 22) {
				// xmpp 通知
				XmppClient.QXmppMsg xmppMsg = (XmppClient.QXmppMsg)msg.obj;

				// Online-status notices are handled even without a session; every other kind needs
				// a live client and handle.
				if( ( xmppMsg.m_notifyId != XmppClient.XMPP_NOTIFY_ONLINE_STATUE )
						&& ((m_xmppClient == null) || (0L == m_xmppHandle))) {
					return;
				}
					
				// Created on the first XMPP notification, so other screens can read it after any
				// notice has arrived.
				if( contactList == null ) {
					contactList = new ArrayList<ContentValues>();
				}
				
				// Only the user's own vCard is used; a vCard for another author is dropped here.
				if (xmppMsg.m_notifyId == XmppClient.XMPP_NOTIFY_GETVCARD) { // 自己的vcard
					if( !xmppMsg.m_author.equals( m_cpPreferences.getString("landed_phone", "") ) ){
						return;
					}
					if( m_meInfo == null ) {
						m_meInfo = new ContentValues();
					}
					
					m_meInfo.put(NAME, m_xmppClient.GetOwnerNickName(m_xmppHandle));
					m_meInfo.put(IconUrl, m_xmppClient.GetOwnerIconUrl(m_xmppHandle));
					m_meInfo.put(SEX, m_xmppClient.GetOwnerSex(m_xmppHandle));
					m_meInfo.put(BIRTHDAY, m_xmppClient.GetOwnerBirthday(m_xmppHandle));
					m_meInfo.put(AREA, m_xmppClient.GetOwnerArea(m_xmppHandle));
					m_meInfo.put(FEELING, m_xmppClient.GetOwnerFeeling(m_xmppHandle));
					m_meInfo.put(EMAIL, m_xmppClient.GetOwnerEmail(m_xmppHandle));
					m_meInfo.put(WEIGHT, m_xmppClient.GetOwnerWeight(m_xmppHandle));
					m_meInfo.put(HEIGHT, m_xmppClient.GetOwnerHeight(m_xmppHandle));
					
					String picUrl = m_meInfo.getAsString(IconUrl);
					// The avatar is downloaded at most once per activity, since downlodPicTask is
					// never reset to null.
					if( (picUrl != null) && !(picUrl.equals("")) && downlodPicTask == null ){
						
						downlodPicTask = new DownlodPicTask();
						downlodPicTask.execute(picUrl);
					}
			        // m_askForVcard set by another screen makes this notice be forwarded once to
			        // FriendUserInfoActivity.
			        if( m_askForVcard ){
			        	m_askForVcard = false;
				        Message msgVcardGet = FriendUserInfoActivity.mHandler.obtainMessage(FriendUserInfoActivity.notifyVcardGet, 0, 0, xmppMsg);
				        FriendUserInfoActivity.mHandler.sendMessage(msgVcardGet);
			        }
				} else if( (xmppMsg.m_notifyId == XmppClient.XMPP_NOTIFY_UPDATEROSTER) ||
						(xmppMsg.m_notifyId == XmppClient.XMPP_NOTIFY_UPDATEGROUP) ) { // 初始化的好友列表信息
					
					if ((m_xmppClient == null) || (0L == m_xmppHandle)) {
						return;
					}
						
					// The device list is rebuilt from scratch with the placeholder first, so
					// AddDeviceToList can insert in front of it.
					m_multiMediaDeviceList.clear();
					DeviceInfo addDeviceEnv = new DeviceInfo();
					addDeviceEnv.setDeviceId("-1");
					m_multiMediaDeviceList.add(addDeviceEnv);
					contactList.clear();
					m_top_progressBar.setVisibility(View.GONE);
					
					long count = m_xmppClient.GetFriendCount( m_xmppHandle );
					// The client fills these fixed-size byte buffers by index, and the same
					// buffers are reused for every friend and group member.
					byte[] return_friendUserId = new byte[XmppClient.XMPP_RECEIVE_BYTE_ARRAY_LENGTH];
					byte[] return_friendNickname = new byte[XmppClient.XMPP_RECEIVE_BYTE_ARRAY_LENGTH];
					byte[] return_friendIcon = new byte[XmppClient.XMPP_RECEIVE_BYTE_ARRAY_LENGTH];
					for( long i = 0; i < count; i++ ) {
						m_xmppClient.GetFriendInfoByIndex( m_xmppHandle, i, return_friendUserId, return_friendNickname, return_friendIcon);
						String friendUserId = XmppClient.XmppByteToString( return_friendUserId );
						String friendNickname = XmppClient.XmppByteToString( return_friendNickname );
						String iconUrl = XmppClient.XmppByteToString( return_friendIcon );
						ContentValues cv = new ContentValues();
						// Device contacts sort under "-1" and carry OWER "1"; people sort under
						// the first pinyin letter of their nickname, or "#" when it is empty.
						if( m_xmppClient.IsDevice(m_xmppHandle, friendUserId) ) {
							AddDeviceToList( friendUserId, friendNickname, false );
							cv.put( OWER, "1" );
							cv.put(SORT_KEY, "-1");
						} else {
							char cTo = friendNickname.length() > 0 ? m_xmppClient.GetPinyinFirstLetter( m_xmppHandle, friendNickname.charAt(0) ) : '#';
							String cToStr = String.valueOf(cTo);
							cv.put(SORT_KEY, cToStr);

						}
						cv.put(NAME, friendNickname);
						cv.put(NUMBER, friendUserId);
						cv.put(IconUrl, iconUrl);
						contactList.add( cv );
					}

					// 群组
					long groupCount=m_xmppClient.GetGroupCount(m_xmppHandle);
					byte[] return_groupId = new byte[XmppClient.XMPP_RECEIVE_BYTE_ARRAY_LENGTH];
					byte[] return_groupNickName = new byte[XmppClient.XMPP_RECEIVE_BYTE_ARRAY_LENGTH];
					// Groups sort under "-2"; each member that is a device is also added to the
					// device list as shared, and the member ids go into m_GroupMap.
					m_GroupMap = new HashMap<String, List<String>>();
					for(long i=0l;i<groupCount;i++){
						List<String> valSetOne = new ArrayList<String>();
						m_xmppClient.GetGroupInfo(m_xmppHandle,i,return_groupId,return_groupNickName);
						String groupId = XmppClient.XmppByteToString(return_groupId);
						long memCount = m_xmppClient.GetGroupMemberCount(m_xmppHandle, groupId);
						for(long j=0l;j<memCount;j++){
							m_xmppClient.GetGroupMemberInfo(m_xmppHandle, groupId, j, return_friendUserId, return_friendNickname,return_friendIcon);
							String friendUserId = XmppClient.XmppByteToString( return_friendUserId );
							String friendNickname = XmppClient.XmppByteToString( return_friendNickname );
							if( m_xmppClient.IsDevice(m_xmppHandle, friendUserId) ) {
								AddDeviceToList( friendUserId, friendNickname, true);
							}
							valSetOne.add(friendUserId);
						}
						
						String groupNickName =  XmppClient.XmppByteToString(return_groupNickName);
						XmppClient.XmppByteToString( return_friendIcon );
						ContentValues cv = new ContentValues();
						cv.put(NAME, groupNickName);
						cv.put(NUMBER, groupId);
						cv.put(groupId, groupId);
						cv.put(SORT_KEY,"-2");	 
						contactList.add( cv );
						Loggers.e("-groupId------", groupNickName+"-2");
						m_GroupMap.put(groupId, valSetOne);
					}
					
					// Every entry, the "-1" placeholder included, gets its online state before the
					// media controller redraws the list.
					for( DeviceInfo itor : m_multiMediaDeviceList ) {
						boolean bOnline = m_xmppClient.IsOnline(m_xmppHandle, itor.getDeviceId());
						itor.SetOnline( bOnline );
					}
					m_mutilMediaCtrl.notifyDataChanged( m_multiMediaDeviceList );

					// 更新传感器列表on line信息
					if( 0L != m_sensorHandle ){
						// Every listed device is registered with the sensor session, when one
						// exists.
						for( DeviceInfo itor : m_multiMediaDeviceList ) {
							m_sensorClient.AddDevice(m_sensorHandle, itor.getDeviceId());
						}
					}
					
					// Marks the list ready once and calls the focus handler directly to dismiss
					// the dialog and enable push.
					if( m_canAcceptPushCode == 1106 ) {
						if( !m_waitForUpdateContactList ){
							m_waitForUpdateContactList = true;
							onWindowFocusChanged( true );
						}
					}

					if (FamliyActivity.mHandler != null) {
						FamliyActivity.mHandler.sendEmptyMessage(FamliyActivity.notifyContactList);
						FamliyActivity.mHandler.sendEmptyMessage(FamliyActivity.notifyMessageList);
					}
				} else if ( xmppMsg.m_notifyId == XmppClient.XMPP_NOTIFY_MSG_CHART ) { // 朋友的聊天消息
					Loggers.e("MSG_CHART-------m_content=", xmppMsg.m_content+" m_author="+ xmppMsg.m_author+" m_notifyId="+xmppMsg.m_notifyId+" m_group="+xmppMsg.m_group);
					if (zxdb == null) {
						zxdb = new TelrerexDB(TelrerexActivity.this);
					}
					// Incoming text is stored as a type 1 chat; it counts as read only when the
					// matching chat screen is open. Group chats file under the group, with the
					// author kept as chat user.
					long time = System.currentTimeMillis();
					Chat chatText=new Chat();
					chatText.setType(1);
					chatText.setCreateDate(time);
					chatText.setContent(xmppMsg.m_content);
					if(xmppMsg.m_group!=null){
						if(!ChatGroupActivity.isOnActivity){
							chatText.setIsRead(0);
						}else{
							chatText.setIsRead(1);
						}
						
						chatText.setSendUser(xmppMsg.m_group);
						chatText.setChatUser(xmppMsg.m_author);
						chatText.setChatPhone(xmppMsg.m_group);
						chatText.setUserName(m_cpPreferences.getString("landed_phone", ""));
							
						chatText.setGroupName(xmppMsg.m_group);
						zxdb.addChat(chatText);
						chatText.setChatPhone(xmppMsg.m_group);
						if (ChatGroupActivity.mHandler != null) {
							chatText.setGroupName(xmppMsg.m_group);
							ChatGroupActivity.mHandler.sendMessage(ChatGroupActivity.mHandler.obtainMessage(ChatGroupActivity.chat_recive_text,chatText));	
						}
					}else{
						if(!ChatActivity.isOnActivity){
							chatText.setIsRead(0);
						}else{
							chatText.setIsRead(1);
						}
						
						chatText.setSendUser(xmppMsg.m_author);
						chatText.setChatUser(xmppMsg.m_author);
						chatText.setChatPhone(xmppMsg.m_author);
						chatText.setUserName(m_cpPreferences.getString("landed_phone", ""));
						
						zxdb.addChat(chatText);
						chatText.setChatPhone(xmppMsg.m_author);
						if (ChatActivity.mHandler != null) {
							ChatActivity.mHandler.sendMessage(ChatActivity.mHandler.obtainMessage(ChatActivity.chat_recive_text,chatText));	
						}
					}
					
					// The family list gets the same chat object after it is stored, with its read
					// flag set again for that list.
					if(FamliyActivity.mHandler!=null){
						if(FamliyActivity.isOnActivity){
							chatText.setIsRead(0);
						}else{ 
							chatText.setIsRead(1);
						}
						if (xmppMsg.m_group != null) {
							chatText.setGroupName(xmppMsg.m_group);
						}
						FamliyActivity.mHandler.sendMessage(FamliyActivity.mHandler.obtainMessage(FamliyActivity.notifyReciveNewMsg,chatText));	
					}
					// Every incoming chat raises the badge, whichever screen is open.
					notReadCount++;
					newMsgTxt.setText(notReadCount+"");
					if(notReadCount>0 && m_rotaryNum==0)
						newMsgTxt.setVisibility(View.VISIBLE);
					else
						newMsgTxt.setVisibility(View.GONE);
				} else if( xmppMsg.m_notifyId == XmppClient.XMPP_NOTIFY_RECEIVE_FILE ) { // xmpp 接收到文件
					Loggers.e("FILE_CHART-------=", "XMPP_NOTIFY_RECEIVE_FILE");
					Loggers.e("FILE_CHART-------=", xmppMsg.m_content+"="+xmppMsg.m_author+"="+xmppMsg.m_notifyId+"="+xmppMsg.m_group);
					if (zxdb == null) {
						zxdb = new TelrerexDB(TelrerexActivity.this);
					}
					long time = System.currentTimeMillis();
					Chat chatText=new Chat();
					// A file whose name contains ".g7221" is treated as recorded audio (type 2);
					// anything else is a file (type 3).
					if(xmppMsg.m_content.indexOf(".g7221")!=-1){
						chatText.setType(2);
					}else{
						chatText.setType(3);
					}
					chatText.setCreateDate(time);
					chatText.setContent(xmppMsg.m_content);
					if(xmppMsg.m_group!=null){
						if(!ChatGroupActivity.isOnActivity){
							chatText.setIsRead(0);
						}else{
							chatText.setIsRead(1);
						}
						
						chatText.setSendUser(xmppMsg.m_group);
						chatText.setChatUser(xmppMsg.m_author);
						chatText.setChatPhone(xmppMsg.m_group);
						chatText.setUserName(m_cpPreferences.getString("landed_phone", ""));
							
						chatText.setGroupName(xmppMsg.m_group);
						zxdb.addChat(chatText);
						chatText.setChatPhone(xmppMsg.m_group);
						if (ChatGroupActivity.mHandler != null) {
							chatText.setGroupName(xmppMsg.m_group);
							ChatGroupActivity.mHandler.sendMessage(ChatGroupActivity.mHandler.obtainMessage(ChatGroupActivity.chat_recive_text,chatText));	
						}
					}else{
						if(!ChatActivity.isOnActivity){
							chatText.setIsRead(0);
						}else{
							chatText.setIsRead(1);
						}
						
						chatText.setSendUser(xmppMsg.m_author);
						chatText.setChatUser(xmppMsg.m_author);
						chatText.setChatPhone(xmppMsg.m_author);
						chatText.setUserName(m_cpPreferences.getString("landed_phone", ""));
						
						zxdb.addChat(chatText);
						chatText.setChatPhone(xmppMsg.m_author);
						if (ChatActivity.mHandler != null) {
							ChatActivity.mHandler.sendMessage(ChatActivity.mHandler.obtainMessage(ChatActivity.chat_recive_text,chatText));	
						}
					}
					if(FamliyActivity.mHandler!=null){
						if(FamliyActivity.isOnActivity){
							chatText.setIsRead(0);
						}else{ 
							chatText.setIsRead(1);
						}
						if (xmppMsg.m_group != null) {
							chatText.setGroupName(xmppMsg.m_group);
						}
						FamliyActivity.mHandler.sendMessage(FamliyActivity.mHandler.obtainMessage(FamliyActivity.notifyReciveNewMsg,chatText));	
					}
					
					notReadCount++;
					newMsgTxt.setText(notReadCount+"");
					if(notReadCount>0 && m_rotaryNum==0)
						newMsgTxt.setVisibility(View.VISIBLE);
					else
						newMsgTxt.setVisibility(View.GONE);
					
					if (ChatActivity.mHandler != null) {
						ChatActivity.mHandler.sendEmptyMessage(ChatActivity.notify_file_recive);
					}
				} else if( xmppMsg.m_notifyId == XmppClient.XMPP_NOTIFY_RECEIVE_ADDFRIEDN_REQUEST ) { // xmpp 服务器下发添加好友命令
					// Friend requests are accepted automatically with the value 1.
					m_AddFriendACKName = new String( xmppMsg.m_author );
					Loggers.i( "xmpp msg", m_AddFriendACKName );
					if ((m_xmppClient == null) || (0L == m_xmppHandle)) {
						return;
					}
					m_xmppClient.AddFriendACK(m_xmppHandle, m_AddFriendACKName, 1 );
					m_AddFriendACKName = null;
				}else if (xmppMsg.m_notifyId == XmppClient.XMPP_NOTIFY_SYS_ON_CONNECT) { //xmpp server 已经联接成功
					// On connect the login dialog is dismissed unless a push code is pending, and
					// a warning about mobile data appears when Wi-Fi is off; open screens get
					// NOTIFY_LOGIN_SUCCESS.
					if( m_TipsDialog != null && m_canAcceptPushCode == 0 ){
						if (m_TipsDialog.isShowing()) {
							m_TipsDialog.dismiss();
						}
						m_TipsDialog = null;
						if( !isWifiConnected( getApplicationContext() )){
							showWifiDialog();
						}
					}
					if (FamliyActivity.mHandler != null) {
						FamliyActivity.mHandler.sendEmptyMessage(NOTIFY_LOGIN_SUCCESS );
					}

					if (ChatActivity.mHandler != null) {
						ChatActivity.mHandler.sendEmptyMessage(NOTIFY_LOGIN_SUCCESS );
					}
					
					if (MyDeviceListActivity.mHandler != null) {
						MyDeviceListActivity.mHandler.sendEmptyMessage(NOTIFY_LOGIN_SUCCESS );
					}
					
					if(ChatGroupActivity.mHandler!=null){
						ChatGroupActivity.mHandler.sendEmptyMessage(NOTIFY_LOGIN_SUCCESS);
					}
					
					if(AlertRecordActivity.mHandler!=null){
						AlertRecordActivity.mHandler.sendEmptyMessage(NOTIFY_LOGIN_SUCCESS);
					}
				}
				
				if( xmppMsg.m_notifyId == XmppClient.XMPP_NOTIFY_ONLINE_STATUE ) { //设备上下线消息
					String deviceId = new String( xmppMsg.m_author );
					// The content "1" means online; anything else means offline.
					boolean online = xmppMsg.m_content.equals("1");
					m_mutilMediaCtrl.NotifyReceive_Device_Online(deviceId, online);
				}
				
				if( (xmppMsg.m_notifyId == XmppClient.XMPP_NOTIFY_ADDFRIEND_OK ) || //添加设备ack
						(xmppMsg.m_notifyId == XmppClient.XMPP_NOTIFY_RECEIVE_COMMAND_WIFI ) ){	// 删除设备
					if ((m_xmppClient == null) || (0L == m_xmppHandle)) {
						return;
					}
					// Only device authors count, and only while the device-add screen is open; the
					// media controller is told of the new device.
					if( m_xmppClient.IsDevice(m_xmppHandle, xmppMsg.m_author) &&
							( ShebeiAddActivity.mHandler != null) ){
						ShebeiAddActivity.mHandler.sendEmptyMessage(ShebeiAddActivity.notifyAddSuccess);
						m_mutilMediaCtrl.NotifyReceiveNewDevice( xmppMsg.m_author );
					}
				}
				
				if( xmppMsg.m_notifyId == XmppClient.XMPP_SYS_USER_OTHERPLACE_LOGIN) { // 账号被强制下线
					// Setting this first makes handleMessage and onStart drop everything else
					// while the activity returns to the landing screen.
					finishFromLogout = 1;
					m_otherLogout = true;
					Logout();
					ClearLandPhone();
					Intent intent = new Intent(TelrerexActivity.this, LandingActivity.class);
					intent.putExtra("ZhuxinActivity2LandingActivity", "Z2L");
					startActivity(intent);
					finish();
				}

				if (xmppMsg.m_notifyId == XmppClient.XMPP_NOTIFY_CREATE_GROUP) { // 创建完一个群
					// Sends the invites queued by message 91 to the group id it stored, reports
					// all-succeeded or only-some to the group-add screen, then clears both fields
					// so one creation is handled once.
					boolean IsInviteAlldefaultOK = true;
					if (m_groupShareUser!=null) {
						if (m_groupCreatId != null) {
							for (int i = 0; i < m_groupShareUser.size(); i++) {
								ShareUser aUser = m_groupShareUser.get(i);
								String inviteNameString = aUser.getShareUser();
								if (inviteNameString != null) {
									if (!m_xmppClient.InviteFriend(m_xmppHandle, m_groupCreatId, inviteNameString)) {
										IsInviteAlldefaultOK = false;
									}
								}
							}
							if (IsInviteAlldefaultOK) {
								if (ChatGroupAddActivity.mHandler != null) {
									ChatGroupAddActivity.mHandler.sendEmptyMessage(ChatGroupAddActivity.notifyGroupInviteAllOK);
								}
							} else {
								if (ChatGroupAddActivity.mHandler != null) {
									ChatGroupAddActivity.mHandler.sendEmptyMessage(ChatGroupAddActivity.notifyGroupInviteSomeOK);
								}
							}
							m_groupShareUser = null;
							m_groupCreatId = null;
						}
					}
				}
				
				
				if (xmppMsg.m_notifyId == XmppClient.XMPP_NOTIFI_DELETE_PERSON) { // leave
					if( zxdb == null ) {
						zxdb = new TelrerexDB(TelrerexActivity.this.getApplicationContext());
					}
					String groupid = xmppMsg.m_group;
					String author = xmppMsg.m_author;
					
					Chat ed = new Chat();
					ed.setUserName(m_cpPreferences.getString("landed_phone", ""));
					// Chats with the removed group and with the removed author are deleted, each
					// only when its id is non-empty.
					if( !TextUtils.isEmpty(groupid)){
						ed.setChatPhone(groupid);
						zxdb.deleteChat(ed);
					}
					if( !TextUtils.isEmpty(author)){
						ed.setChatPhone(author);
						zxdb.deleteChat(ed);
					}
					// The loop runs over a copy, so removing rows from contactList does not shift
					// the indexes being read.
					ArrayList<ContentValues> copyLists = new ArrayList<ContentValues>(contactList);
					for( int i = 0; i < copyLists.size(); i++ ){
						ContentValues contentValue = copyLists.get(i);
						if( contentValue.getAsString(NUMBER).equals(groupid) ||
								contentValue.getAsString(NUMBER).equals(author) ){
							contactList.remove( contentValue );
						}
					}
					if (FamliyActivity.mHandler != null) {
						FamliyActivity.mHandler.sendEmptyMessage(FamliyActivity.notifyContactList);
						FamliyActivity.mHandler.sendEmptyMessage(FamliyActivity.notifyMessageList);
					}
					
					if( ChatActivity.mHandler != null && !TextUtils.isEmpty(author) ){
						Message m = new Message();
						m.what = ChatActivity.MSG_DELETE;
						m.obj = author;
						ChatActivity.mHandler.sendMessage( m );
					}
					
					if( ChatGroupActivity.mHandler != null && !TextUtils.isEmpty(groupid) ){
						Message m = new Message();
						m.what = ChatGroupActivity.MSG_DELETE;
						m.obj = groupid;
						ChatGroupActivity.mHandler.sendMessage( m );
					}
				}
			}

			// Messages 60 to 63 let other screens control audio: start recording to a given file,
			// stop recording, play a file, and release the player.
			if (msg.what == 60) {
				String audioFilenameString = (String)msg.obj;
				m_mutilMediaCtrl.m_AudioRecorder.setAudioRecorder_FileName(audioFilenameString);
				m_mutilMediaCtrl.Notify_AudioRecorder_Start( 2 );
			} else if (msg.what == 61) {
				m_mutilMediaCtrl.Notify_AudioRecorder_Stop();
			} else if (msg.what == 62) {
				m_mutilMediaCtrl.Notify_AudioTrackerPlayer_Sart( (String)(msg.obj) );
			} else if (msg.what == 63) {
				m_mutilMediaCtrl.Notify_AudioTrackerPlayer_Destroy();
			} else if( msg.what == TelrerexActivity.NOTIFY_CHECK_LOGIN ){
				// The obj string "1" shows the progress dialog; any other value logs in without
				// it.
				String bPopProgressDlg = (String)msg.obj;
				Login( bPopProgressDlg.equals("1"));
			} else if( msg.what == TelrerexActivity.NOTIFY_CONTACT_LIST_FRIEND_ATHOR_NAME_CHANGE ) {
				if( MyDeviceListActivity.m_dianjiID != null ) {
					if ((m_xmppClient == null) || (0L == m_xmppHandle)) {
						return;
					}
					String setName = (String)msg.obj;
					String dianjiID = MyDeviceListActivity.m_dianjiID;
					Boolean aBoolean = m_xmppClient.SetFriendAthorName(m_xmppHandle, dianjiID, setName);
					
					// Renames the first contact whose number matches the device id and tells the
					// device list; the video overlay is updated only if the server accepted the
					// new name.
					for(int i=0;i<contactList.size();i++){
						ContentValues cv = contactList.get(i);
						if( !cv.getAsString(NUMBER).equals(dianjiID) )
							continue;
						cv.put(NAME, setName );
						contactList.set(i, cv);
						Message msga = MyDeviceListActivity.mHandler.obtainMessage(MyDeviceListActivity.notifyAdapter_change,0,0,setName); 
			            MyDeviceListActivity.mHandler.sendMessage(msga);
						break;
					}
					if( aBoolean ){
						m_mutilMediaCtrl.updateXmppChangDevice( dianjiID, setName );
					}
				
				}
			}else if( msg.what == NOTIFY_ADD_FRIEND) {//好友邀请
				if ((m_xmppClient == null) || (0L == m_xmppHandle)) {
					return;
				}
				String numString = (String)msg.obj;
				boolean addfriendRec = m_xmppClient.AddFriend(m_xmppHandle, numString, "", "");
				if ( addfriendRec) {
					Toast.makeText(getApplicationContext(), "邀请已发出",
							Toast.LENGTH_SHORT).show();
					if( FriendUserInfoActivity.mHandler != null ){
				        Message msgVcardok = FriendUserInfoActivity.mHandler.obtainMessage(FriendUserInfoActivity.notifyAddFriendOk);
				        FriendUserInfoActivity.mHandler.sendMessage(msgVcardok);
					}
				}
			} else if( msg.what == NOTIFY_FETCH_VCARD_REQUEST) {
				if ((m_xmppClient == null) || (0L == m_xmppHandle)) {
					return;
				}
				String numString = (String)msg.obj;
				m_xmppClient.SendFetchVcardRequest(m_xmppHandle, numString);
			}else if( msg.what == NOTIFY_FRESH_HEATH_RECORD_LSIT){
				if( m_healthList == null ){
					return;
				}
				if( msg.obj == null ){
					return;
				}
				// Removes the record with this id, if one is present, and redraws the gallery
				// either way.
				int recordId = (Integer)msg.obj;
				Record rd = null;
				for( Record record : m_healthList ){
					if( record.getRecordId() == recordId ){
						rd = record;
						break;
					}
				}
				if( rd != null ){
					m_healthList.remove( rd );
				}
				hAdapter.notifyDataChanged(m_healthList);
			}else if( msg.what == ASK_IS_GROUP_MANAGER ) {
				String groupId = (String)msg.obj;
				if( m_xmppClient == null ){
					return;
				}
				// Only a positive answer is reported; the group screen hears nothing otherwise.
				if( m_xmppClient.IsGroupManage(m_xmppHandle, groupId, m_cpPreferences.getString("landed_phone", "")) ){
					if( ChatGroupActivity.mHandler != null ) {
						ChatGroupActivity.mHandler.sendEmptyMessage(ChatGroupActivity.is_group_manager);
					}
				}
			}else if( msg.what == CREAT_GROUP_MANAGER ) {
				if ( m_xmppClient == null ) {
					return;
				}
				CreatGroupBean aCreatGroupBean = (CreatGroupBean)msg.obj;
				String groupNickName = aCreatGroupBean.getGroupName();
				m_groupShareUser = aCreatGroupBean.getGroupShareUser();
				byte[] return_groupId = new byte[XmppClient.XMPP_RECEIVE_BYTE_ARRAY_LENGTH];
				// The new group id is kept for the XMPP create-group notice, which then invites
				// the queued users.
				boolean isCreatOK = m_xmppClient.CreateGroup(m_xmppHandle,groupNickName,return_groupId);
				if (isCreatOK) {
					m_groupCreatId = XmppClient.XmppByteToString(return_groupId);
					if (ChatGroupAddActivity.mHandler != null) {
						ChatGroupAddActivity.mHandler.sendEmptyMessage(ChatGroupAddActivity.notifyCreatGroupOK);
					}
				}
			}else if (msg.what == JUST_INVITE_FRIEND_BEFORE) {
				CreatGroupBean aCreatGroupBean = (CreatGroupBean)msg.obj;
				m_groupShareUser = aCreatGroupBean.getGroupShareUser();
				// Queues users for message 96, which sends the invites to an existing group.
				m_needToJustInviteFriend = true;
			}else if (msg.what == LEAVE_GROUP) {
				if ( m_xmppClient == null ) {
					return;
				}
				String groupId = (String)msg.obj;
				boolean isLeaveOK = m_xmppClient.leave(m_xmppHandle, groupId);
				if (isLeaveOK) {
					if (m_xmppClient != null) {
						if ( CharGroupEditActivity.mHandler != null ) {
							CharGroupEditActivity.mHandler.sendEmptyMessage(CharGroupEditActivity.notifyLeaveGroupOK);
						}
					}
				}
			}else if (msg.what == NOTIFY_GROUP_NAME_CHANGE) {
				if ((m_xmppClient == null) || (0L == m_xmppHandle)) {
					return;
				}
				CreatGroupBean aCreatGroupBean = (CreatGroupBean)msg.obj;
				String groupID = aCreatGroupBean.getGroupID();
				String groupChangNameString = aCreatGroupBean.getGroupChangeName();
				boolean isOK = m_xmppClient.ChangeGroupNickname(m_xmppHandle, groupID, groupChangNameString);
				if (isOK) {
					if ( CharGroupEditActivity.mHandler != null ) {
						CharGroupEditActivity.mHandler.sendEmptyMessage(CharGroupEditActivity.notifyChangeGroupNameOK);
					}
				}
			}else if (msg.what == NOTIFY_GROUP_BAN_FRIEND) {
				if ((m_xmppClient == null) || (0L == m_xmppHandle)) {
					return;
				}
				CreatGroupBean aCreatGroupBean = (CreatGroupBean)msg.obj;
				String groupID = aCreatGroupBean.getGroupID();
				String friendIDString = aCreatGroupBean.getBanFriendID();
				boolean isOK = m_xmppClient.ban(m_xmppHandle, groupID, friendIDString);
				if (isOK) {
					if ( CharGroupEditActivity.mHandler != null ) {
						CharGroupEditActivity.mHandler.sendEmptyMessage(CharGroupEditActivity.notifyBanFriendOK);
					}
				}
			}else if (msg.what == JUST_INVITE_FRIEND_AFTER) {
				if ((m_xmppClient == null) || (0L == m_xmppHandle)) {
					return;
				}
				String groupID = (String)msg.obj;
				// Each successful invite is reported by name, then a final all-done message is
				// sent whatever the results, and the queue is cleared.
				if ((m_groupShareUser!=null) && (groupID != null) ) {
					for (int i = 0; i < m_groupShareUser.size(); i++) {
						ShareUser aUser = m_groupShareUser.get(i);
						String inviteNameString = aUser.getShareUser();
						if (inviteNameString != null) {
							Loggers.d( TAG, "inviteNameString:" + inviteNameString + " groupID:" + groupID);
							boolean IsinviteOK = m_xmppClient.InviteFriend( m_xmppHandle, groupID, inviteNameString );
							Loggers.d( TAG, "IsinviteOK:" + IsinviteOK );
							if( IsinviteOK ) {
								if ( CharGroupEditActivity.mHandler != null ) {
									CharGroupEditActivity.mHandler.sendMessage(CharGroupEditActivity.mHandler.obtainMessage(CharGroupEditActivity.notifyJustInviteOneFriendOK,0,0,inviteNameString));
								}
							}
						}
					}
					if ( CharGroupEditActivity.mHandler != null ) {
						CharGroupEditActivity.mHandler.sendEmptyMessage(CharGroupEditActivity.notifyJustInviteFriendAllOK);
					}
					m_groupShareUser = null;
				}
			}else if (msg.what == NOTIFY_FRIEND_NICK_NAME_CHANGE) {
				if ((m_xmppClient == null) || (0L == m_xmppHandle)) {
					return;
				}
				FriendInfo aFriendInfo = (FriendInfo)msg.obj;
				boolean isChangOK = m_xmppClient.SetFriendAthorName(m_xmppHandle, aFriendInfo.getFriendID(), aFriendInfo.getFriendNickNameToChangeString());
				if (isChangOK) {
					if (ChatFriendEditActivity.mHandler != null) {
						ChatFriendEditActivity.mHandler.sendEmptyMessage(ChatFriendEditActivity.notifyChangeFriendNameOK);
					}
				}
			}else if(msg.what==HAD_RECEIVE_VEDIO){
					// "1" enables calling, "0" disables it and ends any call, and "-1" disables
					// both buttons; a null or other value changes only the message button.
					String bString=(String)msg.obj;
					if(bString!=null 
							&& bString.equals("1")){
						m_anzhushuohua_Enable=true;
						m_isshuohua_open=true;
						if(!m_shuohua){
							if(!m_isshuohua_disable){
								Log.d(TAG, "111111111111111111111111111111111");
								holdtoSpeekLayout.setBackgroundResource(R.drawable.shuohua_ok_selector);
							}else{
								holdtoSpeekLayout.setBackgroundResource(R.drawable.shuohua_no_selector);
							}
							holdtoSpeekTxt.setText("拨号");	
						}
						m_top_progressBar.setVisibility(View.GONE);
					}
					if(bString!=null 
							&& bString.equals("0")){
						m_anzhushuohua_Enable=false;
						holdtoSpeekTxt.setText("拨号");	
						stopShuohua();
						holdtoSpeekLayout.setBackgroundResource(R.drawable.shuohua_no_selector);
						m_isshuohua_open=false;
					}
					if(bString!=null 
							&& bString.equals("-1")){
						m_anzhushuohua_Enable=false;
						m_anzhuliuyan_Enable=false;
						m_isshuohua_open=false;
						holdtoSpeekTxt.setText("拨号");
						holdtoLiuyanTxt.setText("留言");
						stopShuohua();
						holdtoSpeekLayout.setBackgroundResource(R.drawable.shuohua_no_selector);
						holdtoLiuyanLayout.setBackgroundResource(R.drawable.liuyan_no_selector);
					}else{
						// For every value except "-1", message sending is allowed only when no
						// call is running; after "0" the call has just been stopped, so sending is
						// enabled.
						if(m_shuohua){
							holdtoLiuyanLayout.setBackgroundResource(R.drawable.liuyan_no_selector);
							m_anzhuliuyan_Enable=false;
						}else{
							m_anzhuliuyan_Enable=true;
							holdtoLiuyanLayout.setBackgroundResource(R.drawable.liuyan_ok_selector);
						}
					}
					
			}
		}

		/**
		 * Group-invite state kept between messages 91, 95 and 96 and the create-group notice.
		 */
		private List<ShareUser> m_groupShareUser;
		private String m_AddFriendACKName;
		public boolean m_needToJustInviteFriend = false;
		private String m_groupCreatId;
	}
	
	/**
	 * Compares actions by their string values; screen-on is only logged.
	 */
	class ScreenStatusReceiver extends BroadcastReceiver {
	    String SCREEN_ON = "android.intent.action.SCREEN_ON";
	    String SCREEN_OFF = "android.intent.action.SCREEN_OFF";
	    String CLOSE_SYS_DIALOG = "android.intent.action.CLOSE_SYSTEM_DIALOGS";

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        Loggers.i("ScreenStatusReceiver::onReceive", intent.getAction());
	        if (SCREEN_ON.equals(intent.getAction())) {
	            Loggers.i("ScreenStatusReceiver::onReceive ", SCREEN_ON);
	        }       
	        else if(SCREEN_OFF.equals(intent.getAction())){
	            Loggers.i("ScreenStatusReceiver::onReceive", SCREEN_OFF);	
	            if (m_mutilMediaCtrl != null) {
	    			m_mutilMediaCtrl.Close();
	    		}
	            stopShuohua();	
	        }else if(CLOSE_SYS_DIALOG.equals(intent.getAction())){
	        	 // Only these three reasons close the video and end a call; other dialog-closing
	        	 // broadcasts are ignored.
	        	 String reason = intent.getStringExtra("reason");
	             if (reason != null && (reason.equals("homekey") || reason.equals("call") || reason.equals("recentapps"))) {
	            	 Loggers.i("ScreenStatusReceiver::onReceive", reason);	
	            	 if (m_mutilMediaCtrl != null) {
	    	 			m_mutilMediaCtrl.Close();
	    	 		}
	            	 stopShuohua();	
	             }
	        }
	    }
	}

	/**
	 * Creates the sensor session in the background and dismisses the progress dialog when done;
	 * exceptions in the background step are printed, not raised.
	 */
	protected class QSensorCreateTask extends AsyncTask<Object, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (m_sensorClient == null) {
				m_sensorClient = new SensorClient();
			}
		}

		@Override
		protected String doInBackground(Object... params) {
			try {
				if (m_serviceAddressList.size() > 0) {
					ServiceAddress saddress=null;
					// Stops at the first "mqtt" entry; if none matches, saddress is left at the
					// last entry in the list.
					for (int i = 0; i < m_serviceAddressList.size(); i++) {
						saddress = m_serviceAddressList.get(i);
						if ("mqtt".equals(saddress.getServiceCode())) {
							break;
						}
					}
					if (saddress != null) {
						m_sensorClient = new SensorClient();
						// Registers codes 21 and 23, so results arrive on the
						// NOTIFY_HEALTH_ADAPTER and NOTIFY_SENSOR_ADAPTER branches.
						m_sensorClient
								.SetNotifyHandle(m_msgHandle,
										NOTIFY_HEALTH_ADAPTER,
										NOTIFY_SENSOR_ADAPTER );
						m_sensorHandle = m_sensorClient.Create(saddress.getServiceAddr(),
								m_cpPreferences.getString("landed_phone", ""),
								m_cpPreferences.getString("landed_pwd", ""));
						// Archives are cleared and then only the logged-in phone is added.
						m_sensorClient.ClearAllArchives(m_sensorHandle);
						boolean isAddArchives = m_sensorClient.AddArchives(m_sensorHandle,m_cpPreferences.getString("landed_phone", ""));
						Loggers.d( TAG, "m_sensorHandle:"+m_sensorHandle+" isAddArchives:"+isAddArchives );
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (TelrerexActivity.this.m_TipsDialog != null) {
				TelrerexActivity.this.m_TipsDialog.dismiss();
			}
		}
	}
	
    /**
     * Creates and logs in the chat session in the background; the progress dialog is dismissed
     * when the task ends.
     */
    public class QXmppCreateTask extends AsyncTask<Object, Void, String> {

		public QXmppCreateTask() {
		}

		/**
		 * Accessors return the shared static client and handle, not copies held by the task.
		 */
		public long GetXmppHandle() {
			return m_xmppHandle;
		}

		public XmppClient GetXmppObj() {
			return m_xmppClient;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Loggers.i("QXmppCreateTask", "xmpp create thread start");
			// The earlier session's client is released here, on the thread that reads it.
			if ((m_xmppClient != null) && (m_xmppHandle != 0L)) {
				m_xmppClient.Logout(m_xmppHandle);
				m_xmppClient.Release(m_xmppHandle);
				m_xmppClient = null;
				m_xmppHandle = 0L;
			}
			if (m_xmppClient == null) {
				m_xmppClient = new XmppClient();
			}
		}

		@Override
		protected String doInBackground(Object... params) {

			// The whole background step runs under the shared lock, so overlapping tasks create
			// and release the session one at a time.
			QXmppCreateTaskLock.lock();
			if (m_serviceAddressList.size() > 0) {
				ServiceAddress saddress=null;
				// Stops at the first "xmpp" entry; if none matches, saddress is left at the last
				// entry in the list.
				for (int i = 0; i < m_serviceAddressList.size(); i++) {
					saddress = m_serviceAddressList.get(i);
					if ("xmpp".equals(saddress.getServiceCode())) {
						break;
					}
				}
				// A session still open when this step starts is logged out and released first, so
				// only one handle is live at a time.
				if ((m_xmppClient != null) && (m_xmppHandle != 0L)) {
					m_xmppClient.Logout(m_xmppHandle);
					m_xmppClient.Release(m_xmppHandle);
					m_xmppClient = null;
					m_xmppHandle = 0L;
				}
				if (m_xmppClient == null) {
					m_xmppClient = new XmppClient();
				}
				if (saddress != null) {
					m_xmppHandle = m_xmppClient.Create(saddress.getServiceAddr(),
							m_cpPreferences.getString("landed_phone", ""),
							m_cpPreferences.getString("landed_pwd", ""));
					
					// Incoming files are saved under Customer.LOCAL_sound_PATH, the directory
					// later XMPP file notices refer to.
					m_xmppClient.SetFileReceivePath(m_xmppHandle, Customer.LOCAL_sound_PATH);
					
					boolean islogin = m_xmppClient.Login( m_xmppHandle );
					Log.d( TAG,  "m_xmppHandle:"+m_xmppHandle+" islogin:"+islogin );
				}
			} else {
				Loggers.e( "http", "xmpp ip addr get error" );
			}
			QXmppCreateTaskLock.unlock();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			Loggers.i("QXmppCreateTask", "xmpp create thread end");
			super.onPostExecute(result);
			if (TelrerexActivity.this.m_TipsDialog != null) {
				TelrerexActivity.this.m_TipsDialog.dismiss();
			}
		}
	}
    
    public class ScreenBroacast extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent!=null && !"".equals(intent.getAction())){
				if(("").equals(intent.getAction())){
					
				}
			}
		}
	}
    
    private ScreenStatusReceiver screenStatusReceiver;
	
	/**
	 * Network checks are posted to the main handler so the dialogs and media calls run on the UI
	 * thread.
	 */
	public class WifiBroacast extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent intent) {
			if( m_msgHandle != null ){
				m_msgHandle.post(new Runnable() {
					@Override
					public void run() {
						if ( NetTool.isNetworkAvailable(context) ) {
							if( !isWifiConnected( context ) ){
								showWifiDialog();
							}
							else
								dismissWifiDialog();
							dismissNetDialog();
						} else {
							showNetDialog();
							// Losing the network also disables calling, through message 98 with
							// "0".
							m_msgHandle.sendMessage(m_msgHandle.obtainMessage(HAD_RECEIVE_VEDIO,"0" ));
						}
					}
				});
			}
		}
	}
	
	/**
	 * Reports only the Wi-Fi network's connected state; mobile data gives false.
	 */
	public boolean isWifiConnected( Context context ){
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
		NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);  
		return wifiNetworkInfo.isConnected();
	}
	
	/**
	 * Shows the mobile-data warning if it is not already up, and closes the video in every case
	 * until the user chooses to continue.
	 */
	public void showWifiDialog() {
		if (!m_wifiDialog.isShow()) {
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					m_wifiDialog.show("温馨提示",
							"当前不在wifi网络情况下播放视频,对手机流量有一定的消耗,是否继续？", "设置wifi", "继续播放");
				}
			});
		}
		if (m_mutilMediaCtrl != null) {
			m_mutilMediaCtrl.Close();
		}
	}
	
	/**
	 * Back on Wi-Fi, logs in again without a dialog; Login does nothing unless a logout happened,
	 * and nothing is attempted while the screen is in the background.
	 */
	public void dismissWifiDialog() {
		if (m_wifiDialog.isShow()) {
			m_wifiDialog.dismiss();
		}
		if (m_mutilMediaCtrl != null && !isBackgruond) {
			Login( false );
		}
	}
	
	public void showNetDialog() {
		if (!m_netDialog.isShow()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					m_netDialog.show("温馨提示",
							"当前无网络连接,请检查网络后使用.", "确定");
				}
			});
		}
	}
	
	public void dismissNetDialog() {
		if (m_netDialog.isShow()) {
			m_netDialog.dismiss();
		}
	}

	/**
	 * Buttons are matched by their labels: the Wi-Fi button opens system settings, continue logs
	 * in again with a dialog, and the confirm button closes the no-network dialog.
	 */
	@Override
	public void click(String button) {
		if ("设置wifi".equals(button)) {
			Intent setting = new Intent( Settings.ACTION_SETTINGS );
			setting.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			context.startActivity( setting );
			m_wifiDialog.dismiss();
		}
		if( "继续播放".equals( button ) ){
			Login( true );
			m_wifiDialog.dismiss();
		}
		if( "确定".equals( button ) ){
			m_netDialog.dismiss();
		}
	}
	
	/**
	 * Downloads the avatar URL given as the first parameter into meHeadBm; a null or empty URL
	 * leaves it null.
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
				String imgURL = (String) params[0];
				if ((imgURL != null) && !("".equals(imgURL))) {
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
		}
	}
	
	/**
	 * Loads the user's health records over HTTP in the background, then replaces the gallery's
	 * list and posts a null-obj health message to refresh it.
	 */
	protected class QHealthHttpTask extends  AsyncTask<Object, Void, String> {
		// Filled in the background; m_healthList, which the gallery shows, changes only on the UI thread.
		private ArrayList<Record> healthList = new ArrayList<Record>();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... params) {
			Loggers.d( TAG, "loading health!" );
			// The request fills this task's own list, not the list the gallery shows.
			m_recordHttp.getRecordList(healthList,
					m_cpPreferences.getString("landed_phone", ""));
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			m_healthList.clear();
			m_healthList.addAll(healthList);
			// With a null obj, the handler hides the progress bar and redraws the gallery when the
			// list is not empty.
			m_msgHandle.sendEmptyMessage( NOTIFY_HEALTH_ADAPTER );
		}
	}
	
	/**
	 * In landscape Back returns to portrait; in portrait a second press within 2000 ms finishes
	 * the activity, and a slower press only shows a hint and restarts the window.
	 */
	@Override
	public void onBackPressed() {
		if( isLandscape ){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			if( System.currentTimeMillis() - time > 2000 ){
				time = System.currentTimeMillis();
				Toast.makeText(context, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			} else {
				super.onBackPressed();
				context.finish();
			}
		}
	}
	
	/**
	 * Time of the last Back press that showed the exit hint; 0 at first, so the first press always
	 * shows the hint.
	 */
	private long time;
}
