/*
 * Drives a paged device viewer on top of MutilMediaView. It keeps a static list of DeviceInfo
 * entries, one per page, plus the current page index, and tells the view which device to invite
 * and which neighbour bitmap to show while a drag is in progress. Data arrives through
 * notifyDataChanged (rebuilt in Copy, which carries snapshot bitmaps over by device id), through
 * sensor, online and capture callbacks, and through fling events from the view; most of these
 * paths end in updateUI redrawing the overlay for the current page. m_captureBmpLock guards bitmap
 * reads and swaps across the capture, rebuild and swipe paths. Push-to-talk buttons drive
 * AudioRecorder, and a Timer polls the encoder volume into a six-bar meter, while a main-looper
 * Handler shows a landscape top bar for a few seconds.
 */
package com.telrerex.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrerex.R;
import com.telrerex.activity.MediaMulti;
import com.telrerex.activity.SensorClient;
import com.telrerex.activity.SensorClient.QSensorMsg;
import com.telrerex.activity.ShebeiAddActivity;
import com.telrerex.activity.TelrerexActivity;
import com.telrerex.bean.Chat;
import com.telrerex.bean.DeviceInfo;
import com.telrerex.bean.EnvData;
import com.telrerex.bean.SensorInfo;
import com.telrerex.bean.ServiceAddress;
import com.telrerex.http.SensorHttp;
import com.telrerex.util.Loggers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The HONEYCOMB target covers API-11 calls such as setSystemUiVisibility; the back-button handler
 * also checks SDK_INT at run time before making that call.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MutilMediaCtrl
{
	/**
	 * Must be an Activity: the constructor casts it and Init looks every view up through it.
	 */
	public Context m_Context = null;

	/**
	 * Video surface that draws pages and reports flings back through NotifyFlingEvent; most
	 * methods here delegate to it.
	 */
	public MutilMediaView m_surface_draw;
	/**
	 * When false, flings only clear the merge bitmap and updateUI leaves the name, online and
	 * sensor labels untouched; set_CanMoveFlag also passes the inverse to the view.
	 */
	private boolean m_CanMoveFlag = true;
	public RelativeLayout m_deviceItemLayout;
	/**
	 * Static, so it outlives a single controller; Init allocates it only when null, and Copy swaps
	 * in a new list under the lock. An entry with id "-1" is the page that opens
	 * ShebeiAddActivity.
	 */
	public static ArrayList<DeviceInfo> m_Devicelist;
	public TextView m_pagePositionTxt, m_airTxt, m_temperatureTxt, m_humidityTxt, m_roomNametxt;
	public ImageView m_captureImage;
	/**
	 * Gate for the "-1" page's click listener; page changes set it false, and a tap on the last
	 * page sets it true so the next tap opens ShebeiAddActivity.
	 */
	private boolean m_addDeviceClickable = false;
	/**
	 * Both are built by notify_createDefaultBitmap at surface size and shared by every entry that
	 * has no snapshot of its own.
	 */
	private static Bitmap m_defaultMergeBitmap = null, m_lastAddDeiceBitmap = null;

	private SensorHttp m_sensorHttp;
	/**
	 * GetListTask fills mList_copy in the background and then copies it into mList on the UI
	 * thread.
	 */
	private ArrayList<SensorInfo> mList, mList_copy;
	private ProgressBar m_top_progressBar;
	public ImageView m_rainDropImage, m_pm25Image;
	private ImageView onLineImg;
	private TextView onLinetxt;
	private SharedPreferences cpPreferences;
	/**
	 * Id most recently passed to SetInviteDevice; Copy uses it to re-invite the same device after
	 * the list is rebuilt.
	 */
	public String m_lastInviteID = null;
	/**
	 * Index into m_Devicelist; setCurrentPage does no range check, so updateUI and the callers
	 * bound-check it.
	 */
	private int m_currentPage = 0;
	private int m_invertBmpFlag = 0;

	public AudioRecorder m_AudioRecorder = null;// 语音对讲部分
	/**
	 * Static flag read by the volume timer task and by m_VolHandler; start sets it true and stop
	 * sets it false, so messages still queued after a stop are ignored.
	 */
	public static Boolean m_VolchangeBoolean = false;
	private ImageView imageViewVolMIC, imageViewVol1, imageViewVol2, imageViewVol3, imageViewVol4, imageViewVol5, imageViewVol6;
	private AudioTrackerPlayer m_AudioTrackerPlayer = null;
	public ImageView m_BiaoQingImage;
	private ImageView m_MIC_HengPingImage;
	private ImageView m_MSG_HengPingImage;
	/**
	 * Name of the latest MODE_LIUYAN recording, set just before that recording starts and read
	 * when it ends.
	 */
	private String m_audio_TelreRexLiuYan_Filename = null;
	/**
	 * Guards m_Devicelist bitmap access shared by capture callbacks, list rebuilds, swipes and
	 * saving.
	 */
	private Lock m_captureBmpLock;
	/**
	 * Holds a Configuration orientation value; isLandSpace compares it to ORIENTATION_LANDSCAPE.
	 */
	private int orientationLandscape;
	/**
	 * Pending id stored by NotifyReceiveNewDevice; the next Copy jumps to that device's page and
	 * then clears it.
	 */
	private String m_notifyReceiveNewDeviceID = null;
	/**
	 * Quality value passed to SetInviteDevice, 0 or 1; the m_BiaoQingImage click toggles it and
	 * AfterFlingReset puts it back to 0.
	 */
	private int m_vedioHighQS = 0;

	private RelativeLayout topLayoutLand;
	private ImageView topLandBack;
	private TextView topLandText;
	/**
	 * True while the landscape top bar is visible, so onTouchEventDown knows whether a tap should
	 * show it or hide it.
	 */
	private boolean isShowTopCtrl = false;
	/**
	 * Id of the last device whose sensor data was requested; it starts as "" so the first real id
	 * always passes the check in inviteOKCallBack.
	 */
	private String m_lastHttpID = "";

	/**
	 * Throws ClassCastException if context is not an Activity, because Init needs findViewById and
	 * setRequestedOrientation.
	 */
	public MutilMediaCtrl(Context context, ArrayList<ServiceAddress> sipAddressArray)
	{
		m_Context = context;
		Init((Activity) m_Context, sipAddressArray);
	}

	/**
	 * Stops video and audio, drops every entry's bitmap, and leaves the list holding a single "-1"
	 * entry that shows the add-device image, then redraws index 0.
	 */
	public void Close()
	{
		if (m_surface_draw != null)
		{
			m_surface_draw.Close();
		}
		if (m_AudioRecorder != null)
		{
			m_AudioRecorder.StopRecord();
		}
		if (m_AudioTrackerPlayer != null)
		{
			m_AudioTrackerPlayer.AudioTrackerPlayer_Stop();
		}
		if (m_Devicelist != null)
		{
			for (DeviceInfo info : m_Devicelist)
			{
				info.setBmBitmapNull();
			}
			m_Devicelist.clear();
			DeviceInfo object = new DeviceInfo();
			object.setDeviceId("-1");
			object.setBmBitmap(m_lastAddDeiceBitmap);
			m_Devicelist.add(object);
		}
		updateUI(0);
	}

	/**
	 * True only when the surface is valid, video is arriving, and the current page is a real,
	 * online device; an index past the list end gives false.
	 */
	public boolean IsSupportTranslate90()
	{
		boolean flag;
		int currentPage = getCurrentPage();
		if (currentPage < m_Devicelist.size())
		{
			boolean isAddDeviceMode = m_Devicelist.get(currentPage).getDeviceId().equals("-1");
			flag = m_surface_draw.IsSufaceIsAvaild() && m_surface_draw.IsReceiveVedio() && !isAddDeviceMode
					&& m_Devicelist.get(currentPage).GetOnlineState();
		}
		else
		{
			flag = false;
		}
		return flag;
	}

	/**
	 * Must run before any other call, because it binds every view field, creates the lock and gets
	 * the recorder; sensor labels start hidden until readings arrive.
	 */
	public void Init(final Activity telrerexActivity, ArrayList<ServiceAddress> sipAddressArray)
	{
		Loggers.e("MutilMediaViewCtrl", "Init-------------+++++++++" + "Init");
		cpPreferences = m_Context.getSharedPreferences("telrerex", Context.MODE_PRIVATE);
		// Stored login is read with "" as the default for each key and handed to MutilMediaView's
		// static setup before the view is looked up.
		SetUserInfo(cpPreferences.getString("landed_phone", ""), cpPreferences.getString("landed_pwd", ""), sipAddressArray);

		m_top_progressBar = (ProgressBar) telrerexActivity.findViewById(R.id.top_progressBar);
		m_roomNametxt = (TextView) telrerexActivity.findViewById(R.id.roomNametxt);
		m_temperatureTxt = (TextView) telrerexActivity.findViewById(R.id.hottxt);
		m_humidityTxt = (TextView) telrerexActivity.findViewById(R.id.shidutxt);
		m_airTxt = (TextView) telrerexActivity.findViewById(R.id.kongqitxt);
		m_temperatureTxt.setVisibility(View.INVISIBLE);
		m_humidityTxt.setVisibility(View.INVISIBLE);
		m_airTxt.setVisibility(View.GONE);

		m_surface_draw = (MutilMediaView) telrerexActivity.findViewById(R.id.hotimgSurfaceView);
		// Registers this controller twice: as the view's controller and as its fling-event target,
		// so swipes come back to NotifyFlingEvent.
		m_surface_draw.setMutilMediaCtrl(this);
		m_surface_draw.setClickable(true);
		m_surface_draw.setWillNotDraw(false);
		m_surface_draw.SetNotifyFlingEventHandle(this);
		m_pagePositionTxt = (TextView) telrerexActivity.findViewById(R.id.pagePositionTxt);
		m_deviceItemLayout = (RelativeLayout) telrerexActivity.findViewById(R.id.deviceItemLayout);

		topLayoutLand = (RelativeLayout) telrerexActivity.findViewById(R.id.topLayoutLand);
		topLandBack = (ImageView) telrerexActivity.findViewById(R.id.topLandBack);
		topLandText = (TextView) telrerexActivity.findViewById(R.id.topLandText);
		// The landscape back button hides the top bar, forces portrait, and restores the normal
		// system UI.
		topLandBack.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				topHandler.sendEmptyMessage(TOP_DISMISS_MSG);
				telrerexActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					View decorView = telrerexActivity.getWindow().getDecorView();
					decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				}
			}
		});

		// The list is static, so a second controller reuses the existing one instead of replacing
		// it.
		if (m_Devicelist == null)
		{
			m_Devicelist = new ArrayList<DeviceInfo>();
		}

		m_BiaoQingImage = (ImageView) telrerexActivity.findViewById(R.id.imageBiaoQing);
		// Each tap flips quality between 0 and 1 and swaps the icon; for example, at 0 a tap sets
		// 1 and re-invites the current device with quality 1, but only if that page has a bitmap.
		m_BiaoQingImage.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if (m_vedioHighQS == 0)
				{
					m_vedioHighQS = 1;
					m_BiaoQingImage.setImageResource(R.drawable.gaoqing_2x);
					Loggers.e("m_BiaoQingImage", "-------------------------切换高清  ....  gao qing  ");
				}
				else
				{
					m_vedioHighQS = 0;
					m_BiaoQingImage.setImageResource(R.drawable.biaoqing_2x);
					Loggers.e("m_BiaoQingImage", "-------------------------切换标清  ....  biao qing  ");
				}
				if (getCurrentPage() < m_Devicelist.size() && m_Devicelist.get(getCurrentPage()).getBmBitmap() != null)
				{
					m_surface_draw.SetInviteDevice(
							m_Devicelist.get(getCurrentPage()).getDeviceId(),
							m_Devicelist.get(getCurrentPage()).getBmBitmap(),
							m_vedioHighQS);
					m_lastInviteID = m_Devicelist.get(getCurrentPage()).getDeviceId();
				}
			}
		});

		m_MIC_HengPingImage = (ImageView) telrerexActivity.findViewById(R.id.ImageViewMICHengPingMic);
		m_MIC_HengPingImage.setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(View view, MotionEvent event)
			{
				// Press-and-hold records, and release stops.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					Loggers.e("m_MIC_HengPingImage", "  +-----m_MIC_HengPingImage  ACTION_DOWN-----------");
					Notify_AudioRecorder_Start(AudioRecorder.MODE_SHUOHUA);
				}
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					Loggers.e("m_MIC_HengPingImage", "  +-----m_MIC_HengPingImage  ACTION_UP-----------");
					Notify_AudioRecorder_Stop();
				}
				// Returning true consumes ACTION_DOWN, which is needed for this view to receive
				// the matching ACTION_UP that stops recording.
				return true;
			}
		});

		m_MSG_HengPingImage = (ImageView) telrerexActivity.findViewById(R.id.ImageViewMSGHengPing);
		m_MSG_HengPingImage.setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(View view, MotionEvent event)
			{
				// The file name is set before recording starts, so the recorder already has it
				// when it begins writing.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					Loggers.e("m_MSG_HengPingImage", "  +-----m_MSG_HengPingImage  ACTION_DOWN-----------");
					Notify_TelreRexLiuYan_FlagSet();
					Notify_AudioRecorder_Start(AudioRecorder.MODE_LIUYAN);
				}
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					Loggers.e("m_MSG_HengPingImage", "  +-----m_MSG_HengPingImage  ACTION_UP-----------");
					// On release, a type-2 Chat holding the recording's file name goes into the
					// activity's chat before the recorder is stopped.
					Chat chatText = new Chat();
					chatText.setType(2);
					chatText.setContent(getAudioRecorder_FileName());
					((TelrerexActivity) m_Context).insertChat(chatText);
					Notify_AudioRecorder_Stop();
				}
				return true;
			}
		});
		// These three controls start hidden, and NotifyRotationHideUI keeps them GONE in both
		// orientations.
		m_BiaoQingImage.setVisibility(View.GONE);
		m_MIC_HengPingImage.setVisibility(View.GONE);
		m_MSG_HengPingImage.setVisibility(View.GONE);
		m_rainDropImage = (ImageView) telrerexActivity.findViewById(R.id.imageRainDrop);
		m_rainDropImage.setVisibility(View.INVISIBLE);
		m_pm25Image = (ImageView) telrerexActivity.findViewById(R.id.imagePM25);
		m_pm25Image.setVisibility(View.GONE);
		// Created here and not in a field initializer, so it exists before notifyDataChanged or
		// any capture callback can run.
		m_captureBmpLock = new ReentrantLock();
		m_captureImage = ((ImageView) telrerexActivity.findViewById(R.id.imageView_camera));
		// Marks the view to capture, then at once saves whatever bitmap the current page holds to
		// a JPEG file and the gallery.
		m_captureImage.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				m_surface_draw.Set_needToCapturePic(true);
				try
				{
					SaveDeviceBitmap();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		});

		onLinetxt = (TextView) telrerexActivity.findViewById(R.id.onLinetxt);
		onLineImg = (ImageView) telrerexActivity.findViewById(R.id.onLineImg);
		// The overlay starts in the offline state, which also hides the progress bar.
		onLineState(false);
		m_AudioRecorder = AudioRecorder.getInstance();
		m_AudioTrackerPlayer = new AudioTrackerPlayer();
		imageViewVolMIC = (ImageView) telrerexActivity.findViewById(R.id.imageViewVolMIC);
		imageViewVol1 = (ImageView) telrerexActivity.findViewById(R.id.imageViewVol1);
		imageViewVol2 = (ImageView) telrerexActivity.findViewById(R.id.imageViewVol2);
		imageViewVol3 = (ImageView) telrerexActivity.findViewById(R.id.imageViewVol3);
		imageViewVol4 = (ImageView) telrerexActivity.findViewById(R.id.imageViewVol4);
		imageViewVol5 = (ImageView) telrerexActivity.findViewById(R.id.imageViewVol5);
		imageViewVol6 = (ImageView) telrerexActivity.findViewById(R.id.imageViewVol6);
		// Hides the mic and all six volume bars until a recording starts.
		Sound_Effect(0, false);

	}

	public boolean isMutilMediaInit()
	{
		return m_surface_draw.isMutilMediaInit();
	}
	
	public void initMutilMedia(){
		m_surface_draw.initMediaLib();
	}
	
	/**
	 * Ignored if Init has not yet bound the surface.
	 */
	public void setMediaMultiListener(MediaMulti.MediaMultiListener mediaMultiListener)
	{
		if (m_surface_draw != null)
		{
			m_surface_draw.setMediaMultiListener(mediaMultiListener);
		}
	}

	public AudioRecorder getAudioRecorder()
	{
		return m_AudioRecorder;
	}

	public void SetUserInfo(String landedPhoneId, String landedPwd, ArrayList<ServiceAddress> sipAddressArray)
	{
		MutilMediaView.SetMutilMediaInfo(sipAddressArray, landedPhoneId, landedPwd);
	}

	/**
	 * Copy may move m_currentPage and redraw by itself; the final updateUI redraws whichever page
	 * is current after the rebuild.
	 */
	public void notifyDataChanged(ArrayList<DeviceInfo> mylist)
	{
		Loggers.e("MutilMediaView", "notifyDataChanged-------------+++++++++" + "notifyDataChanged");
		Copy(mylist);
		updateUI(m_currentPage);
	}

	/**
	 * Does nothing when the list is null or position is out of range; otherwise draws the
	 * add-device page or the overlay for a real device.
	 */
	private void updateUI(int position)
	{
		if (m_Devicelist != null && position < m_Devicelist.size())
		{
			// Every redraw hides the volume meter, so the meter reappears only through an active
			// recording.
			Sound_Effect(0, false);
			// Shows a one-based counter; for example, position 1 in a list of 5 reads "2/5".
			m_pagePositionTxt.setText((position + 1) + "" + "/" + m_Devicelist.size());
			DeviceInfo deviceInfo = m_Devicelist.get(position);
			if ("-1".equals(deviceInfo.getDeviceId()))
			{
				m_roomNametxt.setText("");
				m_temperatureTxt.setVisibility(View.INVISIBLE);
				onLinetxt.setVisibility(View.GONE);
				onLineImg.setVisibility(View.GONE);
				m_humidityTxt.setVisibility(View.INVISIBLE);
				m_rainDropImage.setVisibility(View.INVISIBLE);
				m_airTxt.setVisibility(View.GONE);
				m_pm25Image.setVisibility(View.GONE);
				m_captureImage.setVisibility(View.GONE);
				m_top_progressBar.setVisibility(View.GONE);
				m_surface_draw.setBackgroundDrawable(new BitmapDrawable(m_lastAddDeiceBitmap));
				// With only the "-1" entry present, a single tap opens the add screen. With more
				// entries, the first tap on the last page only arms the flag, so the second tap
				// opens it.
				if (1 == m_Devicelist.size())
				{
					m_addDeviceClickable = true;
				}
				m_surface_draw.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						if (m_addDeviceClickable == true)
						{
							Intent intent = new Intent(m_Context, ShebeiAddActivity.class);
							m_Context.startActivity(intent);
						}
						if (m_currentPage == m_Devicelist.size() - 1)
						{
							m_addDeviceClickable = true;
						}
					}
				});
				// Tells the activity, through its static handler, that this page is the "-1"
				// entry.
				if (TelrerexActivity.m_msgHandle != null)
				{
					TelrerexActivity.m_msgHandle.sendMessage(TelrerexActivity.m_msgHandle.obtainMessage(TelrerexActivity.HAD_RECEIVE_VEDIO, "-1"));
				}
			}
			else
			{
				// With m_CanMoveFlag false, the name and online labels stay as
				// NotifyRotationHideUI left them.
				if (m_CanMoveFlag)
				{
					m_roomNametxt.setVisibility(View.VISIBLE);
					m_roomNametxt.setText(deviceInfo.getDeviceNickName());
					onLinetxt.setVisibility(View.VISIBLE);
					onLineImg.setVisibility(View.VISIBLE);

					onLineState(deviceInfo.GetOnlineState());
				}

				m_captureImage.setVisibility(View.VISIBLE);
				topLandText.setText(deviceInfo.getDeviceNickName());
				// Clears the add-device background and click listener left by the "-1" branch, so
				// a tap on live video does not open the add screen.
				m_surface_draw.setBackgroundResource(0);
				m_surface_draw.setOnClickListener(null);
				if (!deviceInfo.GetOnlineState())
				{
					m_top_progressBar.setVisibility(View.GONE);
				}
				// Float.MAX_VALUE means no reading yet, in which case the label keeps its current
				// visibility; with a reading, the display flag decides whether it shows.
				if (deviceInfo.get_temperature() != Float.MAX_VALUE && m_CanMoveFlag)
				{
					if (deviceInfo.get_temperature_display())
					{
						// "##0" prints a whole number with no decimals; for example, 23.6 shows as
						// "24℃".
						DecimalFormat fnum = new DecimalFormat("##0");
						String dd = fnum.format(deviceInfo.get_temperature());
						m_temperatureTxt.setText("" + dd + "℃");
						m_temperatureTxt.setVisibility(View.VISIBLE);
						m_temperatureTxt.setIncludeFontPadding(false);
					}
					else
					{
						m_temperatureTxt.setVisibility(View.INVISIBLE);
					}
				}
				if (deviceInfo.get_humidity() != Float.MAX_VALUE && m_CanMoveFlag)
				{
					if (deviceInfo.get_humidity_display())
					{
						DecimalFormat fnum = new DecimalFormat("##0");
						String dd = fnum.format(deviceInfo.get_humidity());
						m_humidityTxt.setText("" + dd + "%");
						m_humidityTxt.setVisibility(View.VISIBLE);
						m_rainDropImage.setVisibility(View.VISIBLE);
					}
					else
					{
						m_humidityTxt.setVisibility(View.INVISIBLE);
						m_rainDropImage.setVisibility(View.INVISIBLE);
					}
				}
				if (deviceInfo.get_air() != Float.MAX_VALUE && m_CanMoveFlag)
				{
					if (deviceInfo.get_air_display())
					{
						DecimalFormat fnum = new DecimalFormat("##0");
						String dd = fnum.format(deviceInfo.get_air());
						// A reading of zero or less shows "--" rather than a number.
						if (deviceInfo.get_air() <= 0)
						{
							m_airTxt.setText("--");
						}
						else
						{
							m_airTxt.setText("" + dd);
						}
						m_airTxt.setVisibility(View.VISIBLE);
						m_pm25Image.setVisibility(View.VISIBLE);
					}
					else
					{
						m_airTxt.setVisibility(View.INVISIBLE);
						m_pm25Image.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
		return;
	}

	/**
	 * Rebuilds the page list from newlist under the lock, reusing snapshots from the old list for
	 * matching ids. It then picks the page to invite in this order: the pending
	 * NotifyReceiveNewDevice id, then m_lastInviteID, then the current index if it is still valid,
	 * then page 0. A null newlist changes nothing.
	 */
	private void Copy(ArrayList<DeviceInfo> newlist)
	{
		if (newlist != null)
		{
			boolean flaghas = false;
			boolean flagHasNotifyId = false;
			m_captureBmpLock.lock();
			try
			{
				ArrayList<DeviceInfo> olddata = m_Devicelist;
				m_Devicelist = new ArrayList<DeviceInfo>();
				for (DeviceInfo it : newlist)
				{
					DeviceInfo insertItem = new DeviceInfo();
					insertItem.CopyDeviceInfo(it);
					// Each fresh copy starts without a bitmap, so only the match loop below or the
					// default fallback gives it one.
					insertItem.setBmBitmapNullDirect();
					m_Devicelist.add(insertItem);
				}
				for (DeviceInfo it : m_Devicelist)
				{
					flaghas = false;
					for (DeviceInfo it1 : olddata)
					{
						// Only an old entry with the same id that still holds a bitmap counts as a
						// match; the first such entry wins and the inner loop stops there.
						if (it.getDeviceId().equals(it1.getDeviceId()))
						{
							if (it1.getBmBitmap() != null)
							{
								it.CopyDeviceInfo(it1);
								it1.setBmBitmapNull();
								flaghas = true;
								break;
							}
						}
					}
					if (!flaghas)
					{
						// Entries with no match get the shared default image, if
						// notify_createDefaultBitmap has already built it.
						if (m_defaultMergeBitmap != null)
						{
							it.setBmBitmap(m_defaultMergeBitmap);
						}
					}
				}

				// Every old entry drops its bitmap and the old list is emptied, so nothing still
				// refers to the replaced entries.
				for (DeviceInfo it1 : olddata)
				{
					it1.setBmBitmapNull();
				}
				olddata.clear();
				Loggers.e("MutilMediaViewCtrl", "Copy  ++++++++++++++++++++++++++++++++++ m_currentPage = " + m_currentPage);
				for (int i = 0; i < m_Devicelist.size(); i++)
				{
					DeviceInfo Im_Devicelist = m_Devicelist.get(i);
					// Every entry with the pending id is invited and made current; if the id
					// repeats, the last matching index becomes the page.
					if (m_notifyReceiveNewDeviceID != null && Im_Devicelist.getDeviceId().equals(m_notifyReceiveNewDeviceID))
					{
						Loggers.e("MutilMediaViewCtrl", "  ++++++++++++++m_notifyReceiveNewDeviceID+++++++++++++++   "
								+ m_notifyReceiveNewDeviceID);
						m_surface_draw.SetInviteDevice(Im_Devicelist.getDeviceId(), Im_Devicelist.getBmBitmap(), m_vedioHighQS);
						m_lastInviteID = m_notifyReceiveNewDeviceID;
						flagHasNotifyId = true;
						m_currentPage = i;
						updateUI(m_currentPage);
					}
				}
				if (flagHasNotifyId == true)
				{
					m_notifyReceiveNewDeviceID = null;
				}
				else
				{
					boolean flagHasLastId = false;
					for (DeviceInfo Im_Devicelist : m_Devicelist)
					{
						// A "-1" id is never re-invited here. Every entry matching the last id is
						// invited again, and the page index stays as it was.
						if (m_lastInviteID != null && Im_Devicelist.getDeviceId().equals(m_lastInviteID) && !m_lastInviteID.equals("-1"))
						{
							Loggers.e("MutilMediaViewCtrl",
									"  +++++++++++++Im_Devicelist.getDeviceId()==m_lastInviteID+++++++++++++++   " + m_lastInviteID);
							if (Im_Devicelist.getBmBitmap() == null || Im_Devicelist.getBmBitmap().isRecycled())
							{
								Loggers.e("MutilMediaViewCtrl", " error,bmp is null or recycled : " + Im_Devicelist.getDeviceId());
							}
							m_surface_draw.SetInviteDevice(Im_Devicelist.getDeviceId(), Im_Devicelist.getBmBitmap(), m_vedioHighQS);
							flagHasLastId = true;
						}
					}
					if (flagHasLastId != true)
					{
						// Fallback while the current index is still inside the new list: invite
						// that page's device, then move to the first page carrying the same id.
						if (getCurrentPage() < m_Devicelist.size() && m_Devicelist.get(getCurrentPage()) != null)
						{
							m_surface_draw.SetInviteDevice(m_Devicelist.get(getCurrentPage()).getDeviceId(), m_Devicelist.get(getCurrentPage())
									.getBmBitmap(), m_vedioHighQS);
							m_lastInviteID = m_Devicelist.get(getCurrentPage()).getDeviceId();
							for (int i = 0; i < m_Devicelist.size(); i++)
							{
								if (m_lastInviteID != null && m_Devicelist.get(i).getDeviceId().equals(m_lastInviteID)
										&& !m_lastInviteID.equals("-1"))
								{
									m_currentPage = i;
									updateUI(m_currentPage);
									break;
								}
							}
						}
						else
						{
							// Fallback when the old index is past the end of the new list: return
							// to page 0 and invite its device.
							setCurrentPage(0);
							m_surface_draw.SetInviteDevice(m_Devicelist.get(getCurrentPage()).getDeviceId(), m_Devicelist.get(getCurrentPage())
									.getBmBitmap(), m_vedioHighQS);
							m_lastInviteID = m_Devicelist.get(getCurrentPage()).getDeviceId();
							updateUI(m_currentPage);
						}
					}
				}
			}
			finally
			{
				m_captureBmpLock.unlock();
			}
		}
		return;
	}

	public int getCurrentPage()
	{
		if (m_Devicelist == null && m_Devicelist.size() > 0)
		{
			m_currentPage = 0;
		}
		return m_currentPage;
	}

	/**
	 * Stores the page without a range check; Copy uses it to fall back to page 0.
	 */
	public void setCurrentPage(int page)
	{
		m_currentPage = page;
	}

	/**
	 * Runs after the page index has changed: it disarms the add-device tap, resets quality to 0,
	 * invites the new page's device with its snapshot or the default image, then redraws.
	 */
	public void AfterFlingReset()
	{
		if (m_currentPage == m_Devicelist.size() - 1)
		{
			m_addDeviceClickable = false;
		}
		else
		{
			m_addDeviceClickable = false;
		}
		m_captureBmpLock.lock();
		try
		{
			m_vedioHighQS = 0;
			if (m_Devicelist.get(getCurrentPage()).getBmBitmap() != null)
			{
				m_surface_draw.SetInviteDevice(m_Devicelist.get(getCurrentPage()).getDeviceId(),
						m_Devicelist.get(getCurrentPage()).getBmBitmap(), m_vedioHighQS, false);
				m_lastInviteID = m_Devicelist.get(getCurrentPage()).getDeviceId();
			}
			else
			{
				m_surface_draw.SetInviteDevice(m_Devicelist.get(getCurrentPage()).getDeviceId(), m_defaultMergeBitmap, m_vedioHighQS, false);
				m_lastInviteID = m_Devicelist.get(getCurrentPage()).getDeviceId();
			}
		}
		finally
		{
			m_captureBmpLock.unlock();
		}
		// The sensor labels are hidden first so the previous page's values do not remain; updateUI
		// shows them again only for readings the new page actually has.
		m_temperatureTxt.setVisibility(View.INVISIBLE);
		m_humidityTxt.setVisibility(View.INVISIBLE);
		m_rainDropImage.setVisibility(View.INVISIBLE);
		m_airTxt.setVisibility(View.GONE);
		m_pm25Image.setVisibility(View.GONE);
		updateUI(m_currentPage);
	}

	/**
	 * Stores a captured frame on every entry whose id matches; a null frame is ignored, and
	 * nothing is stored while the list holds one entry or fewer.
	 */
	public void Notify_CapturePic(String deviceID, Bitmap capBitmap)
	{
		m_captureBmpLock.lock();
		try
		{
			if (capBitmap != null)
			{
				if (m_Devicelist.size() > 1)
				{
					for (DeviceInfo info : m_Devicelist)
					{
						if (info.getDeviceId().equals(deviceID))
						{
							info.setBmBitmap(capBitmap);
						}
					}
				}
			}
		}
		finally
		{
			m_captureBmpLock.unlock();
		}
	}

	/**
	 * Gives the view the previous page's snapshot as its drag preview, or the default image if
	 * that page has none; its only caller runs it when m_currentPage is above 0.
	 */
	private void requestLeftPic()
	{
		m_captureBmpLock.lock();
		try
		{
			if (isDevicelist(getCurrentPage() - 1))
			{
				if (m_Devicelist.get(getCurrentPage() - 1).getBmBitmap() != null)
				{
					m_surface_draw.set_MergeBitmap(m_Devicelist.get(getCurrentPage() - 1).getBmBitmap());
				}
				else
				{
					m_surface_draw.set_MergeBitmap(m_defaultMergeBitmap);
				}
			}
		}
		finally
		{
			m_captureBmpLock.unlock();
		}
	}

	/**
	 * Checks only the upper bound; a negative index also passes, so callers check the lower bound
	 * themselves.
	 */
	private boolean isDevicelist(int index)
	{
		return m_Devicelist.size() > index;
	}

	/**
	 * Gives the view a neighbour snapshot for a right drag, or the default image if there is none;
	 * its only caller runs it when m_currentPage is below size minus 2.
	 */
	private void requestRightPic()
	{
		m_captureBmpLock.lock();
		try
		{
			if (isDevicelist(getCurrentPage() - 1))
			{
				if (m_Devicelist.get(getCurrentPage() + 1).getBmBitmap() != null)
				{
					m_surface_draw.set_MergeBitmap(m_Devicelist.get(getCurrentPage() + 1).getBmBitmap());
				}
				else
				{
					m_surface_draw.set_MergeBitmap(m_defaultMergeBitmap);
				}
			}
		}
		finally
		{
			m_captureBmpLock.unlock();
		}
	}

	/**
	 * Shorthand that moves the page index as part of handling the fling.
	 */
	public void NotifyFlingEvent(int event)
	{
		NotifyFlingEvent(event, true);
	}

	/**
	 * With pagePlus false the index is not changed, but AfterFlingReset still re-invites and
	 * redraws the current page.
	 */
	public void NotifyFlingEvent(int event, boolean pagePlus)
	{
		if (!m_CanMoveFlag)
		{
			m_surface_draw.set_MergeBitmap(null);
		}
		else
		{
			switch (event)
			{
			// At page 0 a left fling only logs; the index and the invite stay the same.
			case MutilMediaView.REQUEST_LEFT_DEV: // getOnFlingEvent left to right
				if (m_currentPage > 0)
				{
					if (pagePlus)
					{
						m_currentPage = m_currentPage - 1;
					}
					AfterFlingReset();
				}
				Loggers.e("MutilMediaViewCtrl", "getOnFlingEvent++++++++++++++++++++left " + m_currentPage + " of" + m_Devicelist.size());
				break;
			case MutilMediaView.REQUEST_RIGHT_DEV: // getOnFlingEvent right to left
				if (m_currentPage < m_Devicelist.size() - 1)
				{
					if (pagePlus)
					{
						m_currentPage = m_currentPage + 1;
					}
					AfterFlingReset();
				}
				Loggers.e("MutilMediaViewCtrl", "getOnFlingEvent+++++++++++++++++++right  " + m_currentPage + " of" + m_Devicelist.size());
				break;
			// Prepares the drag preview to the left; page 0 has no left neighbour, so the merge
			// bitmap is cleared.
			case MutilMediaView.REQUEST_FRONT_PIC:
				if (m_currentPage == 0)
				{
					m_addDeviceClickable = false;
					m_surface_draw.set_MergeBitmap(null);
				}
				else if (m_currentPage == m_Devicelist.size() - 1)
				{
					m_addDeviceClickable = false;
					m_surface_draw.setBackgroundResource(0);
				}

				if (m_currentPage > 0)
				{
					requestLeftPic();
				}
				break;
			// Prepares the drag preview to the right. For example, with 4 entries: page 3 clears
			// the preview, page 2 uses entry 3's bitmap as it is, and page 1 goes through
			// requestRightPic.
			case MutilMediaView.REQUEST_NEXT_PIC:
				if (m_currentPage == m_Devicelist.size() - 1)
				{
					m_addDeviceClickable = false;
					m_surface_draw.set_MergeBitmap(null);
				}
				if (m_currentPage == m_Devicelist.size() - 2)
				{
					m_captureBmpLock.lock();
					try
					{
						m_surface_draw.set_MergeBitmap(m_Devicelist.get(getCurrentPage() + 1).getBmBitmap());
					}
					finally
					{
						m_captureBmpLock.unlock();
					}
				}

				if (m_currentPage < m_Devicelist.size() - 2)
				{
					requestRightPic();
				}
				break;
			}
		}
	}

	/**
	 * These bounds match the fling handler: left is allowed above page 0, and right below the last
	 * index.
	 */
	public boolean canDragLeft()
	{
		return getCurrentPage() > 0;
	}

	public boolean canDragRight()
	{
		return getCurrentPage() < m_Devicelist.size() - 1;
	}

	/**
	 * Centres foreground on a white canvas the size of the surface; null gives null. For example,
	 * a 200x100 image on a 1080x600 surface is drawn at (440,250). If the image is larger on
	 * either side, the canvas becomes three times the image: 1200x700 gives 3600x2100 with the
	 * image at (1200,700). This also covers a surface not yet measured at 0x0.
	 */
	public Bitmap combineBitmap(Bitmap foreground)
	{
		Bitmap newmap = null;
		if (foreground == null)
		{
			newmap = null;
		}
		else
		{
			int fgWidth = foreground.getWidth();
			int fgHeight = foreground.getHeight();
			int bgWidth = m_surface_draw.get_SurfaceView_Width();
			int bgHeight = m_surface_draw.get_SurfaceView_Height();
			if (fgWidth > bgWidth || fgHeight > bgHeight)
			{
				Loggers.e(
						"MutilMediaViewCtrl",
						"-------------fgWidth > bgWidth || fgHeight > bgHeight ===" + fgWidth + ">" + bgWidth + " || " + fgHeight + ">"
								+ bgHeight);
				bgWidth = fgWidth * 3;
				bgHeight = fgHeight * 3;
			}

			Paint pPaint = new Paint();
			pPaint.setColor(Color.WHITE);
			Loggers.i("Bitmap memory check21", "bitmap create");
			newmap = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(newmap);
			canvas.drawRect(0, 0, bgWidth, bgHeight, pPaint);
			canvas.drawBitmap(foreground, (bgWidth - fgWidth) / 2, (bgHeight - fgHeight) / 2, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
		}
		return newmap;
	}

	public int get_invertBmpFlag()
	{
		return m_invertBmpFlag;
	}

	public void set_invertBmpFlag(int invertBmpFlag)
	{
		m_invertBmpFlag = invertBmpFlag;
	}

	/**
	 * Also passes the inverse to the view: true here sets set_isHengPing(false), and false sets it
	 * true.
	 */
	public void set_CanMoveFlag(boolean CanMoveFlag)
	{
		m_CanMoveFlag = CanMoveFlag;
		if (CanMoveFlag == false)
		{
			m_surface_draw.set_isHengPing(true);
		}
		else
		{
			m_surface_draw.set_isHengPing(false);
		}

	}

	/**
	 * Builds both shared images at the current surface size, so it is meant to run once the
	 * surface is measured. It then fills "-1" entries with the add-device image and bitmap-less
	 * entries with the default, hands the current page's bitmap to the view, and redraws.
	 */
	public void notify_createDefaultBitmap()
	{
		Loggers.e("MutilMediaView", "notify_createDefaultBitmap-------------+++++++++" + m_surface_draw.get_SurfaceView_Width());
		Bitmap defaultMergeBitmap = BitmapFactory.decodeResource(m_Context.getResources(), R.drawable.videologo);
		// The old static bitmaps are simply replaced; entries that still hold the earlier objects
		// keep them, because the loop below fills only entries without a bitmap.
		m_defaultMergeBitmap = combineBitmap(defaultMergeBitmap);
		Bitmap lastAddDeiceBitmap = BitmapFactory.decodeResource(m_Context.getResources(), R.drawable.bg_add_devices1);
		m_lastAddDeiceBitmap = combineBitmap(lastAddDeiceBitmap);
		m_captureBmpLock.lock();
		try
		{
			for (DeviceInfo it1 : m_Devicelist)
			{
				if (it1.getDeviceId().equals("-1"))
				{
					it1.setBmBitmap(m_lastAddDeiceBitmap);
				}
				else if (it1.getBmBitmap() == null)
				{
					it1.setBmBitmap(m_defaultMergeBitmap);
				}
			}
			if (m_Devicelist.size() > m_currentPage)
			{
				m_surface_draw.SetInviteBitmap(m_Devicelist.get(m_currentPage).getBmBitmap());
			}
		}
		finally
		{
			m_captureBmpLock.unlock();
		}
		updateUI(m_currentPage);
	}

	/**
	 * Builds a name of the form
	 * ZXcapture<year>_<month>_<day>_<hour>_<minute>_<second>_<random>.jpg under /telrerex/ on
	 * external storage. Calendar months start at 0, hence the +1.
	 */
	public String GenerateRandomFilename()
	{
		String RandomFilenamePath = Environment.getExternalStorageDirectory().getPath() + "/telrerex/";
		File file = new File(RandomFilenamePath);
		// The directory is created on first use; the result of mkdirs is not checked here.
		if (!file.exists())
		{
			file.mkdirs();
		}
		Random rand = new Random();
		int random = rand.nextInt();

		Calendar calCurrent = Calendar.getInstance();
		int intHour = calCurrent.get(Calendar.HOUR_OF_DAY);
		int intMinute = calCurrent.get(Calendar.MINUTE);
		int intSecond = calCurrent.get(Calendar.SECOND);
		int intDay = calCurrent.get(Calendar.DAY_OF_MONTH);
		int intMonth = calCurrent.get(Calendar.MONTH) + 1;
		int intYear = calCurrent.get(Calendar.YEAR);

		String nameTemp = String.valueOf(intYear) + "_" + String.valueOf(intMonth) + "_" + String.valueOf(intDay) + "_" + intHour + "_"
				+ intMinute + "_" + intSecond + "_";
		// Negative values are negated so the name carries no minus sign; Integer.MIN_VALUE stays
		// negative because negating it overflows back to itself, and 0 stays 0.
		if (random <= 0)
		{
			random = -1 * random;
		}

		return RandomFilenamePath + "ZXcapture" + nameTemp + String.valueOf(random) + ".jpg";
	}

	/**
	 * Writes the current page's bitmap as a quality-100 JPEG to a fresh name, then also inserts it
	 * into MediaStore and broadcasts a media scan for the file. A page without a bitmap produces
	 * no file. The stream is flushed and closed only after the lock is released.
	 */
	public void SaveDeviceBitmap() throws IOException
	{
		FileOutputStream fOut = null;
		String captureNameString = GenerateRandomFilename();
		File f = new File(captureNameString);
		// Any existing file with the generated name is deleted first, so createNewFile starts from
		// an empty file.
		if (f.exists())
		{
			f.delete();
		}
		m_captureBmpLock.lock();
		try
		{
			Bitmap capturBitmap = m_Devicelist.get(getCurrentPage()).getBmBitmap();
			if (capturBitmap != null)
			{
				f.createNewFile();
				try
				{
					fOut = new FileOutputStream(f);
					capturBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

					Toast.makeText(m_Context, "截图已保存到系统相册", Toast.LENGTH_SHORT).show();
					MediaStore.Images.Media.insertImage(m_Context.getContentResolver(), capturBitmap, "", "");
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE); 
					Uri uri = Uri.fromFile(f); 
					intent.setData(uri); 
					m_Context.sendBroadcast(intent);
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
			}
		} finally
		{
			m_captureBmpLock.unlock();
		}
		if (fOut != null)
		{
			try
			{
				fOut.flush();
				fOut.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only records the id; the page switch happens in the next Copy, through notifyDataChanged.
	 */
	public void NotifyReceiveNewDevice(String deviceId)
	{
		Loggers.e("MutilMediaView ctrl", "NotifyReceiveNewDevice++" + deviceId);
		m_notifyReceiveNewDeviceID = deviceId;
	}

	/**
	 * True restores the portrait overlay through updateUI and shows the page counter. False hides
	 * every label except the capture button and sets the quality icon to match m_vedioHighQS. Both
	 * leave the quality, mic and message controls hidden.
	 */
	public void NotifyRotationHideUI(boolean flag)
	{
		if (flag)
		{
			updateUI(m_currentPage);
			m_pagePositionTxt.setVisibility(View.VISIBLE);
			m_BiaoQingImage.setVisibility(View.GONE);
			m_MIC_HengPingImage.setVisibility(View.GONE);
			m_MSG_HengPingImage.setVisibility(View.GONE);
			m_VolchangeBoolean = true;
		}
		else
		{
			m_roomNametxt.setVisibility(View.GONE);
			onLinetxt.setVisibility(View.GONE);
			onLineImg.setVisibility(View.GONE);
			m_temperatureTxt.setVisibility(View.INVISIBLE);
			m_humidityTxt.setVisibility(View.INVISIBLE);
			m_airTxt.setVisibility(View.GONE);
			m_rainDropImage.setVisibility(View.INVISIBLE);
			m_pm25Image.setVisibility(View.GONE);
			m_pagePositionTxt.setVisibility(View.GONE);
			m_captureImage.setVisibility(View.VISIBLE);
			m_BiaoQingImage.setVisibility(View.GONE);
			m_MIC_HengPingImage.setVisibility(View.GONE);
			m_MSG_HengPingImage.setVisibility(View.GONE);
			if (m_vedioHighQS == 0)
			{
				m_BiaoQingImage.setImageResource(R.drawable.biaoqing_2x);
			}
			else
			{
				m_BiaoQingImage.setImageResource(R.drawable.gaoqing_2x);
			}
		}
	}

	/**
	 * Copies the view's current params and sets margins to left x, top y, right x plus width,
	 * bottom y plus height, then applies them as RelativeLayout params. For example, x=10, y=20,
	 * width 100, height 50 gives margins 10, 20, 110, 70.
	 */
	public static void setLayout(View view, int x, int y)
	{
		ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(view.getLayoutParams());
		margin.setMargins(x, y, x + margin.width, y + margin.height);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margin);
		view.setLayoutParams(layoutParams);
	}

	/**
	 * The volume meter starts only when the native handle and interface exist; recording starts
	 * either way. MODE_SHUOHUA also starts speaking on the surface, and modes other than the two
	 * handled cases record nothing.
	 */
	public void Notify_AudioRecorder_Start(int mode)
	{
		if (MutilMediaView.m_mediaMutilAppHandle != 0 && MutilMediaView.m_mediaMultiInface != null)
		{
			m_VolchangeBoolean = true;
			// Any meter timer from an earlier press is cancelled before a new one is made, so two
			// timers never post volume at once.
			if (m_Voltimer != null)
			{
				m_Voltimer.cancel();
				m_Voltimer = null;
				m_Voltask = null;
			}
			Sound_Effect(0, true);
			if (m_Voltask != null)
			{
				m_Voltask.cancel();
				m_Voltask = null;
			}
			if (m_Voltimer != null)
			{
				m_Voltimer.cancel();
				m_Voltimer = null;
			}
			// A fresh Timer is required, because a cancelled java.util.Timer cannot schedule new
			// tasks.
			if (m_Voltimer == null)
			{
				m_Voltimer = new Timer();
			}

			if (m_Voltask == null)
			{
				m_Voltask = new TimerTask()
				{
					@Override
					public void run()
					{
						if (m_VolchangeBoolean)
						{
							// 需要做的事:发送消息
							Message message = new Message();
							message.what = 1;
							m_VolHandler.sendMessage(message);
						}
					}
				};
			}

			if (m_Voltimer != null && m_Voltask != null)
			{
				// First run is immediate, then one every m_Vol_DelayTIME ms; the task only posts a
				// message, and the UI work happens in m_VolHandler.
				m_Voltimer.schedule(m_Voltask, 0, m_Vol_DelayTIME);
			}
		}
		switch (mode)
		{
		case AudioRecorder.MODE_SHUOHUA:
			m_AudioRecorder.Set_recordMode(AudioRecorder.MODE_SHUOHUA);
			m_AudioRecorder.StartRecord();
			m_surface_draw.StartSpeak();
			break;
		case AudioRecorder.MODE_LIUYAN:
			m_AudioRecorder.Set_recordMode(AudioRecorder.MODE_LIUYAN);
			m_AudioRecorder.StartRecord();
			break;
		}
	}

	/**
	 * The flag is cleared before anything else, so volume messages still queued are dropped by the
	 * handler. The record mode is read before StopRecord to decide whether speaking must also
	 * stop.
	 */
	public void Notify_AudioRecorder_Stop()
	{
		m_VolchangeBoolean = false;
		if (m_Voltimer != null)
		{
			m_Voltimer.cancel();
			m_Voltimer = null;
			m_Voltask = null;
		}
		Sound_Effect(0, false);
		if (AudioRecorder.MODE_SHUOHUA == m_AudioRecorder.GetRecordMode())
		{
			m_surface_draw.StopSpeak();
		}
		m_AudioRecorder.StopRecord();
	}

	public String getAudioRecorder_FileName()
	{
		return m_audio_TelreRexLiuYan_Filename;
	}

	/**
	 * Name is "zx" followed by the current epoch milliseconds, and it is passed to the recorder
	 * before recording begins.
	 */
	public void Notify_TelreRexLiuYan_FlagSet()
	{
		m_audio_TelreRexLiuYan_Filename = "zx" + System.currentTimeMillis();
		m_AudioRecorder.setAudioRecorder_FileName(m_audio_TelreRexLiuYan_Filename);
	}

	public void Notify_AudioTrackerPlayer_Sart(String FileName)
	{
		m_AudioTrackerPlayer.AudioTrackerPlayer_Start(FileName);
	}

	public void Notify_AudioTrackerPlayer_Destroy()
	{
		m_AudioTrackerPlayer.AudioTrackerPlayer_Destroy();
	}

	/**
	 * Sets the value and turns on display for every entry with this id; it redraws only when the
	 * current page shows that device. Needs m_currentPage to be inside the list, because of the
	 * get call.
	 */
	public void Notify_UpadateSensorDatas_temperature(String DeviceID, float value)
	{
		if (DeviceID != null)
		{
			for (DeviceInfo Im_Devicelist : m_Devicelist)
			{
				if (Im_Devicelist.getDeviceId().equals(DeviceID))
				{
					Im_Devicelist.set_temperature(value);
					Im_Devicelist.set_temperature_display(true);
				}
			}
			if (DeviceID.equals(m_Devicelist.get(m_currentPage).getDeviceId()))
			{
				updateUI(m_currentPage);
			}
		}
		return;
	}

	/**
	 * Same flow as the temperature update, applied to humidity and its rain-drop icon.
	 */
	public void Notify_UpadateSensorDatas_humidity(String DeviceID, float value)
	{
		if (DeviceID != null)
		{
			for (DeviceInfo Im_Devicelist : m_Devicelist)
			{
				if (Im_Devicelist.getDeviceId().equals(DeviceID))
				{
					Im_Devicelist.set_humidity(value);
					Im_Devicelist.set_humidity_display(true);
				}
			}
			if (DeviceID.equals(m_Devicelist.get(m_currentPage).getDeviceId()))
			{
				updateUI(m_currentPage);
			}
		}
		return;
	}

	/**
	 * Same flow as the temperature update, applied to the air reading and the PM2.5 icon.
	 */
	public void Notify_UpadateSensorDatas_air(String DeviceID, float value)
	{
		if (DeviceID != null)
		{
			for (DeviceInfo Im_Devicelist : m_Devicelist)
			{
				if (Im_Devicelist.getDeviceId().equals(DeviceID))
				{
					Im_Devicelist.set_air(value);
					Im_Devicelist.set_air_display(true);
				}
			}
			if (DeviceID.equals(m_Devicelist.get(m_currentPage).getDeviceId()))
			{
				updateUI(m_currentPage);
			}
		}
		return;
	}

	/**
	 * Updates every entry with this id, and always redraws the current page whether or not it
	 * matched.
	 */
	public void NotifyReceive_Device_Online(String DeviceID, boolean isonline)
	{
		for (DeviceInfo Im_Devicelist : m_Devicelist)
		{
			if (Im_Devicelist.getDeviceId().equals(DeviceID))
			{
				Im_Devicelist.SetOnline(isonline);
			}
		}
		updateUI(m_currentPage);
	}

	/**
	 * Online shows the progress bar. Offline hides it and sends HAD_RECEIVE_VEDIO with "0" to the
	 * activity's handler when that handler exists.
	 */
	private void onLineState(boolean online)
	{
		if (online)
		{
			onLinetxt.setText("在线");
			onLinetxt.setTextColor(m_Context.getResources().getColor(R.color.zx_green));
			onLineImg.setImageResource(R.drawable.lvyuan_2x);
			m_top_progressBar.setVisibility(View.VISIBLE);
		}
		else
		{
			m_top_progressBar.setVisibility(View.GONE);
			onLinetxt.setText("离线");
			onLinetxt.setTextColor(m_Context.getResources().getColor(R.color.black));
			onLineImg.setImageResource(R.drawable.huiyuan_2x);
			if (TelrerexActivity.m_msgHandle != null)
			{
				TelrerexActivity.m_msgHandle.sendMessage(TelrerexActivity.m_msgHandle.obtainMessage(TelrerexActivity.HAD_RECEIVE_VEDIO, "0"));
			}
		}
	}

	/**
	 * Starts one sensor HTTP fetch when a real device whose sensor labels are not all displayed
	 * answers an invite. The same id twice in a row fetches once, but A, then B, then A again
	 * fetches three times, because m_lastHttpID holds only the latest id.
	 */
	public void inviteOKCallBack(String id)
	{
		if (!id.equals("-1") && !m_lastHttpID.equals(id))
		{
			Loggers.e("inviteOKCallBack", "inviteOKCallBack-------------+++++++++" + id);
			for (DeviceInfo Im_Devicelist : m_Devicelist)
			{
				if (Im_Devicelist.getDeviceId().equals(id))
				{
					if (Im_Devicelist.get_temperature_display() == false || Im_Devicelist.get_humidity_display() == false
							|| Im_Devicelist.get_air_display() == false)
					{
						m_lastHttpID = id;
						m_sensorHttp = new SensorHttp(id);
						GetListTask getListTask = new GetListTask();
						getListTask.execute();
					}
				}
			}
		}
	}

	/**
	 * Renames only the first entry with oldid and redraws; a null oldid matches nothing.
	 */
	public void updateXmppChangDevice(String oldid, String userName)
	{
		for (DeviceInfo Im_Devicelist : m_Devicelist)
		{
			String aString = Im_Devicelist.getDeviceId();
			if (oldid != null && aString.equals(oldid))
			{
				Im_Devicelist.setDeviceNickName(userName);
				updateUI(m_currentPage);
				break;
			}
		}
	}

	public boolean judge_IsReceiveVedio()
	{
		return m_surface_draw.IsReceiveVedio();
	}

	private Timer m_Voltimer;
	private TimerTask m_Voltask;
	/**
	 * Meter poll period in milliseconds; five bar refreshes per second.
	 */
	int m_Vol_DelayTIME = 200;
	/**
	 * Created during field initialisation with the no-argument Handler, so it runs on the looper
	 * of the thread that built this controller.
	 */
	Handler m_VolHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			case 1:
				// Checked again here, because a message can arrive after the recorder has stopped
				// or the native handle has been released.
				if (MutilMediaView.m_mediaMultiInface != null && MutilMediaView.m_mediaMutilAppHandle != 0 && m_VolchangeBoolean)
				{
					// The volume is cast to int; for example, 3 lights bars 1 to 3. A value
					// outside 0 to 6 matches no case and leaves the previous bar images shown.
					int vol = (int) MutilMediaView.m_mediaMultiInface.GetEcodeAudioVolume(MutilMediaView.m_mediaMutilAppHandle);
					Sound_Effect(vol, true);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * With enableOrNot false, the mic and all six bars are hidden and reset to volume_no, whatever
	 * voiceLevel is.
	 */
	public void Sound_Effect(int voiceLevel, Boolean enableOrNot)
	{
		if (enableOrNot)
		{
			imageViewVolMIC.setVisibility(View.VISIBLE);
			imageViewVol1.setVisibility(View.VISIBLE);
			imageViewVol2.setVisibility(View.VISIBLE);
			imageViewVol3.setVisibility(View.VISIBLE);
			imageViewVol4.setVisibility(View.VISIBLE);
			imageViewVol5.setVisibility(View.VISIBLE);
			imageViewVol6.setVisibility(View.VISIBLE);
			switch (voiceLevel)
			{
			case 0:
				imageViewVol1.setImageResource(R.drawable.volume_no);
				imageViewVol2.setImageResource(R.drawable.volume_no);
				imageViewVol3.setImageResource(R.drawable.volume_no);
				imageViewVol4.setImageResource(R.drawable.volume_no);
				imageViewVol5.setImageResource(R.drawable.volume_no);
				imageViewVol6.setImageResource(R.drawable.volume_no);
				break;
			case 1:
				imageViewVol1.setImageResource(R.drawable.vol_main_yes_2x);
				imageViewVol2.setImageResource(R.drawable.volume_no);
				imageViewVol3.setImageResource(R.drawable.volume_no);
				imageViewVol4.setImageResource(R.drawable.volume_no);
				imageViewVol5.setImageResource(R.drawable.volume_no);
				imageViewVol6.setImageResource(R.drawable.volume_no);
				break;
			case 2:
				imageViewVol1.setImageResource(R.drawable.vol_main_yes_2x);
				imageViewVol2.setImageResource(R.drawable.vol_main_yes_2x);
				imageViewVol3.setImageResource(R.drawable.volume_no);
				imageViewVol4.setImageResource(R.drawable.volume_no);
				imageViewVol5.setImageResource(R.drawable.volume_no);
				imageViewVol6.setImageResource(R.drawable.volume_no);
				break;
			case 3:
				imageViewVol1.setImageResource(R.drawable.vol_main_yes_2x);
				imageViewVol2.setImageResource(R.drawable.vol_main_yes_2x);
				imageViewVol3.setImageResource(R.drawable.vol_main_yes_2x);
				imageViewVol4.setImageResource(R.drawable.volume_no);
				imageViewVol5.setImageResource(R.drawable.volume_no);
				imageViewVol6.setImageResource(R.drawable.volume_no);
				break;
			case 4:
				imageViewVol1.setImageResource(R.drawable.vol_main_yes_2x);
				imageViewVol2.setImageResource(R.drawable.vol_main_yes_2x);
				imageViewVol3.setImageResource(R.drawable.vol_main_yes_2x);
				imageViewVol4.setImageResource(R.drawable.vol_main_yes_2x);
				imageViewVol5.setImageResource(R.drawable.volume_no);
				imageViewVol6.setImageResource(R.drawable.volume_no);
				break;
			case 5:
				imageViewVol1.setImageResource(R.drawable.vol_main_yes_2x);
				imageViewVol2.setImageResource(R.drawable.vol_main_yes_2x);
				imageViewVol3.setImageResource(R.drawable.vol_main_yes_2x);
				imageViewVol4.setImageResource(R.drawable.vol_main_yes_2x);
				imageViewVol5.setImageResource(R.drawable.vol_main_yes_2x);
				imageViewVol6.setImageResource(R.drawable.volume_no);
				break;
			case 6:
				imageViewVol1.setImageResource(R.drawable.vol_main_yes_2x);
				imageViewVol2.setImageResource(R.drawable.vol_main_yes_2x);
				imageViewVol3.setImageResource(R.drawable.vol_main_yes_2x);
				imageViewVol4.setImageResource(R.drawable.vol_main_yes_2x);
				imageViewVol5.setImageResource(R.drawable.vol_main_yes_2x);
				imageViewVol6.setImageResource(R.drawable.vol_main_yes_2x);
				break;
			}
		}
		else
		{
			imageViewVolMIC.setVisibility(View.GONE);
			imageViewVol1.setVisibility(View.GONE);
			imageViewVol2.setVisibility(View.GONE);
			imageViewVol3.setVisibility(View.GONE);
			imageViewVol4.setVisibility(View.GONE);
			imageViewVol5.setVisibility(View.GONE);
			imageViewVol6.setVisibility(View.GONE);
			imageViewVol1.setImageResource(R.drawable.volume_no);
			imageViewVol2.setImageResource(R.drawable.volume_no);
			imageViewVol3.setImageResource(R.drawable.volume_no);
			imageViewVol4.setImageResource(R.drawable.volume_no);
			imageViewVol5.setImageResource(R.drawable.volume_no);
			imageViewVol6.setImageResource(R.drawable.volume_no);
		}
	}

	/**
	 * Stops any running recording, then fetches the recorder again through getInstance.
	 */
	public void reInvite_ToNewAudio()
	{
		if (m_AudioRecorder != null)
			m_AudioRecorder.StopRecord();
		m_AudioRecorder = AudioRecorder.getInstance();
	}

	/**
	 * With no recorder, echo cancelling reports false.
	 */
	public boolean useEchoCancel()
	{
		return m_AudioRecorder == null ? false : m_AudioRecorder.useEchoCancel();
	}

	/**
	 * The landscape check reads the old value before it is overwritten, so leaving landscape also
	 * hides the top bar.
	 */
	public void setCurrenScreen(int orientationLandscape)
	{
		if (isLandSpace())
		{
			topHandler.sendEmptyMessage(TOP_DISMISS_MSG);
		}
		this.orientationLandscape = orientationLandscape;
	}

	public boolean isLandSpace()
	{
		return orientationLandscape == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Bound to the main looper, so its view changes run on the UI thread whichever thread sends
	 * the message.
	 */
	private final TopHandler topHandler = new TopHandler(Looper.getMainLooper());
	private final int TOP_SHOW_MSG = 0x123;
	private final int TOP_DISMISS_MSG = 0x124;

	/**
	 * In landscape, each touch-down toggles the top bar; in portrait it does nothing.
	 */
	public void onTouchEventDown()
	{
		if (isLandSpace())
		{
			if (isShowTopCtrl)
			{
				topHandler.sendEmptyMessage(TOP_DISMISS_MSG);
			}
			else
			{
				topHandler.sendEmptyMessage(TOP_SHOW_MSG);
			}

		}
	}

	/**
	 * A show message makes the bar visible and re-posts itself every second, counting each time;
	 * the fourth show (count above 3) sends a dismiss, so the bar stays up about three seconds. A
	 * dismiss resets the count and removes pending shows, which lets a later tap start a full
	 * cycle again.
	 */
	private class TopHandler extends Handler
	{

		private int count = 0;

		public TopHandler(Looper mainLooper)
		{
			super(mainLooper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			case TOP_SHOW_MSG:
				isShowTopCtrl = true;
				count++;
				topLayoutLand.setVisibility(View.VISIBLE);
				if (count > 3)
				{
					sendEmptyMessage(TOP_DISMISS_MSG);
				}
				else
				{
					sendEmptyMessageDelayed(TOP_SHOW_MSG, 1000);
				}
				break;
			case TOP_DISMISS_MSG:
				count = 0;
				isShowTopCtrl = false;
				topLayoutLand.setVisibility(View.GONE);
				removeMessages(TOP_SHOW_MSG);
				break;
			}
		}
	}

	/**
	 * Fetches sensor data for m_sensorHttp's device off the UI thread. The results go back to the
	 * activity one QSensorMsg at a time, through NOTIFY_SENSOR_ADAPTER messages.
	 */
	protected class GetListTask extends AsyncTask<Object, Void, String>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// A new list is made on the UI thread before each fetch, so results from earlier runs
			// are not mixed in.
			mList_copy = new ArrayList<SensorInfo>();
		}

		@Override
		protected String doInBackground(Object... params)
		{
			m_sensorHttp.getSensorInfo(mList_copy);
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if (mList != null)
			{
				mList.clear();
				mList = null;
			}
			mList = new ArrayList<SensorInfo>();
			mList.addAll(mList_copy);
			// An empty result only logs; otherwise only the first SensorInfo is used, and its user
			// name is the device id for every message.
			if (mList.size() == 0)
			{
				Loggers.e("environment  GetListTask", "++++++++++++++++++++mList.size() == 0");
			}
			else
			{
				ArrayList<EnvData> aEnvData = mList.get(0).getEnvDatas();
				String getID = mList.get(0).getUserName();
				SensorClient sensorClient = new SensorClient();
				for (EnvData IEnvData : aEnvData)
				{
					if (IEnvData.getEnvType().equals("2")) // sensortype: 1：PM2.5
															// 2：温度 3：湿度
					{
						QSensorMsg sensorMsg = sensorClient.new QSensorMsg();
						sensorMsg.m_sensorNotifyType = SensorClient.SENSOR_MSG_TEMPERATURE; // 温度
						sensorMsg.m_deviceId = getID;
						// Float.valueOf throws NumberFormatException on a non-numeric value; env
						// types other than "1", "2" and "3" are skipped.
						sensorMsg.m_value = Float.valueOf(IEnvData.getValue());
						TelrerexActivity.m_msgHandle.sendMessage(TelrerexActivity.m_msgHandle.obtainMessage(TelrerexActivity.NOTIFY_SENSOR_ADAPTER,
								sensorMsg));
						Loggers.e("environment  NOTIFY_SENSOR_ADAPTER", "++++++++++++++++++++SENSOR_MSG_TEMPERATURE== " + sensorMsg.m_value);

					}
					if (IEnvData.getEnvType().equals("3")) // sensortype: 1：PM2.5
															// 2：温度 3：湿度
					{
						QSensorMsg sensorMsg = sensorClient.new QSensorMsg();
						sensorMsg.m_sensorNotifyType = SensorClient.SENSOR_MSG_HUMIDITY; // 湿度
						sensorMsg.m_deviceId = getID;
						sensorMsg.m_value = Float.valueOf(IEnvData.getValue());
						TelrerexActivity.m_msgHandle.sendMessage(TelrerexActivity.m_msgHandle.obtainMessage(TelrerexActivity.NOTIFY_SENSOR_ADAPTER,
								sensorMsg));
						Loggers.e("environment  NOTIFY_SENSOR_ADAPTER", "++++++++++++++++++++SENSOR_MSG_HUMIDITY== " + sensorMsg.m_value);

					}
					if (IEnvData.getEnvType().equals("1")) // sensortype: 1：PM2.5
															// 2：温度 3：湿度
					{
						QSensorMsg sensorMsg = sensorClient.new QSensorMsg();
						sensorMsg.m_sensorNotifyType = SensorClient.SENSOR_MSG_PM2P5; // PM2.5
						sensorMsg.m_deviceId = getID;
						sensorMsg.m_value = Float.valueOf(IEnvData.getValue());
						TelrerexActivity.m_msgHandle.sendMessage(TelrerexActivity.m_msgHandle.obtainMessage(TelrerexActivity.NOTIFY_SENSOR_ADAPTER,
								sensorMsg));
						Loggers.e("environment  NOTIFY_SENSOR_ADAPTER", "++++++++++++++++++++SENSOR_MSG_PM2P5== " + sensorMsg.m_value);
					}
				}
			}
		}
	}

	/**
	 * Flag set by setCanRota and read by canRota; nothing else in this class reads or changes it.
	 */
	private boolean canRota = false;

	public void setCanRota(boolean b)
	{
		canRota = b;
	}

	public boolean canRota()
	{
		return canRota;
	}

}
