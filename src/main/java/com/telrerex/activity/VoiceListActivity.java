/*
 * Shows the user's voice recordings, records new ones and routes playback. onCreate builds the
 * list and starts GetListTask, which fetches voices for the "landed_phone" preference off the UI
 * thread and merges them into mList on the UI thread. MyHandler is the hub: notifyAdapter
 * refreshes the adapter and hides the progress bar, recording drives the 30-second countdown, and
 * playVoice hands a path to playAudio. A long press or a plain click stores the row in the shared
 * fields vc and vcSelPos, which the edit, rename and delete actions later read. In choose mode a
 * plain click only hands the voice to FuyaoTixingAddActivity.
 */
package com.telrerex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrerex.R;
import com.telrerex.adapter.VoiceListAdapter;
import com.telrerex.bean.Customer;
import com.telrerex.bean.Voices;
import com.telrerex.http.VoiceHttp;
import com.telrerex.service.DownloadVoiceTask;
import com.telrerex.util.Loggers;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * 我的录音列表
 */
public class VoiceListActivity extends BaseActivity {
	/**
	 * The three int fields are the msg.what codes MyHandler checks; any other code is ignored.
	 */
	public final int notifyAdapter = 21;// 刷新adapter
	public final int recording = 31;// 录音
	public final int playVoice = 32;// 播放录音
	private VoiceHttp mHttp;
	private ArrayList<Voices> mList;
	private VoiceListAdapter mAdapter;
	DownloadVoiceTask dvtask;
	private ListView mListView;
	private GetListTask getListTask;
	private SharedPreferences cpPreferences;
	private ProgressBar top_progressBar;
	Voices vc;
	/**
	 * Index into mList of the last long-pressed or clicked row; delete and rename both act on this
	 * index.
	 */
	int vcSelPos;// 选择器要选的 项
	MediaPlayer mediaPlayer;// 播放器
	public MyHandler mHandler;

	private MediaRecorder recorder;
	boolean isRecorder = false;
	/**
	 * Passed to the adapter on every refresh: the id of the long-pressed voice, or 0 after a plain
	 * click.
	 */
	int vcSelectId;//选择id
	RelativeLayout renameLayout;
	EditText reNameEditText;
	Button startRecordBtn;
	View recordingLayout;
	TextView recordingTxt;
	/**
	 * Seconds left in the countdown; startRecord sets it back to 30 each time.
	 */
	private int recordTime = 30;// 录音时间

