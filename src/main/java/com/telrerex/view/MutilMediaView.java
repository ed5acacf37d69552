/*
 * Plays a remote device's live video and audio on a SurfaceView, using a native media library
 * whose object and handle are static and shared by every instance. The surface callbacks drive the
 * lifecycle: creation initialises the library, sizes the frame buffers, sends the invite and
 * starts a draw thread plus a single-thread audio reader; destruction closes the invite and stops
 * the draw thread. The draw thread wakes about every 10 ms and, under m_inviteLock, either decodes
 * and draws a frame or paints a swipe animation between the current frame and a neighbour picture.
 * Touch handling on the UI thread only writes gesture and drag fields that the draw thread reads.
 * Close tears down in a fixed order so that no read or speak call reaches a released library.
 */
package com.telrerex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.telrerex.activity.MediaMulti;
import com.telrerex.activity.TelrerexActivity;
import com.telrerex.bean.ServiceAddress;
import com.telrerex.util.Loggers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The library object and its handle are static, so releasing them from one view ends playback for
 * any other view of this class.
 */
public class MutilMediaView extends SurfaceView implements SurfaceHolder.Callback
{


	public static final String TAG = "zhuxinview";

	/**
	 * Draw-loop iterations between thumbnail captures; a capture fires once m_captureCount goes
	 * past this value, so setting the count to it makes the next decoded frame be captured.
	 */
	private static final int CAPTURE_COUNT = 500;

	/**
	 * Output rate in Hz for the mono 16-bit AudioTrack.
	 */
	static final int SAMPLE_RATE = 16000;

	private AudioTrack m_audioTrack;

	private byte[] m_videoFrame;
	private byte[] m_audioFrame;
	
	/**
	 * Pixel margin for ending the post-drag slide, and the step the slide moves on each loop
	 * iteration.
	 */
	private final int PIXEL_DELAY = 25;

	/**
	 * 0 after a swipe past the threshold, REQUEST_LEFT_BACK or REQUEST_RIGHT_BACK after a short
	 * one; the draw thread reads it to reverse the slide so the old picture returns.
	 */
	public int m_move_flag = 0;
	/**
	 * Shared library object; null means not initialised. Every native call goes through it with
	 * m_mediaMutilAppHandle.
	 */
	public static MediaMulti m_mediaMultiInface;
	/**
	 * Native handle returned by CInitMultiMediaLib; 0 after release, which turns AudioPlay,
	 * VedioPlay and StopSpeak into no-ops.
	 */
	public static long m_mediaMutilAppHandle;
	/**
	 * Request code last sent to the controller, or -1 when no drag is active.
	 */
	private int m_FlingInfoToCtrl = -1;

	private Thread m_playThread = null;
	private PlayRunnable m_playRunnable = null;
	private String m_inviteDeviceID = null;
	private float m_lastX1Down = -1;
	private float m_lastY1Down = -1;
	private final float m_lastX2Down = -1;
	private final float m_lastY2Down = -1;
	/**
	 * Swipe distance at ACTION_UP that counts as a full device switch; it is clamped down to a
	 * third of the view width and never raised again, e.g. a width of 600 lowers it to 200.
	 */
	private int m_pixelThreshold = 220;
	private long m_captureCount = 0;
	/**
	 * Neighbour device picture drawn beside the current frame during a drag; it is replaced only
	 * through set_MergeBitmap.
	 */
	private Bitmap m_mergeBitmap = null;
	/**
	 * Bitmap that receives each decoded frame and that every draw path paints; the UI thread and
	 * the draw thread both replace it, so every access holds m_inviteLock.
	 */
	private Bitmap m_bmpUseInCanvor = null;
	/**
	 * Copy of the picture passed to SetInviteDevice with iscopy false; it is restored into
	 * m_bmpUseInCanvor when a drag falls back.
	 */
	private Bitmap m_bmpTemp = null;
	private float m_currentDrawXPosition = -1;
	/**
	 * 0 when no drag is active, 2 for a drag toward the previous picture and 3 toward the next;
	 * these equal STATUS_GESTURE_ZOOM_OUT and STATUS_GESTURE_ZOOM_IN, and the drawing code
	 * compares against those constants.
	 */
	private int m_mergerBitmapdirection = 0;
	private float m_centerPointX = -1;
	private final float m_centerPointY = -1;
	/**
	 * Cumulative pinch zoom, kept at 1.0 or above by scaleRatioBetweenFingers.
	 */
	private double m_scaleRatio = 1.0;
	private float m_movedDistanceX = 0;
	private int m_videoHighQs = 0;
	/**
	 * Written by the touch handler and mapped onto m_currentDrawStatus, which the draw thread
	 * samples on every iteration.
	 */
	private int m_currentGestureStatus = STATUS_GESTURE_INIT;
	private int m_currentDrawStatus = STATUS_DRAW_INIT;
	/**
	 * When true, the draw thread paints the still picture once (or continues the post-drag slide)
	 * in place of live video, then clears it.
	 */
	public boolean m_initDrawDefaultBmp = false;
	private boolean m_initFirstCapture = false;
	private boolean m_needToCapturePic = false;
	private boolean m_audioTrackBeginPlay = false;
	private boolean m_isHengPing = false;
	private boolean m_bSufaceIsAvaild = false;
	private boolean m_bHadReceiveDeviceVedio = false;
    private boolean isMediaViewMove = false;

	short seq = 1;
	int[] result = new int[2];

	/**
	 * Draw states read by PlayRunnable; only MOVEING and a change between states pick a special
	 * branch.
	 */
	private static final int STATUS_DRAW_INIT = 31;
	private static final int STATUS_DRAW_PLAY = 32;
	private static final int STATUS_DRAW_MOVEING = 33;
	private static final int STATUS_DRAW_ZOOM = 34;

	/**
	 * Gesture states; ZOOMING, ZOOMEND and INIT have no draw-state mapping and leave the draw
	 * state unchanged.
	 */
	private static final int STATUS_GESTURE_INIT = 1;

	private static final int STATUS_GESTURE_ZOOM_OUT = 2;
	private static final int STATUS_GESTURE_ZOOM_IN = 3;
	private static final int STATUS_GESTURE_MOVE = 4;
	private static final int STATUS_GESTURE_MOVE_UP = 5;
	private static final int STATUS_GESTURE_ZOOM_BEGIN = 6;
	private static final int STATUS_GESTURE_ZOOMING_OUT = 7;
	private static final int STATUS_GESTURE_ZOOMING_IN = 8;
	private static final int STATUS_GESTURE_ZOOMING = 9;
	private static final int STATUS_GESTURE_ZOOMEND = 10;

	/**
	 * Codes passed to NotifyFlingEvent: 0 and 1 at finger-up, 2 and 3 while dragging; 10 and 11
	 * are stored in m_move_flag.
	 */
	public static final int REQUEST_LEFT_DEV = 0;
	public static final int REQUEST_RIGHT_DEV = 1;
	public static final int REQUEST_FRONT_PIC = 2;
	public static final int REQUEST_NEXT_PIC = 3;
	public static final int	REQUEST_LEFT_BACK = 10;
	public static final int	REQUEST_RIGHT_BACK = 11;

	private static final int SLEEP_MILLSEOND = 10;

