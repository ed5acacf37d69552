/*
 * Binds a list of Chat messages to rows of one shared layout. Own messages show on the right and
 * incoming ones on the left, as text, voice or picture according to their type. getView reuses row
 * views through a HolderView stored as the view's tag, then shows or hides the sub-layouts for
 * that case. Names and avatars are looked up in FamliyActivity.contactlist and
 * FamliyActivity.bmList. Tapping a voice row asks TelrerexActivity's handler to play the matching
 * file from external storage, and notifyDataChanged swaps in a new list and redraws.
 */
package com.telrerex.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrerex.R;
import com.telrerex.activity.ChatActivity;
import com.telrerex.activity.FamliyActivity;
import com.telrerex.activity.TelrerexActivity;
import com.telrerex.bean.Chat;
import com.telrerex.bean.Customer;
import com.telrerex.http.ImageDownload;
import com.telrerex.util.Loggers;

import java.io.File;
import java.util.ArrayList;

public class ChatListAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private final Context context;
	/**
	 * Holder of the row being bound in the current getView call; each call reassigns it before
	 * use, so it carries nothing from one call to the next.
	 */
	private HolderView holderView;
	private ArrayList<Chat> mylist;
	/**
	 * Avatar of the current row's chat partner. It is reset to null at the start of each bound row
	 * and filled from FamliyActivity.bmList when a contact number matches; DownlodPicTask also
	 * fills it from IconUrl when it is null.
	 */
	private Bitmap ChatUserAvatar;
	private final String landingUser;
	private DownlodPicTask downlodPicTask;
	private ImageDownload imgdown;
	/**
	 * Maximum picture width in pixels; pictures wider than this are scaled down to it in getView.
	 */
	int picwidth;
	String IconUrl;
	public ChatListAdapter(Context context, ArrayList<Chat> mylist,String landingUser,String IconUrl) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mylist = mylist;
		this.context = context;
		this.landingUser=landingUser;
		imgdown=new ImageDownload();
		picwidth=ChatActivity.screenW/2;
		// picwidth ends as the full display width in pixels; the half-screen value set just above
		// is replaced here.
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		picwidth=dm.widthPixels;
		this.IconUrl=IconUrl;
	}
	/**
	 * Replaces the backing list by reference and redraws; a null list is accepted and shows no
	 * rows.
	 */
	public void notifyDataChanged(ArrayList<Chat> mylist) {
		this.mylist = mylist;
		this.notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return mylist != null ? mylist.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the Chat stored at it.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated only when no recycled view is given; its child views are looked up
		// once and kept in the tag.
		if (convertView == null) {
			holderView = new HolderView();
			convertView = mInflater.inflate(R.layout.chat_listitem, parent, false);
			holderView.sendNameTxt = (TextView) convertView.findViewById(R.id.textViewSendName);
			holderView.fromNameTxt = (TextView) convertView.findViewById(R.id.textViewFromName);
			holderView.fromAvatarImg =(ImageView) convertView.findViewById(R.id.fromAvatarImg);
			holderView.sendAvatarImg =(ImageView) convertView.findViewById(R.id.sendAvatarImg);
			holderView.sendAvatarCoverImg =(ImageView) convertView.findViewById(R.id.sendAvatarCoverImg);
			holderView.fromAvatarCoverImg =(ImageView) convertView.findViewById(R.id.fromAvatarCoverImg);
			holderView.sendMsgLayout = (RelativeLayout) convertView.findViewById(R.id.sendMsgLayout);
			holderView.sendMsgTxt = (TextView) convertView.findViewById(R.id.sendMsgTxt);
			holderView.sendVoiceLayout = (RelativeLayout) convertView.findViewById(R.id.sendVoiceLayout);
			holderView.voiceTimeTxt = (TextView) convertView.findViewById(R.id.voiceTimeTxt);
			holderView.fromVoiceLayout = (RelativeLayout) convertView.findViewById(R.id.fromVoiceLayout);
			holderView.fromvoiceTimeTxt = (TextView) convertView.findViewById(R.id.fromvoiceTimeTxt);
			holderView.sendPicLayout = (RelativeLayout) convertView.findViewById(R.id.sendPicLayout);
			holderView.PicImg = (ImageView) convertView.findViewById(R.id.PicImg);
			// The picture's height from the layout is saved so that each bind can reset it before
			// scaling a new picture.
			holderView.picHeight = holderView.PicImg.getLayoutParams().height;
			holderView.allChatLayout = (RelativeLayout) convertView.findViewById(R.id.allChatLayout);
			convertView.setTag(holderView);
		} else {
			holderView = (HolderView) convertView.getTag();
		}
		// A position past the end of the list leaves the returned view as it was, without
		// rebinding.
		if (mylist != null && position < mylist.size()) {
			final Chat ct = mylist.get(position);
			Loggers.e("ChatListAdapter", "getView**********++++++++++++++++" + (position) + " getGroupName="
					+ ct.getGroupName() + " getSendUser=" + ct.getSendUser() + " getChatPhone=" + ct.getChatPhone()
					+ " getChatUser=" + ct.getChatUser() + " getUserName=" + ct.getUserName() + " getContent="
					+ ct.getContent());
			// Name and avatar are reset for each row so that values from a previous row never
			// carry over.
			String nameString = null;
			ChatUserAvatar = null;
			// Scans every contact. A contact whose number equals the chat user supplies the avatar
			// through its bmList index. The name is matched on the chat user for group messages
			// (group name set) and on the sender otherwise, and a later match overwrites an
			// earlier one.
			for (ContentValues IContactsName : FamliyActivity.contactlist) {
				Loggers.e("ChatListAdapter","Chat iCHAT:FamliyActivity.mChatlist*********IContactsName.getAsString(number)="+IContactsName.getAsString("number") +" ct.getChatUser()="+ ct.getChatUser());
				if (IContactsName.getAsString("number").equals(ct.getChatUser())&& IContactsName.getAsInteger("iconBm") != null) {
					ChatUserAvatar = FamliyActivity.bmList.get(IContactsName.getAsInteger("iconBm"));
				}
				if (ct.getGroupName() != null) {
					if (IContactsName.getAsString("number").equals(ct.getChatUser())&& IContactsName.getAsString("name") != null) {
						nameString=IContactsName.getAsString("name");
					}
				}else{
					if (IContactsName.getAsString("number").equals(ct.getSendUser())&& IContactsName.getAsString("name") != null) {
						nameString=IContactsName.getAsString("name");
					}
				}
			}
			// The listener is replaced on each bind so that it captures this row's Chat; only type
			// 2 (voice) rows react to the tap.
			holderView.allChatLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Loggers.e("ChatListAdapter", "setOnClickListener**********++++++++++++++++" + (position));
					if (ct.getType() == 2) {
						Loggers.e("chatadapter-----", "声音 播放onClick" + ct.getChatUser());
						String filenameString = ct.getContent();
						String audioFilenameString;
						if (!TextUtils.isEmpty(filenameString)) {
							// Content that already ends in "g7221" is used as the file name as is.
							// Otherwise ".g7221" is appended, so "abc" plays /telrerex/abc.g7221
							// under external storage.
							if (filenameString.subSequence(filenameString.length() - 5, filenameString.length())
									.equals("g7221")) {
								audioFilenameString = Environment.getExternalStorageDirectory().getPath() + "/telrerex/"
										+ filenameString;
							} else {
								audioFilenameString = Environment.getExternalStorageDirectory().getPath()
										+ "/telrerex/" + filenameString + ".g7221";
							}
							// Message 62 carries the full audio path for TelrerexActivity to play.
							TelrerexActivity.m_msgHandle.sendMessage(TelrerexActivity.m_msgHandle.obtainMessage(
									62, audioFilenameString));
						}
					}
				}
			});
			// A row counts as the user's own when its sender equals its user name; own rows are
			// aligned right and all others left.
			if (ct.getSendUser().equals(ct.getUserName())) {
				// The left-alignment rule is cleared before the right one is added, because a
				// recycled row may still carry the rules of an incoming row.
				if (ct.getType() == 1 || ct.getType() == 4) {// 自己的文本输出
					holderView.sendVoiceLayout.setVisibility(View.GONE);
					holderView.sendPicLayout.setVisibility(View.GONE);
					holderView.fromVoiceLayout.setVisibility(View.GONE);
					holderView.sendMsgLayout.setVisibility(View.VISIBLE);
					holderView.sendMsgTxt.setVisibility(View.VISIBLE);
					holderView.sendMsgTxt.setText(ct.getContent());
					holderView.sendMsgLayout.setGravity(Gravity.RIGHT);
					holderView.sendMsgTxt.setBackgroundResource(R.drawable.chatto_bg);
					((RelativeLayout.LayoutParams) holderView.sendMsgLayout.getLayoutParams())
							.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
					((RelativeLayout.LayoutParams) holderView.sendMsgLayout.getLayoutParams())
							.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				} else if (ct.getType() == 2) {

					holderView.sendMsgLayout.setVisibility(View.GONE);
					holderView.sendMsgTxt.setVisibility(View.GONE);
					holderView.sendVoiceLayout.setGravity(Gravity.RIGHT);
					holderView.sendVoiceLayout.setVisibility(View.VISIBLE);
					holderView.sendPicLayout.setVisibility(View.GONE);
					((RelativeLayout.LayoutParams) holderView.sendVoiceLayout.getLayoutParams())
							.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					// Own voice files are named by the content plus .g7221, through
					// getAudioRecorder_FileName.
					File voiceFile = new File(getAudioRecorder_FileName(ct.getContent()));
					// duration in seconds estimated from the file size, at least 1
					if (voiceFile.exists()) {
						// Worked example: a 7500-byte file gives 7500 / 3000 = 2 in long division,
						// so the text is 2'; a 2999-byte file gives 0 and falls to 1'.
						if (Math.ceil(voiceFile.length() / 3000) > 1) {
							holderView.voiceTimeTxt.setText((int) (Math.ceil(voiceFile.length() / 3000)) + "'");
						} else {
							holderView.voiceTimeTxt.setText("1'");
						}
					} else {
						holderView.voiceTimeTxt.setText("1'");
					}
					holderView.fromVoiceLayout.setVisibility(View.GONE);
				} else if (ct.getType() == 3) {
					holderView.sendMsgLayout.setVisibility(View.GONE);
					holderView.sendVoiceLayout.setVisibility(View.GONE);
					holderView.fromVoiceLayout.setVisibility(View.GONE);
					holderView.sendPicLayout.setGravity(Gravity.RIGHT);
					holderView.sendPicLayout.setVisibility(View.VISIBLE);
					holderView.sendPicLayout.setBackgroundResource(R.drawable.chatto_bg);
					// A recycled row may hold a wide picture's height; start from the layout's own.
					((RelativeLayout.LayoutParams) holderView.PicImg.getLayoutParams()).height = holderView.picHeight;
					// Own pictures are decoded with the content used as the full file path; a
					// failed decode shows the launcher icon.
					if (ct.getContent()!= null ) {
						String imgFilePath=ct.getContent();
						Bitmap bit = BitmapFactory
								.decodeFile(imgFilePath);
							if (bit != null) {
								holderView.PicImg.setImageBitmap(bit);
								// Only wider pictures are scaled, and the aspect ratio is kept:
								// with picwidth 1080 and a 2160 x 1000 bitmap, the height becomes
								// 1080 * 1000 / 2160 = 500.
								if (bit.getWidth() > picwidth) {
									int picheight = picwidth * bit.getHeight()
											/ bit.getWidth();
									((RelativeLayout.LayoutParams) holderView.PicImg
											.getLayoutParams()).height = picheight;
								}
							} else {
								holderView.PicImg.setImageResource(R.drawable.ic_launcher);
							}
					} else {
						holderView.PicImg.setImageResource(R.drawable.ic_launcher);
						Loggers.e("ChatListAdapter",
								"ic_launcher  ct.getType() == 3 fail**********++++++++++++++++");
					}

					((RelativeLayout.LayoutParams) holderView.sendPicLayout
							.getLayoutParams())
							.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
					((RelativeLayout.LayoutParams) holderView.sendPicLayout
							.getLayoutParams())
							.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				}
				// The user's own avatar file is named by the last path segment of the icon URL in
				// m_meInfo and read from Customer.LOCAL_sound_PATH. An empty URL, a missing file
				// or a failed decode shows kiki_2x.
				String picUrl = TelrerexActivity.m_meInfo.getAsString(TelrerexActivity.IconUrl);
				Bitmap myheadBitmap = null;

				if (picUrl != null && !picUrl.equals("")) {
					String fileNameString = convertUrlToFileName(picUrl);
					File file = new File(Customer.LOCAL_sound_PATH + "/"
							+ fileNameString);
					if (file.exists()) {
						myheadBitmap = BitmapFactory.decodeFile(Customer.LOCAL_sound_PATH
								+ "/" + fileNameString);
					}
				} else {
					holderView.sendAvatarImg.setImageResource(R.drawable.kiki_2x);
				}
				if (myheadBitmap == null) {
					holderView.sendAvatarImg.setImageResource(R.drawable.kiki_2x);
				} else {
					holderView.sendAvatarImg.setImageBitmap(myheadBitmap);
				}
				holderView.sendAvatarImg.setVisibility(View.VISIBLE);
				holderView.fromAvatarImg.setVisibility(View.GONE);
				holderView.sendAvatarCoverImg.setVisibility(View.VISIBLE);
				holderView.fromAvatarCoverImg.setVisibility(View.GONE);
				// The contact name found above is shown on own rows only when a match was found.
				if (nameString != null) {
					holderView.sendNameTxt.setVisibility(View.VISIBLE);
					holderView.sendNameTxt.setText(nameString);
				}else {
					holderView.sendNameTxt.setVisibility(View.GONE);
				}
				holderView.fromNameTxt.setVisibility(View.GONE);
			} else {
				// Incoming text uses the same bubble view as own text, aligned left with the
				// incoming background; the right-alignment rule is cleared first for recycled
				// rows.
				if (ct.getType() == 1) {
					holderView.sendMsgLayout.setVisibility(View.VISIBLE);
					holderView.sendVoiceLayout.setVisibility(View.GONE);
					holderView.fromVoiceLayout.setVisibility(View.GONE);
					holderView.sendPicLayout.setVisibility(View.GONE);
					holderView.sendMsgTxt.setVisibility(View.VISIBLE);
					holderView.sendMsgTxt.setText(ct.getContent());
					holderView.sendMsgLayout.setGravity(Gravity.LEFT);
					holderView.sendMsgTxt.setBackgroundResource(R.drawable.chatfrom_bg);
					((RelativeLayout.LayoutParams) holderView.sendMsgLayout.getLayoutParams())
							.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
					((RelativeLayout.LayoutParams) holderView.sendMsgLayout.getLayoutParams())
							.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				} else if (ct.getType() == 2) {
					holderView.sendMsgLayout.setVisibility(View.GONE);
					holderView.sendMsgTxt.setVisibility(View.GONE);
					// Incoming voice files use the content as the whole file name with no suffix
					// added, unlike own voice rows.
					File voiceFile = new File(Environment.getExternalStorageDirectory().toString() + "/telrerex/"
							+ ct.getContent());
					if (voiceFile.exists()) {
						if (Math.ceil(voiceFile.length() / 3000) > 1) {
							holderView.fromvoiceTimeTxt.setText((int) (Math.ceil(voiceFile.length() / 3000)) + "'");
						} else {
							holderView.fromvoiceTimeTxt.setText("1'");
						}
					} else {
						holderView.fromvoiceTimeTxt.setText("1'");
					}
					holderView.sendVoiceLayout.setVisibility(View.GONE);
					holderView.sendPicLayout.setVisibility(View.GONE);
					holderView.fromVoiceLayout.setVisibility(View.VISIBLE);
					((RelativeLayout.LayoutParams) holderView.fromVoiceLayout.getLayoutParams())
							.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				}else if (ct.getType() == 3) {
					holderView.sendMsgLayout.setVisibility(View.GONE);
					holderView.sendVoiceLayout.setVisibility(View.GONE);
					holderView.fromVoiceLayout.setVisibility(View.GONE);
					holderView.sendPicLayout.setGravity(Gravity.LEFT);
					holderView.sendPicLayout.setVisibility(View.VISIBLE);
					holderView.sendPicLayout.setBackgroundResource(R.drawable.chatfrom_bg);
					((RelativeLayout.LayoutParams) holderView.PicImg.getLayoutParams()).height = holderView.picHeight;
					// Incoming picture content is a file name under /telrerex on external storage,
					// not a full path; scaling works as it does for own pictures.
					if (ct.getContent() != null) {
						String imgFilePath = Environment.getExternalStorageDirectory()
								.toString() + "/telrerex/" + ct.getContent();
						Bitmap bit = BitmapFactory.decodeFile(imgFilePath);
						if (bit != null) {
							holderView.PicImg.setImageBitmap(bit);
							if (bit.getWidth() > picwidth) {
								int picheight = picwidth * bit.getHeight()
										/ bit.getWidth();
								((RelativeLayout.LayoutParams) holderView.PicImg
										.getLayoutParams()).height = picheight;
							}
						} else {
							holderView.PicImg.setImageResource(R.drawable.ic_launcher);
						}
						} else {
						holderView.PicImg.setImageResource(R.drawable.ic_launcher);
						Loggers.e("ChatListAdapter",
								"ic_launcher  ct.getType() == 3 fail**********++++++++++++++++");

					}

					((RelativeLayout.LayoutParams) holderView.sendPicLayout.getLayoutParams())
							.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
					((RelativeLayout.LayoutParams) holderView.sendPicLayout.getLayoutParams())
							.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				}
				// A chat user containing "k" always gets the kiki_2x avatar. Otherwise the row
				// shows the contact avatar found above, or head60_2x when no contact matched.
				if (ct.getChatUser().contains("k")) {
					holderView.fromAvatarImg.setImageResource(R.drawable.kiki_2x);
				} else if (ChatUserAvatar == null) {
					holderView.fromAvatarImg.setImageResource(R.drawable.head60_2x);
					Loggers.e("ChatListAdapter", "fromAvatarImg2 == null**********++++++++++++++++");

				} else {
					holderView.fromAvatarImg.setImageBitmap(ChatUserAvatar);
				}
				holderView.sendAvatarImg.setVisibility(View.GONE);
				holderView.fromAvatarImg.setVisibility(View.VISIBLE);
				holderView.sendAvatarCoverImg.setVisibility(View.GONE);
				holderView.fromAvatarCoverImg.setVisibility(View.VISIBLE);
				holderView.fromNameTxt.setVisibility(View.VISIBLE);
				// Without a nickname the chat user is shown. A value starting with "k" and longer
				// than four characters is cut to its last four, so "k123456" shows "3456".
				if (!TextUtils.isEmpty(ct.getNickName())) {
					holderView.fromNameTxt.setText(ct.getNickName());
				} else {

					String chatUser = ct.getChatUser();

					if (chatUser.startsWith("k") && chatUser.length() > 4) {
						chatUser = chatUser.substring(
								chatUser.length() - 4, chatUser.length());
					}
					holderView.fromNameTxt.setText(chatUser);
				}
				holderView.sendNameTxt.setVisibility(View.GONE);
				
			}
			// Both cover images end hidden on every bound row, whatever the branches above set.
			holderView.sendAvatarCoverImg.setVisibility(View.GONE);
			holderView.fromAvatarCoverImg.setVisibility(View.GONE);
		}

		return convertView;
	}
	/**
	 * Returns the text after the last "/", or the whole string when it has none; "a/b/c.png" gives
	 * "c.png", and null gives null.
	 */
	public String convertUrlToFileName(String url) {
		if (url == null) {
			return null;
		} else {
			String[] strs = url.split("/");
			return strs[strs.length - 1];
		}
	}
	/**
	 * Caches a row's child views so that recycled rows skip findViewById; picHeight keeps the
	 * picture's height from the layout.
	 */
	class HolderView {
		private ImageView sendAvatarImg;
		private ImageView sendAvatarCoverImg;
		ImageView fromAvatarCoverImg;
		
		TextView sendNameTxt;
		ImageView fromAvatarImg;
		TextView fromNameTxt;
		RelativeLayout sendMsgLayout;
		TextView sendMsgTxt;
		RelativeLayout sendVoiceLayout;
		RelativeLayout fromVoiceLayout;
		RelativeLayout sendPicLayout;
		ImageView PicImg;
		int picHeight;
		TextView voiceTimeTxt;
		TextView fromvoiceTimeTxt;
		ImageView voiceImg;
		ImageView voicePlayImg;
		ImageView fromvoicePlayImg;
		public RelativeLayout allChatLayout;
	}

	/*********************** 本地建立语音文件路径 *****************************/
	public String getAudioRecorder_FileName(String AudioFileName) {
		// Builds the own-voice path from a bare name; the result always ends in .g7221.
		return Environment.getExternalStorageDirectory().getPath() + "/telrerex/" + AudioFileName + ".g7221";
	}
	/**
	 * Works in the background. It downloads the Chat's picture from its content when the Chat
	 * holds no bitmap yet and stores it on the Chat, and it loads the partner avatar from IconUrl
	 * when ChatUserAvatar is null. It expects a Chat as its first argument.
	 */
	protected class DownlodPicTask extends AsyncTask<Object, Void, String> {
		Bitmap bitmap;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... obj) {
			if(obj!=null){
				Chat ct=(Chat)obj[0];
				if(ct.getContent() != null && !"".equals(ct.getContent())){
					// imgdown is created again if it is null; the same object serves both
					// downloads.
					if (imgdown == null) {
						imgdown = new ImageDownload();
					}
					if (ct.getBm()== null) {
						bitmap = imgdown.getBitMapFromUrl(ct.getContent(), "");
						ct.setBm(bitmap);
					}
				}
			}
			if(ChatUserAvatar == null){
				if (imgdown == null) {
					imgdown = new ImageDownload();
				}
				ChatUserAvatar = imgdown.getBitMapFromUrl(IconUrl, "");
			}
						return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the UI thread, so the rebinding it triggers sees the bitmaps set in
			// doInBackground.
			notifyDataChanged(mylist);
		}
	}
}
