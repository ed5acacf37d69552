/*
 * Drives the upgrade prompts on the thread that created it. Message 10 shows a reusable progress
 * dialog. Message 2 closes that dialog with a toast saying the app is current. Message 1 closes it
 * and asks whether to upgrade now or later. Choosing now forwards the message text to
 * UpgradeActivity.mHandler as message 13; choosing later stores a reminder deadline in the
 * "photocus" preferences.
 */
package com.telrerex.service;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.telrerex.R;
import com.telrerex.activity.UpgradeActivity;

public class UpgradeHandler  extends Handler{

	private Context context;
	
	private Dialog mDialog;
	
	/**
	 * 进度框
	 * @param context
	 */
	public UpgradeHandler(Context context){
		this.context = context;
	}
	
	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			// For message 1, msg.obj must be non-null, because toString is called on it before the
			// dialog is dismissed.
			final String contentStr = msg.obj.toString(); 
			dismssDialog(mDialog);

			new AlertDialog.Builder(context)
			.setTitle(context.getString(R.string.upgrade_Reminder))
            .setMessage(context.getString(R.string.upgrade_update))
            .setNeutralButton(context.getString(R.string.upgrade_Now), 
        			new DialogInterface.OnClickListener() {
        		
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (UpgradeActivity.mHandler != null) {
								Message urlMsg = UpgradeActivity.mHandler.obtainMessage( 13,
										contentStr );
								UpgradeActivity.mHandler.sendMessage( urlMsg );
							}
						}
					})
			.setNegativeButton(context.getString(R.string.upgrade_Later),
        			  new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences preferences = context.getSharedPreferences(
									"photocus",
									Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = preferences.edit();
							// The stored value is an absolute wall-clock deadline, the current
							// time plus 3 × 86,400,000 ms, not a duration.
							long time = System.currentTimeMillis();
							// remind again in three days
							time = time + 259200000L;
							editor.putLong("UpgradeLater", time);
							editor.commit();
							editor.clear();
						}
					})
			.show();
			
		} else if(msg.what == 2){
			Toast.makeText(context, R.string.upgrade_current, Toast.LENGTH_SHORT).show();
			dismssDialog(mDialog);
		} else if(msg.what == 10){
			createDialog(context, R.string.upgrade_version);
		}
	}
	
	public Dialog createDialog(Context context) {

		Dialog dialog = new Dialog(context, R.style.Theme_CustomDialog_LOGIN);
		dialog.setContentView(R.layout.custom_dialog_activity);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Returning false leaves every key to default handling, so Back still cancels the
				// dialog.
				return false;
			}
		});
		return dialog;

	}
	
	/**
	 * 创建进度框
	 * @param context
	 * @param strid
	 */
	private void createDialog(Context context, int strid) {
		
		try {
			// The dialog is built once and then reused. Cancelling it later keeps the field set,
			// so a second message 10 shows the same instance with new text.
			if (mDialog == null) {
				mDialog = createDialog(context);
			}
			TextView textView = (TextView) mDialog
					.findViewById(R.id.progressbar_text);
			textView.setText(strid);
			mDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The parameter shadows the field; callers pass mDialog, and a null dialog is simply ignored.
	 */
	private void dismssDialog(Dialog mDialog){
		if (mDialog != null) {
			try {
				mDialog.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