	/**
	 * Connection settings read by initMediaLib; SetMutilMediaInfo must supply a non-null list
	 * before the first surface is created.
	 */
	private static ArrayList<ServiceAddress> m_serverAddr;
	private static String m_userName;
	private static String m_password;

	private final SurfaceHolder m_surfaceHolder;
	public static MutilMediaCtrl m_notifyHandle;
	/**
	 * Guards the bitmaps and the invite state shared by the UI thread, the draw thread and callers
	 * of set_MergeBitmap and SetInviteBitmap.
	 */
	private final Lock m_inviteLock;

	private final MutilMediaHelper mMutilMediaHelper;
	
	private MutilMediaCtrl m_MutilMediaCtrl;
	
	private boolean isReadAudio;
	
	/**
	 * Runs the audio read loop; stopReadAudioFrame shuts it down and sets it to null, and
	 * startReadAudioFrame creates a new one.
	 */
	private ExecutorService executorService=Executors.newSingleThreadExecutor();

	static
	{
		// Loads the native library once, when the class is initialised; if it cannot be found, the
		// class fails to load and no view can be constructed.
		System.loadLibrary("MediaMulti-jni");
	}
	
	public MutilMediaView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Loggers.e("MutilMediaView", "MutilMediaView--constructor@@@@@@@@@@@@@@");
		m_surfaceHolder = getHolder();
		m_surfaceHolder.addCallback(this);
		m_surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
		m_inviteLock = new ReentrantLock();

