package com.telrerex.activity;

import android.app.Activity;

/**
 * 各界面的基类：主界面在后台时会注销(m_bLoginOut)，回到这些界面时请主界面重新登陆，
 * 并由主界面弹出"马上就好..."的提示。
 * 自己处理重新登陆的界面调用SetReloginFlag(true)屏蔽这个提示。
 */
public class BaseActivity extends Activity
{
	// true: 屏蔽重新登陆的提示
	private boolean m_reloginFlag = false;

	/**
	 * Set it in onCreate; onResume reads it every time, including the first.
	 */
	public void SetReloginFlag(boolean flag)
	{
		m_reloginFlag = flag;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// "1" asks TelrerexActivity.Login to show its own wait dialog, which it dismisses once the
		// chat server reports the login.
		if (!m_reloginFlag && TelrerexActivity.m_bLoginOut && TelrerexActivity.m_msgHandle != null)
		{
			TelrerexActivity.m_msgHandle.sendMessage(TelrerexActivity.m_msgHandle
					.obtainMessage(TelrerexActivity.NOTIFY_CHECK_LOGIN, "1"));
		}
	}
}
