/*
 * Shows an alert dialog with a title, a message and up to two buttons, and passes the label of the
 * pressed button to a listener. isShow follows visibility: show sets it, and dismiss, either
 * button or a cancel clears it.
 */
package com.telrerex.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class TelrerexDialog
{
	private AlertDialog alertDialog;
	private AlertDialog.Builder builder;
	
	/**
	 * This flag is true from the end of show until dismiss, a button press or a cancel.
	 */
	private boolean isShow = false;
	
	private Activity context;
	
	private TelrerexDialogListener listener;
	
	/** 按钮点击回调接口 */
	public interface TelrerexDialogListener
	{
		public void click(String data);
	}
	
	public TelrerexDialog(Activity context, TelrerexDialogListener listener)
	{
		this.context = context;
		
		builder = new AlertDialog.Builder(this.context);
		
		this.listener = listener;
	}
	
	public boolean isShow()
	{
		return isShow;
	}
	
	public void dismiss()
	{
		// This does nothing if show has never created a dialog.
		if (alertDialog != null)
		{
			alertDialog.dismiss();
			isShow = false;
		}
	}
	
	public void show(String title, String message, final String... buttons)
	{
		// A fresh builder each time, so no button of an earlier show stays.
		builder = new AlertDialog.Builder(this.context);
		builder.setMessage(message);
		builder.setTitle(title);
		
		// Only an explicit null array gets here; no dialog is created and alertDialog keeps the
		// earlier one. Calling with no arguments passes an empty array, which shows a dialog with
		// no buttons.
		if (buttons == null)
		{
			return;
		}
		
		// The first label becomes the positive button and the second the negative one; any more
		// labels are ignored.
		if (buttons.length > 0)
		{
			builder.setPositiveButton(buttons[0],
					new DialogInterface.OnClickListener()
					{
						
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The button has closed the dialog.
							isShow = false;
							if (listener != null)
							{
								listener.click(buttons[0]);
							}
						}
					});
		}
		if (buttons.length > 1)
		{
			builder.setNegativeButton(buttons[1],
					new DialogInterface.OnClickListener()
					{
						
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The button has closed the dialog.
							isShow = false;
							if (listener != null)
							{
								listener.click(buttons[1]);
							}
						}
					});
		}
		
		alertDialog = builder.create();
		// A button press or the back key closes the dialog; both clear isShow.
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				isShow = false;
			}
		});
		alertDialog.show();
		// This is set only after show() returns.
		isShow = true;
	}
	
}