		mMutilMediaHelper = new MutilMediaHelper(this);
	}

	public boolean IsSufaceIsAvaild()
	{
		return m_bSufaceIsAvaild;
	}

	public boolean IsReceiveVedio()
	{
		return m_bHadReceiveDeviceVedio;
	}

	/**
	 * The picture is copied, so the caller keeps ownership of its own bitmap. The old copy is
	 * recycled under the lock so the draw thread never paints it after recycling. A null argument
	 * is logged and ignored.
	 */
	public void set_MergeBitmap(Bitmap mergeBitmap)
	{
		if (mergeBitmap == null)
		{
			Loggers.e("MutilMediaView", "set_MergeBitmap: set a empty mergeBitmap");
			return;
		}
		m_inviteLock.lock();
		try
		{
			if (m_mergeBitmap != null)
			{
				Loggers.i("Bitmap memory check7", "bitmap recycle");
				m_mergeBitmap.recycle();
				m_mergeBitmap = null;
			}
			m_mergeBitmap = mergeBitmap.copy(mergeBitmap.getConfig(), true);
			Loggers.i("Bitmap memory check8", "bitmap copy");
		} finally
		{
			m_inviteLock.unlock();
		}
	}

	/**
	 * Only read when the library is created, so a change has no effect until the library has been
	 * released and initialised again.
	 */
	public static void SetMutilMediaInfo(ArrayList<ServiceAddress> sipAddressArray, String userName,String password)
	{
		m_serverAddr = sipAddressArray;
		m_userName = userName;
		m_password = password;
	}

	/**
	 * Stops this view's playback but keeps the shared library: it closes the invite, then tells
	 * the draw thread to stop and spins in 10 ms sleeps until the thread sets m_bExit. Only after
	 * that are the audio track and the frame buffers dropped, because the thread reads them.
	 */
	private void ReleaseResource()
	{
		Loggers.e("MutilMediaView", "close invite: " + m_inviteDeviceID);
		if (m_mediaMultiInface != null)
		{
			m_mediaMultiInface.CCloseInvite(m_mediaMutilAppHandle);
		}
		if (m_playRunnable != null)
		{
			m_playRunnable.m_isRun = false;
			while (m_playRunnable.m_bExit == false)
			{
				try
				{
					Thread.sleep(SLEEP_MILLSEOND);
				} catch (Exception ex)
				{
				}
			}
			try
			{
				// The extra pause lets the thread run the statements that follow setting m_bExit.
				Thread.sleep(SLEEP_MILLSEOND);
			} catch (Exception ex)
			{
			}
		}
		// m_audioTrackBeginPlay is reset when the surface is next created, so AudioPlay builds and
		// starts a new track.
		if (m_audioTrack != null)
		{
			Loggers.e("MutilMediaView", "m_audioTrack.release: " + m_inviteDeviceID);
			m_audioTrack.stop();
			m_audioTrack.release();
			m_audioTrack = null;
		}
		m_playRunnable = null;
		m_playThread = null;

		// Cleared so that InitialMediaMulti asks the library for the buffer sizes again on the
		// next start.
		m_videoFrame = null;
		m_audioFrame = null;
	}
	
	/**
	 * Order matters: speaking stops while the handle is still valid, the draw thread ends before
	 * the audio reader, and stopReadAudioFrame waits for the reader before releaseMultiMedia frees
	 * the library.
	 */
	public void Close()
	{
		StopSpeak();
		ReleaseResource();
		stopReadAudioFrame();
		releaseMultiMedia();
	}
	
	/**
	 * 释放MediaMulti对象
	 */
	public void releaseMultiMedia(){
		if(m_mediaMultiInface!= null){
			m_mediaMultiInface.CReleaseMultiMediaLib(m_mediaMutilAppHandle);
			m_mediaMultiInface=null;
			m_mediaMutilAppHandle=0;
		}
	}
	
	public boolean isMutilMediaInit(){
		return m_mediaMultiInface!=null;
	}
	
	/**
	 * Called from surfaceCreated and from SetInviteDevice. Buffers are allocated only when null,
	 * so a restart after ReleaseResource sizes them again. The invite, the draw thread and the
	 * audio reader start only when not already present.
	 */
	private void InitialMediaMulti()
	{
		initMediaLib();

		// 初始化音视频变量
		if (m_videoFrame == null)
		{
			int len = m_mediaMultiInface.CGetVideoFrameMaxBytes(m_mediaMutilAppHandle);
			Loggers.e("m_videoFrame", "m_videoFrame +++++++len = " + len);
			m_videoFrame = new byte[len];
		}

		if (m_audioFrame == null)
		{
			int len = m_mediaMultiInface.CGetAudioFrameMaxBytes(m_mediaMutilAppHandle);
			int minBufSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			// Doubled like the size initAudioTrack uses; here it only gates track creation.
			// getMinBufferSize returns a negative error code when the format is unsupported, and
			// the track is then skipped.
			minBufSize = minBufSize * 2;
			if (len > 0)
			{
				m_audioFrame = new byte[len];
			}
			if (minBufSize > 0 && m_audioFrame != null)
			{
				Loggers.e("MutilMediaView", "m_audioTrack.new: " + m_inviteDeviceID);
				initAudioTrack();
			}
		}
		
		Loggers.e("MutilMediaView", "starrt Invite: " + m_inviteDeviceID);
		// "-1" means no device is selected, so no invite is sent; the initial invite uses quality
		// 0.
		if (m_mediaMultiInface != null && m_inviteDeviceID != null && !m_inviteDeviceID.equals("-1"))
		{
			m_mediaMultiInface.CInviteGateway(m_mediaMutilAppHandle, m_inviteDeviceID, 0);
		}

		// startReadAudioFrame returns at once when the reader is already running, so starting the
		// thread again after a surface recreation does not add a second reader.
		if (m_playRunnable == null)
		{
			m_audioTrackBeginPlay = false;
			m_playRunnable = new PlayRunnable();
			m_playThread = new Thread(m_playRunnable);
			m_playThread.setName("MutilMediaView PlayRunnable");
			m_playThread.start();
			startReadAudioFrame();
		}
	}
	
	/**
	 * The first address creates the handle with the stored credentials, and each further address
	 * is added to it. With an empty list, the object is created but the handle keeps its old
	 * value.
	 */
	public void initMediaLib(){
		if (m_mediaMultiInface == null)
		{
			m_mediaMultiInface = new MediaMulti();
			int index = 0;
			for (ServiceAddress addr : m_serverAddr)
			{
				if (index == 0)
				{
					m_mediaMutilAppHandle = m_mediaMultiInface.CInitMultiMediaLib(addr.getServiceAddr(),
							addr.getPort(), m_userName, m_password);
				} else
				{
					m_mediaMultiInface.CAddServerAddress(m_mediaMutilAppHandle, addr.getServiceAddr(), addr.getPort());
				}
				index++;
			}
		}
	}
	
	/**
	 * Stream-mode track at 16 kHz, mono, 16-bit, with twice the platform minimum buffer; it does
	 * nothing while a track exists.
	 */
	private void initAudioTrack(){
		if(m_audioTrack == null){
			int minBufSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			minBufSize = minBufSize * 2;
			m_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufSize,
					AudioTrack.MODE_STREAM);
		}
	}
	
	/**
	 * 设置监听
	 */
	public void setMediaMultiListener(MediaMulti.MediaMultiListener mediaMultiListener){
		if (m_mediaMultiInface != null)
		{
			m_mediaMultiInface.setMediaMultiListener(mediaMultiListener);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Loggers.e("MutilMediaView", "MutilMediaView--surfaceChanged*********************surfaceChanged*" + m_inviteDeviceID+ " height="+height);
		// Forces the draw thread to repaint the still picture at the new surface size on its next
		// pass.
		m_initDrawDefaultBmp = true;		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Loggers.e("MutilMediaView", "MutilMediaView--surfaceCreated++++++++++ ++++++++++surfaceCreated+" + m_inviteDeviceID);
		// m_notifyHandle must already be set through SetNotifyFlingEventHandle, since it is called
		// unconditionally here.
		m_notifyHandle.notify_createDefaultBitmap();

		m_audioTrackBeginPlay = false;
		m_bSufaceIsAvaild = true;
		InitialMediaMulti();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Loggers.e("MutilMediaView", "MutilMediaView--surfaceDestroyed -----------------------------------Destroyed--" + m_inviteDeviceID);
		// The library and its handle stay alive, so a later surfaceCreated resumes with a new
		// invite and a new thread.
		m_bSufaceIsAvaild = false;
		ReleaseResource();
	}

	@Override
	protected void finalize() 
	{
		Loggers.e("MutilMediaView", "finalize-------------" + m_inviteDeviceID);
		// A view that was closed has nothing of its own left; the library handle and its invite
		// are shared with the view that plays now, so they are not closed from here.
		if (m_playRunnable != null)
		{
			ReleaseResource();
		}
	}

	/**
	 * Echo-cancel path: each 640-byte buffer is split into two 320-byte halves and handed to the
	 * recorder with sequence numbers derived from the frame number dim[1]. The number is reduced
	 * modulo 9000, and the halves get 2n+1 and 2n+2, e.g. frame 9005 gives n = 5 and sequences 11
	 * and 12. This keeps every sequence between 1 and 18000, well inside a short. Nothing plays
	 * when no recorder is available.
	 */
	private void AudioEchoPlay(byte[] outputBuf,int[] dim)
	{
		if (outputBuf == null || m_mediaMutilAppHandle == 0 || dim == null || dim.length != 2)
		{
			return;
		}

		int audioNumber = dim[1];
		
		if(m_MutilMediaCtrl != null && m_MutilMediaCtrl.useEchoCancel()){
			AudioRecorder recorder = m_MutilMediaCtrl.getAudioRecorder();
			
			byte[] spl1 = new byte[outputBuf.length / 2];
			byte[] spl2 = new byte[outputBuf.length / 2];

			System.arraycopy(outputBuf, 0, spl1, 0, outputBuf.length / 2);
			System.arraycopy(outputBuf, outputBuf.length / 2, spl2, 0, outputBuf.length / 2);

			if(recorder != null){
				if (seq > 18000)
					seq = 1;

				audioNumber = audioNumber % 9000;
				for (int index = 0; index <= 1; index++){
					if (index == 0){
						seq = (short) (audioNumber * 2 + 1);
						recorder.play(seq, (short) spl1.length, spl1);
					} else{
						seq = (short) (audioNumber * 2 + 2);
						recorder.play(seq, (short) spl2.length, spl2);
					}
				}
			}
		}
	}
	
	/**
	 * 音频播放
	 * @param outputBuf //音频数据
	 * @param dim //dim[1]是音频帧序列号
	 */
	public void AudioPlay(byte[] outputBuf,int[] dim)
	{
		if (outputBuf == null || m_mediaMutilAppHandle == 0 || dim == null || dim.length != 2)
		{
			return;
		}
		
		if(m_MutilMediaCtrl == null || m_MutilMediaCtrl.useEchoCancel()){
			return;
		}

		if (false == m_audioTrackBeginPlay)
		{
			if (m_audioTrack == null)
			{
				initAudioTrack();
			}
			m_audioTrack.play();
			m_audioTrackBeginPlay = true;
		}
		if (m_audioTrack != null)
		{
			m_audioTrack.write(outputBuf, 0, outputBuf.length);
			m_audioTrack.flush();
		}
	}

	/**
	 * Replaces the current frame bitmap with an RGB_565 copy. VedioPlay recreates it once a
	 * decoded frame's size or pixel format differs.
	 */
	public void SetInviteBitmap(Bitmap bmBitmap)
	{
		if (bmBitmap == null)
		{
			return;
		}
		m_inviteLock.lock();
		try
		{
			if (m_bmpUseInCanvor != null)
			{
				Loggers.i("Bitmap memory check12", "bitmap recycle");
				m_bmpUseInCanvor.recycle();
				m_bmpUseInCanvor = null;
			}
			m_bmpUseInCanvor = bmBitmap.copy(Bitmap.Config.RGB_565, true);
			Loggers.i("Bitmap memory check13", "bitmap copy");
		} finally
		{
			m_inviteLock.unlock();
		}
	}

	/**
	 * Shows the given picture as the current frame while the new stream starts.
	 */
	public void SetInviteDevice(String deviceId, Bitmap captureBitmap, int highQS)
	{
		SetInviteDevice(deviceId, captureBitmap, highQS, true);
	}

	/**
	 * Requires m_MutilMediaCtrl and m_notifyHandle to be set. With iscopy true the picture becomes
	 * the current frame; with iscopy false it is kept in m_bmpTemp for a drag fallback, so a
	 * non-null bitmap is needed. The device id is stored even when the method returns early, so
	 * the next surfaceCreated invites it. Otherwise "-1" closes the invite, and a new device or
	 * quality sends a fresh invite; the same device at the same quality sends nothing.
	 */
	public void SetInviteDevice(String deviceId, Bitmap captureBitmap, int highQS, boolean iscopy)
	{

		m_MutilMediaCtrl.setCanRota(false);
		SetNotifyReInviteHandle();
		m_inviteLock.lock();
		try
		{
			// Makes the first decoded frame of the new stream produce a thumbnail.
			m_captureCount = CAPTURE_COUNT;
			m_initDrawDefaultBmp = true;
			m_initFirstCapture = false;
			if (iscopy)
			{
				if (captureBitmap != null)
				{
					if (m_bmpUseInCanvor != null)
					{
						Loggers.i("Bitmap memory check14", "bitmap recycle");
						m_bmpUseInCanvor.recycle();
						m_bmpUseInCanvor = null;
					}
					m_bmpUseInCanvor = captureBitmap.copy(Bitmap.Config.RGB_565, true);
					Loggers.i("Bitmap memory check15", "bitmap copy");
				}
			} else
			{
				if (m_bmpTemp != null)
				{
					Loggers.i("Bitmap memory check16", "bitmap recycle");
					m_bmpTemp.recycle();
					m_bmpTemp = null;
				}
				m_bmpTemp = captureBitmap.copy(Bitmap.Config.RGB_565, true);
			}

			if (m_mediaMultiInface == null)
			{
				InitialMediaMulti();
			}

			String currentInviteDeviceId = m_inviteDeviceID;
			m_inviteDeviceID = deviceId;

			if (m_playRunnable == null || m_mediaMultiInface == null || m_bSufaceIsAvaild == false)
			{
				return;
			}

			if (deviceId.equals("-1"))
			{
				m_mediaMultiInface.CCloseInvite(m_mediaMutilAppHandle);
			} else if (currentInviteDeviceId == null || !currentInviteDeviceId.equals(deviceId) || m_videoHighQs != highQS)
			{
				m_videoHighQs = highQS;
				m_mediaMultiInface.CInviteGateway(m_mediaMutilAppHandle, deviceId, highQS);
				// Marks video as not yet received and sends "0" to the activity handler; VedioPlay
				// sends "1" and re-enables rotation once frames arrive.
				m_bHadReceiveDeviceVedio = false;
				if (TelrerexActivity.m_msgHandle != null)
					TelrerexActivity.m_msgHandle.sendMessage(TelrerexActivity.m_msgHandle.obtainMessage(TelrerexActivity.HAD_RECEIVE_VEDIO, "0"));
				m_notifyHandle.inviteOKCallBack(deviceId);
			}
			Loggers.e("MutilMediaView", "SetInviteDevice-------------+++++++++" + m_inviteDeviceID);
		} finally
		{

			m_inviteLock.unlock();
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		double lastFingerDis = 1.0;
		boolean onTouchEvent;
		if (m_isHengPing)
		{
			onTouchEvent = mMutilMediaHelper.onTouchEvent(event);
		} else
		{

			switch (event.getActionMasked())
			{
			case MotionEvent.ACTION_DOWN:
			{
				m_lastX1Down = event.getX(0);
				m_lastY1Down = event.getY(0);
				m_mergerBitmapdirection = 0;
				Loggers.e("ACTION_DOWN", "**********ACTION_DOWN + " + m_lastX1Down);
				break;
			}

			case MotionEvent.ACTION_POINTER_DOWN:
			{
				Loggers.e("ACTION_POINTER_DOWN", "**********ACTION_POINTER_DOWN");
				if (event.getPointerCount() == 2)
				{

					// Disables the drag distance until the first single-finger move after the
					// pinch sets a new origin.
					m_lastX1Down = -1;

					lastFingerDis = distanceBetweenFingers(event); // 初始两指距离
					m_currentGestureStatus = STATUS_GESTURE_ZOOM_BEGIN;
				}
				break;
			}

			case MotionEvent.ACTION_MOVE:
			{
				if (event.getPointerCount() == 1)
				{
					// After a pinch, the remaining finger becomes the new drag origin, so the zoom
					// gesture is not read as a swipe.
					if (m_currentGestureStatus == STATUS_GESTURE_ZOOM_BEGIN
							|| m_currentGestureStatus == STATUS_GESTURE_ZOOMEND)
					{

						m_lastX1Down = event.getX(0);

					}
					m_currentGestureStatus = STATUS_GESTURE_MOVE;
					m_currentDrawXPosition = event.getX(0);

					if (m_lastX1Down != -1)
					{
						m_movedDistanceX = event.getX(0) - m_lastX1Down;
						if ((int) m_movedDistanceX > getWidth() / 20)
						{
							if (m_notifyHandle.canDragLeft())
							{
								m_FlingInfoToCtrl = REQUEST_FRONT_PIC;// 可以向左切换至上一个设备
								m_mergerBitmapdirection = 2;

								isMediaViewMove = true;
								m_notifyHandle.NotifyFlingEvent(m_FlingInfoToCtrl);
								StopSpeak();
							}
						}
						if ((int) m_movedDistanceX < -(getWidth() / 20))
						{
							if (m_notifyHandle.canDragRight())
							{
								m_FlingInfoToCtrl = REQUEST_NEXT_PIC;// 可以向右切换至下一个设备
								m_mergerBitmapdirection = 3;

								isMediaViewMove = true;

								m_notifyHandle.NotifyFlingEvent(m_FlingInfoToCtrl);
								StopSpeak();
							}
						}
					}

				} else if (event.getPointerCount() == 2)
				{
					m_currentGestureStatus = STATUS_GESTURE_ZOOMING;
					Loggers.e("ACTION_MOVE*2", "**********ACTION_MOVE+2 ");

					m_currentDrawXPosition = -1;
					centerPointBetweenFingers(event);
					double newfingerDis = distanceBetweenFingers(event);

					m_scaleRatio = scaleRatioBetweenFingers(newfingerDis, lastFingerDis, m_scaleRatio);
					break;
				}
				break;
			}

			case MotionEvent.ACTION_UP:
			{
				Loggers.e("ACTION_UP", "**********ACTION_UP+");

				m_movedDistanceX = event.getX(0) - m_lastX1Down;
				
				if(m_pixelThreshold>getWidth()/3){
					m_pixelThreshold=getWidth()/3;
				}

				if (m_currentGestureStatus == STATUS_GESTURE_MOVE)
				{
					if ((int) Math.abs(m_movedDistanceX) > m_pixelThreshold)
					{

						m_move_flag = 0;
						if ((int) m_movedDistanceX > 0)
						{
							m_FlingInfoToCtrl = REQUEST_LEFT_DEV; // 后退
							isMediaViewMove = true;
							m_notifyHandle.NotifyFlingEvent(m_FlingInfoToCtrl);
						}
						if ((int) m_movedDistanceX < 0)
						{
							isMediaViewMove = true;
							m_FlingInfoToCtrl = REQUEST_RIGHT_DEV; // 前进
							m_notifyHandle.NotifyFlingEvent(m_FlingInfoToCtrl);
						}

					} else
					{
						if ((int) m_movedDistanceX < 0)
						{
							m_FlingInfoToCtrl = REQUEST_RIGHT_DEV; // 前进
							m_move_flag = REQUEST_RIGHT_BACK;
							isMediaViewMove = true;
							m_notifyHandle.NotifyFlingEvent(m_FlingInfoToCtrl, false);
						}
						if ((int) m_movedDistanceX > 0)
						{
							isMediaViewMove = true;
							m_FlingInfoToCtrl = REQUEST_LEFT_DEV; // 后退
							m_move_flag = REQUEST_LEFT_BACK;
							m_notifyHandle.NotifyFlingEvent(m_FlingInfoToCtrl, false);

						}
					}
				}

				// Resetting to MOVE_UP maps to STATUS_DRAW_PLAY, so the draw thread leaves the
				// dragging branch and, seeing the state change, paints one full frame.
				m_currentDrawXPosition = -1;
				m_lastX1Down = -1;
				m_mergerBitmapdirection = 0;
				m_FlingInfoToCtrl = -1;
				m_currentGestureStatus = STATUS_GESTURE_MOVE_UP;
				break;
			}

			case MotionEvent.ACTION_POINTER_UP:
				// The pointer count still includes the finger being lifted, so 2 means going from
				// two fingers to one.
				if (event.getPointerCount() == 2)
				{
					Loggers.e("ACTION_POINTER_UP", "**********ACTION_POINTER_UP ");
					m_currentGestureStatus = STATUS_GESTURE_ZOOMEND;
				}
				break;
			}

			setDrawStatus(m_currentGestureStatus);
			onTouchEvent = super.onTouchEvent(event);
		}
		return onTouchEvent;
	}

	public void onSingleClick()
	{
		m_notifyHandle.onTouchEventDown();
	}

	/**
	 * Maps gesture states onto draw states; a gesture state with no case keeps the previous draw
	 * state.
	 */
	private void setDrawStatus(int currentGestureStatus)
	{
		switch (currentGestureStatus)
		{
		case STATUS_GESTURE_ZOOM_OUT:
			m_currentDrawStatus = STATUS_DRAW_ZOOM;
			break;
		case STATUS_GESTURE_ZOOM_IN:
			m_currentDrawStatus = STATUS_DRAW_ZOOM;
			break;
		case STATUS_GESTURE_MOVE:
			m_currentDrawStatus = STATUS_DRAW_MOVEING;
			break;
		case STATUS_GESTURE_MOVE_UP:
			m_currentDrawStatus = STATUS_DRAW_PLAY;
			break;
		case STATUS_GESTURE_ZOOM_BEGIN:
			m_currentDrawStatus = STATUS_DRAW_ZOOM;
			break;
		case STATUS_GESTURE_ZOOMING_OUT:
			m_currentDrawStatus = STATUS_DRAW_ZOOM;
			break;
		case STATUS_GESTURE_ZOOMING_IN:
			m_currentDrawStatus = STATUS_DRAW_ZOOM;
			break;
		default:
			break;
		}
	}

	public void StartSpeak()
	{
		if (m_mediaMultiInface != null)
		{
			// Unlike StopSpeak, this checks only for the library object and not for a non-zero
			// handle.
			m_mediaMultiInface.StartP2PSpeak(m_mediaMutilAppHandle);
		}
	}

	public void StopSpeak()
	{
		Loggers.d(TAG, "``````````````````StopP2PSpeak````````````````````````````");
		if (m_mediaMultiInface != null && m_mediaMutilAppHandle != 0)
		{
			m_mediaMultiInface.StopP2PSpeak(m_mediaMutilAppHandle);
		}
	}

	/**
	 * Scales the running ratio by how the finger spread changed, with a floor of 1.0; e.g. 1.5 at
	 * half the previous spread gives 0.75, which is raised to 1.0.
	 */
	private double scaleRatioBetweenFingers(double newdis, double olddis, double scaleRatio)
	{
		double ratio = scaleRatio * (newdis / olddis);
		if (ratio < 1.0)
		{
			ratio = 1.0;
		}
		return ratio;
	}

	/**
	 * Euclidean distance between pointers 0 and 1; the event must carry at least two pointers.
	 */
	private double distanceBetweenFingers(MotionEvent event)
	{
		float disX = Math.abs(event.getX(0) - event.getX(1));
		float disY = Math.abs(event.getY(0) - event.getY(1));
		return Math.sqrt(disX * disX + disY * disY);
	}

	private void centerPointBetweenFingers(MotionEvent event)
	{
		float xPoint0 = event.getX(0);
		float yPoint0 = event.getY(0);
		float xPoint1 = event.getX(1);
		float yPoint1 = event.getY(1);

		m_centerPointX = (xPoint0 + xPoint1) / 2;
		m_centerPointX = (yPoint0 + yPoint1) / 2;
	}

	public void SetNotifyFlingEventHandle(MutilMediaCtrl aMutilMediaCtrl)
	{
		// Stored in a static field, so the last call from any instance sets the controller for all
		// of them.
		m_notifyHandle = aMutilMediaCtrl;
	}

	// 得到SurfaceView的宽度
	public int get_SurfaceView_Width()
	{
		return this.getWidth();
	}

	// 得到SurfaceView的高度
	public int get_SurfaceView_Height()
	{
		return this.getHeight();
	}

	public void Set_needToCapturePic(boolean needToCapturePic)
	{
		// Makes the next decoded frame produce a thumbnail, whatever the capture counter holds.
		m_needToCapturePic = needToCapturePic;
	}

	/**
	 * Returns a new bitmap when degrees is non-zero and otherwise the argument itself; the source
	 * is never recycled here.
	 */
	public static Bitmap rotate(Bitmap b, int degrees)
	{
		if (degrees != 0 && b != null)
		{
			Matrix m = new Matrix();
			m.setRotate(degrees, (float) b.getWidth() / 2, (float) b.getHeight() / 2);
			Loggers.i("Bitmap memory check25", "bitmap create");
			b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
		}
		return b;
	}

	/**
	 * Turning the mode off also resets the helper's state before portrait touch handling takes
	 * over again.
	 */
	public void set_isHengPing(boolean isHengPing)
	{
		m_isHengPing = isHengPing;
		if (!isHengPing)
		{
			mMutilMediaHelper.reset();
		}
	}

	/**
	 * Draw loop shared with the outer view's fields: each pass takes m_inviteLock and picks one
	 * branch, either the portrait drag split, a one-time repaint after a draw-state change, the
	 * still-picture or post-drag slide, or live video. It then sleeps 10 ms outside the lock so
	 * the UI thread can take it.
	 */
	class PlayRunnable implements Runnable
	{
		/**
		 * Stop flag and exit acknowledgement polled by ReleaseResource.
		 */
		public boolean m_isRun = true;
		public boolean m_bExit = false;
		private ByteBuffer m_buffer = null;
		/**
		 * Filled by CReadVideoFrameData: width, height, and bytes per pixel, where 4 selects
		 * ARGB_8888 and any other value RGB_565.
		 */
		private int[] m_dim = new int[3];
		/**
		 * Drag offset taken at the last drag frame and then moved 25 px per pass by
		 * DrawAnimationAfterDelay until the slide ends.
		 */
		private float m_lastmovedDistanceX = 0;

		private int m_lastMergerBitmapdirection = 0;

		private Paint m_paint = new Paint();
		/**
		 * Makes the "video received" message go out once per shown stream; every animation branch
		 * resets it.
		 */
		private boolean isShowCall = false;

		@Override
		public void run()
		{
			m_bExit = false;
			m_currentDrawStatus = STATUS_DRAW_PLAY;
			int last_currentDrawStatus = STATUS_DRAW_PLAY;
			int currentCaptureDrawStatus = STATUS_DRAW_PLAY;
			while (m_isRun)
			{
				// Comparing two consecutive samples lets the second branch fire only on the pass
				// where the draw state changes.
				last_currentDrawStatus = currentCaptureDrawStatus;
				currentCaptureDrawStatus = m_currentDrawStatus;

				// Counts loop passes, not decoded frames, so captures come at least about 5
				// seconds apart (501 passes at a 10 ms sleep).
				m_captureCount++;
				m_inviteLock.lock();
				try
				{

					if (false == m_isHengPing && m_currentDrawStatus == STATUS_DRAW_MOVEING)
					{
						// 拖动播放
						if (m_mergeBitmap != null
								&& (STATUS_GESTURE_ZOOM_OUT == m_mergerBitmapdirection || STATUS_GESTURE_ZOOM_IN == m_mergerBitmapdirection)
								&& !m_initDrawDefaultBmp)
						{
							m_lastmovedDistanceX = m_movedDistanceX;
							m_lastMergerBitmapdirection = m_mergerBitmapdirection;
							DrawAnimation(m_mergeBitmap, m_mergerBitmapdirection, m_movedDistanceX, false);
						}
						isShowCall = false;
					} else if (false == m_isHengPing && m_mergeBitmap != null
							&& currentCaptureDrawStatus != last_currentDrawStatus)
					{

						// 结束时清屏
						if (m_initDrawDefaultBmp == false)
						{
							Loggers.e("MutilMediaView", "end up clear screen");
							DrawAnimation(m_mergeBitmap, m_mergerBitmapdirection, m_currentDrawXPosition, true);

						}
						isShowCall = false;
					} else if (false == m_isHengPing && m_initDrawDefaultBmp == true)
					{

						// 拖动播放完成后, 如果移动距离与屏幕高宽大于25, 绘制切换到下一个设备
						if ((int) Math.abs(m_lastmovedDistanceX) > PIXEL_DELAY
								&& m_notifyHandle.m_surface_draw.getWidth() - (int) Math.abs(m_lastmovedDistanceX)
										> PIXEL_DELAY)
						{

							if(m_move_flag==REQUEST_LEFT_BACK){
								m_lastMergerBitmapdirection=STATUS_GESTURE_ZOOM_IN;
							}
							if(m_move_flag==REQUEST_RIGHT_BACK){
								m_lastMergerBitmapdirection=STATUS_GESTURE_ZOOM_OUT;
							}
							DrawAnimationAfterDelay(m_mergeBitmap, m_lastMergerBitmapdirection, m_lastmovedDistanceX);

						} else
						{
							// 拖动判定为失败时原视频流恢复到屏幕
							if (m_bmpUseInCanvor != null && m_bmpTemp != null)
							{
								m_bmpUseInCanvor.recycle();
								m_bmpUseInCanvor = null;
								m_bmpUseInCanvor = m_bmpTemp.copy(Bitmap.Config.RGB_565, true);
							}

							DrawAnimation(m_mergeBitmap, m_notifyHandle.get_invertBmpFlag(), m_currentDrawXPosition,
									true);
							m_initDrawDefaultBmp = false;
							m_lastmovedDistanceX = 0;
						}
						isShowCall = false;

					} else
					{
						// 播放视频
						VedioPlay();

					}
				} finally
				{
					m_inviteLock.unlock();
				}

				try
				{
					Thread.sleep(SLEEP_MILLSEOND);
				} catch (Exception e)
				{
				}
			}
			// Published after the loop ends; ReleaseResource waits for it before releasing the
			// audio track and the buffers.
			m_bExit = true;
			m_buffer = null;
			m_dim = null;
			m_paint = null;
		}

		/**
		 * createBitmap sizes the result to the transformed bounds, so the 180-degree turn gives a
		 * bitmap of the same size whatever the pivot; it returns null when memory runs out, and
		 * the caller then skips the capture.
		 */
		public Bitmap Translate180Degree(Bitmap src)
		{

			Matrix matr = new Matrix();
			matr.setRotate(180, src.getWidth(), src.getHeight());
			Bitmap bm180degree = null;
			try
			{
				Loggers.i("Bitmap memory check22", "bitmap create");
				bm180degree = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matr, true);
			} catch (java.lang.OutOfMemoryError e)
			{
				bm180degree = null;
			}
			return bm180degree;
		}

		/**
		 * Reads one frame, with the flip requested when the controller's invert flag is 1, into
		 * m_videoFrame. It then copies the pixels into m_bmpUseInCanvor, paints it and, when due,
		 * sends a thumbnail. A successful read clears the swipe flag, so no frame is drawn between
		 * a swipe and the next successful read.
		 */
		public void VedioPlay()
		{

			boolean cReadVideoReturn;
			RectF aRectF = new RectF();
			if (m_videoFrame != null && m_mediaMutilAppHandle != 0)
			{

				// 视频图像180度旋转标记, 0:不需要旋转, 1:需要旋转
				int bmpTranslate180 = 0;
				bmpTranslate180 = m_notifyHandle.get_invertBmpFlag();

				if (1 == bmpTranslate180)
				{
					cReadVideoReturn = m_mediaMultiInface.CReadVideoFrameData(m_mediaMutilAppHandle, m_videoFrame,
							m_dim, 1);
				} else
				{
					cReadVideoReturn = m_mediaMultiInface.CReadVideoFrameData(m_mediaMutilAppHandle, m_videoFrame,
							m_dim, 0);
				}
				
				if(cReadVideoReturn){
					isMediaViewMove = false;
				}
				
				if (m_dim[0] > 0 && !isMediaViewMove)
				{
					
					m_bHadReceiveDeviceVedio = true;
					if (TelrerexActivity.m_msgHandle != null && !isShowCall)
					{
						TelrerexActivity.m_msgHandle.sendMessage(TelrerexActivity.m_msgHandle.obtainMessage(TelrerexActivity.HAD_RECEIVE_VEDIO, "1"));
						m_MutilMediaCtrl.setCanRota(true);
						isShowCall = true;
					}

					if (false == m_initFirstCapture || m_needToCapturePic)
					{
						m_captureCount = CAPTURE_COUNT;
						m_initFirstCapture = true;
						m_needToCapturePic = false;
					}

					// The target bitmap is recreated when the decoded size or pixel format changes, e.g. a
					// stream switching from 640x480 to 1280x720, or an RGB_565 page picture left by an
					// invite; otherwise it is refilled in place every frame.
					if (m_bmpUseInCanvor == null || m_dim[0] != m_bmpUseInCanvor.getWidth() || m_dim[1] != m_bmpUseInCanvor.getHeight()
							|| (m_dim[2] == 4) != (m_bmpUseInCanvor.getConfig() == Bitmap.Config.ARGB_8888))
					{
						if (m_bmpUseInCanvor != null)
						{
							Loggers.i("Bitmap memory check9", "bitmap recycle");
							m_bmpUseInCanvor.recycle();
							m_bmpUseInCanvor = null;
						}
						// dim[2] == 4 时为 ARGB8888, 否则为 RGB565
						if (m_dim[2] == 4)
						{
							Loggers.i("Bitmap memory check23", "bitmap create");
							m_bmpUseInCanvor = Bitmap.createBitmap(m_dim[0], m_dim[1], Bitmap.Config.ARGB_8888);
							Loggers.e("m_bmpUseInCanvor",
									"m_bmpUseInCanvor*********************-----ARGB_8888-------"
											+ m_bmpUseInCanvor.getHeight());
						} else
						{
							Loggers.i("Bitmap memory check24", "bitmap create");
							m_bmpUseInCanvor = Bitmap.createBitmap(m_dim[0], m_dim[1], Bitmap.Config.RGB_565);
							Loggers.e("m_bmpUseInCanvor",
									"m_bmpUseInCanvor*********************-------RGB_565------height:="
											+ m_bmpUseInCanvor.getHeight() + " width  =" + m_bmpUseInCanvor.getWidth());
						}
					}

					// The first wrap shares m_videoFrame itself; later passes rewind to position 0
					// because copyPixelsFromBuffer reads from the current position and needs
					// width*height*bytes per pixel bytes, e.g. 614400 for a 640x480 RGB_565 frame.
					if (m_buffer == null || m_buffer.limit() < m_videoFrame.length)
					{
						m_buffer = ByteBuffer.wrap(m_videoFrame);
					} else
					{

						m_buffer.clear();
						m_buffer.put(m_videoFrame);
						m_buffer.position(0);
					}

					m_bmpUseInCanvor.copyPixelsFromBuffer(m_buffer);
					// lockCanvas returns null when the surface is not ready; the frame is then not
					// painted, but the capture below still runs.
					Canvas canvas = m_surfaceHolder.lockCanvas(null);

					if (canvas != null)
					{
						// Fits the frame to the display, first by height and then by width if it
						// would be too wide, and paints black bars around it. E.g. a 1920x1080
						// display and a 640x480 frame give width 1440, height 1080, startX 240 and
						// startY 0. The target rect goes to the helper before the frame is drawn
						// into it.
						if (m_isHengPing)
						{
							// 全屏播放
							WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
							int width = wm.getDefaultDisplay().getWidth();
							int height = wm.getDefaultDisplay().getHeight();
							int startX, startY; // 绘制视频流的起始x,y坐标
							int thisWidth, thisHeight; // 绘制视频流的宽和高
							thisWidth = m_bmpUseInCanvor.getWidth() * height / m_bmpUseInCanvor.getHeight();
							if (thisWidth > width)
							{
								// 以屏幕宽度为标准绘制
								thisWidth = width;
								thisHeight = m_bmpUseInCanvor.getHeight() * thisWidth / m_bmpUseInCanvor.getWidth();
							} else
							{
								// 以屏幕高度为标准绘制
								thisHeight = height;
							}
							startX = (width - thisWidth) / 2;
							startY = (height - thisHeight) / 2;

							m_paint.setColor(Color.BLACK);
							aRectF.set(0, 0, canvas.getWidth(), startY);
							canvas.drawRect(aRectF, m_paint);
							aRectF.set(0, startY + thisHeight, canvas.getWidth(), canvas.getHeight());
							canvas.drawRect(aRectF, m_paint);
							aRectF.set(0, 0, startX, canvas.getHeight());
							canvas.drawRect(aRectF, m_paint);
							aRectF.set(startX + thisWidth, 0, canvas.getWidth(), canvas.getHeight());
							canvas.drawRect(aRectF, m_paint);

							aRectF.set(startX, startY, thisWidth + startX, thisHeight + startY);
							mMutilMediaHelper.getCurrentMatrix(aRectF);
							canvas.drawBitmap(m_bmpUseInCanvor, null, aRectF, null);
						} else
						{
							// 正常播放
							aRectF.set(0, 0, canvas.getWidth(), canvas.getHeight());
							canvas.drawBitmap(m_bmpUseInCanvor, null, aRectF, null);
						}
						m_surfaceHolder.unlockCanvasAndPost(canvas);
					}

					// 截屏

					if (CAPTURE_COUNT < m_captureCount)
					{

						Bitmap bm180degree;

						if (1 == bmpTranslate180)
						{
							bm180degree = Translate180Degree(m_bmpUseInCanvor);
						} else
						{
							bm180degree = m_bmpUseInCanvor.copy(Bitmap.Config.RGB_565, true);
							Loggers.i("Bitmap memory check10", "bitmap copy");
						}

						m_inviteLock.unlock();

						if (bm180degree != null)
						{
							m_notifyHandle.Notify_CapturePic(m_inviteDeviceID, bm180degree);
							Loggers.i("Bitmap memory check11", "bitmap recycle");
							bm180degree.recycle();
						}

						m_inviteLock.lock();

						m_captureCount = 0;
					}
				}
			}

		}

		/**
		 * 向切换设备方向绘制切换后走势
		 * 
		 * @param mergeBitmap
		 * @param mergerBitmapdirection
		 * @param deltaXPosition
		 */
		public void DrawAnimationAfterDelay(Bitmap mergeBitmap, int mergerBitmapdirection, float deltaXPosition)
		{

			Canvas canvas = m_surfaceHolder.lockCanvas(null);
			if (canvas != null && mergeBitmap != null)
			{
				RectF dstRectF = new RectF();
				Rect scrRect = new Rect();
				int scr_captureWidth, scr_mergeWidth;
				if (m_initDrawDefaultBmp)
				{
					if (mergerBitmapdirection == STATUS_GESTURE_ZOOM_IN)
					{

						m_lastmovedDistanceX=m_lastmovedDistanceX-PIXEL_DELAY;
						// 向左切换设备
						scr_captureWidth = (int) (m_bmpUseInCanvor.getWidth() * (canvas.getWidth()+deltaXPosition)) / canvas.getWidth();
						scr_mergeWidth = (int) (mergeBitmap.getWidth() * (canvas.getWidth()+deltaXPosition)) / canvas.getWidth();

						scrRect.set(m_bmpUseInCanvor.getWidth() - scr_captureWidth, 0,
								m_bmpUseInCanvor.getWidth(), m_bmpUseInCanvor.getHeight());
						dstRectF.set( 0,0, canvas.getWidth()+deltaXPosition, canvas.getHeight());
						canvas.drawBitmap(m_bmpUseInCanvor, scrRect, dstRectF, null);

						scrRect.set(0, 0, mergeBitmap.getWidth() - scr_mergeWidth, mergeBitmap.getHeight());
						dstRectF.set(canvas.getWidth()+deltaXPosition, 0, canvas.getWidth(), canvas.getHeight());
						canvas.drawBitmap(mergeBitmap, scrRect, dstRectF, null);

					} else if (mergerBitmapdirection == STATUS_GESTURE_ZOOM_OUT)
					{

						m_lastmovedDistanceX=m_lastmovedDistanceX+PIXEL_DELAY;
						// 向右切换设备
						scr_captureWidth = (int) (m_bmpUseInCanvor.getWidth() * deltaXPosition) / canvas.getWidth();
						scr_mergeWidth = (int) (mergeBitmap.getWidth() * deltaXPosition) / canvas.getWidth();

						scrRect.set(mergeBitmap.getWidth() - scr_mergeWidth, 0, mergeBitmap.getWidth(),
								mergeBitmap.getHeight());
						dstRectF.set(0, 0, deltaXPosition,canvas.getHeight());
						canvas.drawBitmap(mergeBitmap, scrRect, dstRectF, null);

						scrRect.set(0, 0, m_bmpUseInCanvor.getWidth() - scr_captureWidth,
								m_bmpUseInCanvor.getHeight());
						dstRectF.set(deltaXPosition,0, canvas.getWidth(), canvas.getHeight());
						canvas.drawBitmap(m_bmpUseInCanvor, scrRect, dstRectF, null);
					}
				}
				m_surfaceHolder.unlockCanvasAndPost(canvas);
			}
		}

		/**
		 * With fullraw false it paints the drag split for direction 2 or 3 at the given offset,
		 * unless a still-picture repaint is pending. With fullraw true it paints the current frame
		 * over the whole canvas, turned 180 degrees when the still-picture flag is set and the
		 * direction argument is 1.
		 */
		public void DrawAnimation(Bitmap mergeBitmap, int mergerBitmapdirection, float deltaXPosition, Boolean fullraw)
		{
			Canvas canvas = m_surfaceHolder.lockCanvas(null);
			if (canvas == null)
			{
				return;
			}
			RectF dstRectF = new RectF();
			Rect scrRect = new Rect();
			int scr_captureWidth, scr_mergeWidth;

			if (false == fullraw)
			{
				if (mergerBitmapdirection == STATUS_GESTURE_ZOOM_IN && !m_initDrawDefaultBmp)
				{

					scr_captureWidth = (int) (m_bmpUseInCanvor.getWidth() * (canvas.getWidth()+deltaXPosition)) / canvas.getWidth();
					scr_mergeWidth = (int) (mergeBitmap.getWidth() * (canvas.getWidth()+deltaXPosition)) / canvas.getWidth();

					scrRect.set(m_bmpUseInCanvor.getWidth() - scr_captureWidth, 0,
							m_bmpUseInCanvor.getWidth(), m_bmpUseInCanvor.getHeight());
					dstRectF.set(0, 0, canvas.getWidth()+deltaXPosition, canvas.getHeight());
					canvas.drawBitmap(m_bmpUseInCanvor, scrRect, dstRectF, null);

					scrRect.set(0, 0, mergeBitmap.getWidth() - scr_mergeWidth, mergeBitmap.getHeight());
					dstRectF.set(canvas.getWidth()+deltaXPosition, 0, canvas.getWidth(), canvas.getHeight());
					canvas.drawBitmap(mergeBitmap, scrRect, dstRectF, null);
				} else if (mergerBitmapdirection == STATUS_GESTURE_ZOOM_OUT && !m_initDrawDefaultBmp)
				{

					scr_captureWidth = (int) (m_bmpUseInCanvor.getWidth() * deltaXPosition) / canvas.getWidth();
					scr_mergeWidth = (int) (mergeBitmap.getWidth() * deltaXPosition) / canvas.getWidth();

					scrRect.set(mergeBitmap.getWidth() - scr_mergeWidth, 0, mergeBitmap.getWidth(),
							mergeBitmap.getHeight());
					dstRectF.set(0, 0, deltaXPosition,canvas.getHeight());
					canvas.drawBitmap(mergeBitmap, scrRect, dstRectF, null);

					scrRect.set(0, 0, m_bmpUseInCanvor.getWidth() - scr_captureWidth, m_bmpUseInCanvor.getHeight());
					dstRectF.set(deltaXPosition,0, canvas.getWidth(), canvas.getHeight());
					canvas.drawBitmap(m_bmpUseInCanvor, scrRect, dstRectF, null);
				}
			} else
			{
				if (m_initDrawDefaultBmp)
				{

					if (1 == mergerBitmapdirection)
					{
						// 走势图旋转180度
						dstRectF.set(0, 0, canvas.getWidth(), canvas.getHeight());
						canvas.drawBitmap(rotate(m_bmpUseInCanvor, 180), null, dstRectF, null);
					} else
					{
						dstRectF.set(0, 0, canvas.getWidth(), canvas.getHeight());
						canvas.drawBitmap(m_bmpUseInCanvor, null, dstRectF, null);
					}
				} else
				{
					dstRectF.set(0, 0, canvas.getWidth(), canvas.getHeight());
					canvas.drawBitmap(m_bmpUseInCanvor, null, dstRectF, null);
				}
				Loggers.e("full draw ", "++++++++++++full draw canvas.getWidth()= " + canvas.getWidth()
						+ " canvas.getHeight() =" + canvas.getHeight());
			}
			m_surfaceHolder.unlockCanvasAndPost(canvas);
		}

	}

	/**
	 * Forwards a re-invite request for audio to the controller; m_notifyHandle must be set.
	 */
	public void SetNotifyReInviteHandle()
	{
		m_notifyHandle.reInvite_ToNewAudio();
	}
	
	/**
	 * Starts one background loop, guarded by isReadAudio, that polls the library every 10 ms for
	 * audio and routes each buffer to the echo-cancel recorder or to the AudioTrack. Reads are
	 * skipped while the activity reports it is in the background, and buffers are dropped unless
	 * the draw thread is running.
	 */
	public void startReadAudioFrame(){
		if(isReadAudio)return;
		isReadAudio=true;
		if (executorService == null) {
			executorService = Executors.newSingleThreadExecutor();
		}
		executorService.execute(new Runnable() {
			public void run() {
				
				while (isReadAudio) {

					try {	
						if(m_mediaMultiInface!=null && !TelrerexActivity.isBackgruond){
							int[] dim = new int[2];
							// 640 bytes at the track's 16 kHz 16-bit mono format is 320 samples,
							// 20 ms of sound; a new buffer and dim are allocated for each read.
							byte[] outputBuf = new byte[640];
							boolean result = m_mediaMultiInface.CReadAudioFrameData(m_mediaMutilAppHandle, outputBuf, dim);

							if (result && m_playRunnable!=null && m_playRunnable.m_isRun){
								if(m_MutilMediaCtrl != null && m_MutilMediaCtrl.useEchoCancel()){
									AudioEchoPlay(outputBuf, dim);
								} else{
									AudioPlay(outputBuf, dim);
								}
								
							}
						}
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	public void stopReadAudioFrame() {
		isReadAudio = false;
		if (executorService != null) {
			// shutdownNow interrupts the reader thread; clearing isReadAudio first ensures the
			// loop ends even if the interrupt lands outside sleep. The reader is waited for, so
			// the library is not released while it is inside a read.
			executorService.shutdownNow();
			try {
				// Blocks the caller, e.g. the thread running Close, until the reader's current
				// read has returned.
				executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			executorService = null;
		}
	}

	/**
	 * AudioPlay plays nothing while this is null, and SetInviteDevice and VedioPlay call it
	 * directly, so set it before inviting a device.
	 */
	public void setMutilMediaCtrl(MutilMediaCtrl mutilMediaCtrl) {
		this.m_MutilMediaCtrl = mutilMediaCtrl;
	}
    
}