	/**
	 * Static, so the value is shared by all instances; initView overwrites it from the
	 * "voiceChoose" intent extra.
	 */
	public static boolean voiceChoose = false;// 是否进入选择模式

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.voicelist);
		initMenu();
		initView();
	}

	/**
	 * 初始化顶部菜单
	 */
	private void initMenu() {
		top_progressBar = (ProgressBar) findViewById(R.id.top_progressBar);
		cpPreferences = getSharedPreferences("telrerex", Activity.MODE_PRIVATE);
		// 顶部 左边按钮
		ImageView topleftimg = (ImageView) findViewById(R.id.topleftimg);
		topleftimg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				VoiceListActivity.this.finish();
			}
		});
		// 顶部 title
		TextView toptxt = (TextView) findViewById(R.id.toptxt);
		toptxt.setText("我的录音");

		// 顶部 右按钮
		ImageView toprightimg = (ImageView) findViewById(R.id.toprightimg);
		toprightimg.setVisibility(View.GONE);
	}

	/**
	 * Item 0 opens the rename panel filled with the current name; item 1 calls startRecord, which
	 * is a toggle, so it stops a recording already running.
	 */
	private void initMore(final Voices vc) {
		String items[] = { "重命名", "重录音" };
		new AlertDialog.Builder(this).setTitle("修改").setItems(items,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					renameLayout.setVisibility(View.VISIBLE);
					reNameEditText.setText(vc.getName());
				} else {
					startRecord();
				}
			}
		}).setNegativeButton("取消", null).show();
	}

	/**
	 * Deletes by vcSelPos rather than by vc; the last long press or plain item click set both to
	 * the same row.
	 */
	private void initDelete(final Voices vc) {
		new AlertDialog.Builder(this).setTitle("删除").setMessage("确定要删除此音频吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mList.remove(vcSelPos);
				mHandler.sendEmptyMessage(notifyAdapter);
			}
		}).setNegativeButton("取消", null).show();
	}

	// 初始化
	private void initView() {
		// Repeats the lookups of initMenu, so both methods leave the same values.
		top_progressBar = (ProgressBar) findViewById(R.id.top_progressBar);
		cpPreferences = getSharedPreferences("telrerex", Activity.MODE_PRIVATE);
		voiceChoose = getIntent().getBooleanExtra("voiceChoose", false);

		mHttp = new VoiceHttp();
		mediaPlayer = new MediaPlayer();
		mList = new ArrayList<Voices>();
		mListView = (ListView) findViewById(R.id.medListView);
		mAdapter = new VoiceListAdapter(this, mList);
		mListView.setAdapter(mAdapter);

		// The handler must exist before the task starts, because onPostExecute sends it a message.
		mHandler = new MyHandler();

		// 开始获取录音列表异步任务
		getListTask = new GetListTask();
		getListTask.execute();

		// 录音
		recordingLayout = findViewById(R.id.recordingLayout);
		recordingTxt = (TextView) findViewById(R.id.recordingTxt);
		recordingLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				recordingLayout.setVisibility(View.GONE);
			}
		});
		startRecordBtn = (Button) findViewById(R.id.startRecordBtn);
		startRecordBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startRecord();
			}
		});

		// 修改音频
		mListView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
				if (mList != null && mList.size() > 0) {
					vc = mList.get(position);
					vcSelPos = position;
					// Marks the row as editable; nothing in this activity sets the flag back to 0.
					vc.setEdit(1);
					vcSelectId = vc.getId();
					mHandler.sendEmptyMessage(notifyAdapter);
				}
				return true;
			}
		});

		// 播放音频
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View convertView, int position, long arg3) {
				if (mList != null && mList.size() > 0) {
					vc = mList.get(position);
					// Clearing the id means the next refresh passes 0 to the adapter.
					vcSelectId = 0;
					vcSelPos = position;
					if (voiceChoose) {
						// Choose mode stores the voice in a static field of the other activity and
						// stays on this screen.
						FuyaoTixingAddActivity.vc = vc;
					} else {
						if (vc.getEdit() == 1) {
							// The edit and delete listeners are attached to the clicked row only,
							// so they exist only after a first click. They read the field vc when
							// tapped, so they act on whichever row was selected last.
							TextView editBtn = (TextView) convertView.findViewById(R.id.editBtn);
							TextView deleteBtn = (TextView) convertView.findViewById(R.id.deleteBtn);
							editBtn.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									initMore(vc);
								}
							});
							deleteBtn.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									initDelete(vc);
								}
							});
						}
						ImageView tk_leftImg = (ImageView) convertView.findViewById(R.id.tk_leftImg);
						tk_leftImg.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								 // 下载并且播放。。
								dvtask = new DownloadVoiceTask(cpPreferences,mHandler);
								dvtask.execute(vc.getUrl());
							}
						});
					}
					mHandler.sendEmptyMessage(notifyAdapter);

				}
			}
		});

		// 重命名
		renameLayout = (RelativeLayout) findViewById(R.id.renameLayout);
		reNameEditText = (EditText) findViewById(R.id.reNameEditText);
		Button cancelBtn = (Button) findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				renameLayout.setVisibility(View.GONE);
			}
		});
		Button doneBtn = (Button) findViewById(R.id.doneBtn);
		doneBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = reNameEditText.getText().toString().trim();
				// toString never returns null, so the real check is for an empty name after
				// trimming.
				if (name != null && !"".equals(name)) {
					renameLayout.setVisibility(View.GONE);
					vc.setName(name);
					// Writes back at vcSelPos, where the last long press or item click took vc
					// from.
					mList.set(vcSelPos, vc);
					mHandler.sendEmptyMessage(notifyAdapter);
				} else
					Toast.makeText(VoiceListActivity.this, "名称不能为空！",Toast.LENGTH_SHORT).show();
			}
		});
	}

	protected class GetListTask extends AsyncTask<Object, Void, String> {
		/** Filled on the background thread; mList, which the adapter reads, takes it in onPostExecute. */
		private final ArrayList<Voices> page = new ArrayList<Voices>();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			top_progressBar.setVisibility(View.VISIBLE);
		}
		@Override
		protected String doInBackground(Object... params) {
			// An empty string is sent when no phone was saved.
			mHttp.getVoices(page,cpPreferences.getString("landed_phone", ""));
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Appends without clearing mList; the task runs once per onCreate.
			mList.addAll(page);
			mAdapter.notifyDataChanged(mList, vcSelectId);
			// The message is what hides the progress bar shown in onPreExecute.
			mHandler.sendEmptyMessage(notifyAdapter);
		}
	}

	public class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == notifyAdapter) {
				top_progressBar.setVisibility(View.GONE);
				if (mAdapter != null && mList != null) {
					mAdapter.notifyDataChanged(mList, vcSelectId);
				}
			}
			if (msg.what == recording) {
				// Traced from a start: "-00:30" shows at once, each later tick counts down to
				// "-00:0" after 30 seconds, and the tick after that stops recording. Single digits
				// show unpadded, e.g. "-00:5".
				if (recordTime == 0) {
					stopRecord();
				} else {
					recordTime--;
					recordingTxt.setText("-00:" + recordTime);
					mHandler.sendEmptyMessageDelayed(recording, 1000);
				}
			}
			if (msg.what == playVoice && msg.obj != null) {
				// 播放音频
				playAudio(msg.obj.toString());
			}

		}
	}

	// 返回监听
	@Override
	public boolean onKeyDown(int keyCoder, KeyEvent event) {
		boolean onkey = false;
		if (keyCoder == KeyEvent.KEYCODE_BACK) {
			// Back closes the rename panel first, then the recording panel, and finishes only when
			// neither is open; the key is always consumed.
			if (renameLayout.getVisibility() == View.VISIBLE) {
				renameLayout.setVisibility(View.GONE);
			} else if (recordingLayout.getVisibility() == View.VISIBLE) {
				recordingLayout.setVisibility(View.GONE);
			} else {
				finish();
			}
			onkey = true;
		}
		return onkey;
	}

	@Override
	protected void onDestroy() {
		if (mediaPlayer != null) {
			// Releases the player and sets it to null so it is not used again after destroy.
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	private void pauseVideo() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}

	/**
	 * @param strPath 要播放的音频路径
	 */
	public void playVideo(String strPath) {
		if (strPath == null || "".equals(strPath))
			return;
		// The player is reset only when it is playing.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.reset();
		}
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			mediaPlayer.setDataSource(strPath);
			mediaPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mediaPlayer.start();
	}

	/**
	 * 
	 * @func 使用AudioTrack播放PCM音频文件
	 * 
	 */
	public void play() {
		// Reads the whole file as 16 kHz mono 16-bit PCM. musicLength counts samples, i.e. bytes /
		// 2, so a 32000-byte file gives 16000 samples, one second of sound.
		int frequency = 16000;
		int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

		// 打开文件
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/telrerex/g7221_out.pcm");
		int musicLength = (int) (file.length() / 2);
		short[] music = new short[musicLength];

		try {
			// 创建流
			InputStream is = new FileInputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			DataInputStream dis = new DataInputStream(bis);

			// 确保输入流里有数据
			int i = 0;
			while (dis.available() > 0) {
				// DataInputStream.readShort reads big-endian, so the file must hold big-endian
				// samples.
				music[i] = dis.readShort();
				i++;
			}
			dis.close();
			// 把数据加载到AudioTrack，并开始播放
			AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,frequency, channelConfiguration, audioEncoding,musicLength * 2, AudioTrack.MODE_STREAM);
			audioTrack.play();
			audioTrack.write(music, 0, musicLength);
			audioTrack.stop();
		} catch (Throwable t) {
			Loggers.e("AudioTrack", "Playback Failed");
		}
	}

	/**
	 * 开始录音
	 */
	private void startRecord() {
		// One method serves as both start and stop, depending on isRecorder.
		if (!isRecorder) {
			startRecordBtn.setText("停止录音");
			startRecordBtn.setBackgroundResource(R.drawable.shanchu_pres);
			isRecorder = true;
			recordingLayout.setVisibility(View.VISIBLE);
			recordTime = 30;
			recordingTxt.setText("-00:" + recordTime);
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			// Raw AMR-NB output; the name includes the current time in milliseconds, so each
			// recording gets its own file.
			recorder.setOutputFile(Customer.LOCAL_voice_PATH + "/telrerex"+ System.currentTimeMillis() + ".amr");
			try {
				recorder.prepare();
				recorder.start();
				// The first countdown tick comes one second after recording starts.
				mHandler.sendEmptyMessageDelayed(recording, 1000);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				// Nothing is recording, so the next click starts again instead of stopping.
				isRecorder = false;
				startRecordBtn.setText("开始录音");
				startRecordBtn.setBackgroundResource(R.drawable.btnyellow_2x);
				recordingLayout.setVisibility(View.GONE);
			} catch (IOException e) {
				e.printStackTrace();
				isRecorder = false;
				startRecordBtn.setText("开始录音");
				startRecordBtn.setBackgroundResource(R.drawable.btnyellow_2x);
				recordingLayout.setVisibility(View.GONE);
			}
		} else {
			stopRecord();
		}
	}

	/**
	 * 停止录音
	 */
	private void stopRecord() {
		// 停止倒计时
		mHandler.removeMessages(recording);
		startRecordBtn.setText("开始录音");
		startRecordBtn.setBackgroundResource(R.drawable.btnyellow_2x);
		isRecorder = false;
		// Assumes recorder was created and started; a failed start clears isRecorder, so it does
		// not lead here.
		recorder.stop();
		recorder.release();
		recordingLayout.setVisibility(View.GONE);
		Toast.makeText(this, "录音完成了~", Toast.LENGTH_SHORT).show();
	}
	
	public void playAudio(String string) {
		String audioFilenameString=string;
		
		// Playback is handed over to TelrerexActivity's handler as message 62, with the path as the
		// message object.
		TelrerexActivity.m_msgHandle.sendMessage(TelrerexActivity.m_msgHandle.obtainMessage(62, audioFilenameString));
	}
}
