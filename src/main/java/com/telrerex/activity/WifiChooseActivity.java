/*
 * Lets the user pick a Wi-Fi network in one of two modes, chosen by the "setActivity" extra; any
 * other value, or none, finishes at once. "ShebeiAddActivity" lists the SSIDs from the latest
 * scan, with duplicates removed. "MyDeviceSettingActivity" shows lists prepared as static fields
 * of MyDeviceSettingActivity, and the "state" of each row decides whether a password dialog opens.
 * The pick lives in m_chooseNameString, which starts from the "NameString" extra, and the password
 * in m_wifiMiMa. The top-left button and the back key send the pick back: the first mode starts
 * ShebeiAddActivity, the second sets a result.
 */
package com.telrerex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.telrerex.R;
import com.telrerex.util.Loggers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WifiChooseActivity extends BaseActivity
{
	private WifiManager m_wifiManager=null;
	private List<ScanResult> m_foundWifi=null;
	private ListView m_listView=null;
	/**
	 * In the second mode this list and m_sheBeiWifiListNameList are read at the same position, so
	 * their rows must line up.
	 */
	private List<String> m_wifiListNameList=null;
	private String m_chooseNameString=null;
	private String m_wifiMiMa;
	private List<Map<String, Object>> m_sheBeiWifiListNameList=null;
	/**
	 * Set by the password field's watcher, so a password is returned only if the user changed the
	 * text.
	 */
	private boolean isChanded=false;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wifi_choose);
		
		m_chooseNameString=getIntent().getStringExtra("NameString");
		
		if (m_wifiManager==null)
		{
			 m_wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);//WiFiManager
		}
		
		m_foundWifi = m_wifiManager.getScanResults();//搜索到的wifi列表
		
		 m_listView=(ListView) findViewById(R.id.wifiListView);
		
		 if (getIntent().getStringExtra("setActivity")!=null) 
		 {
			 if(getIntent().getStringExtra("setActivity").equals("ShebeiAddActivity"))
			 {
				 
					if (m_wifiManager==null)
					{
						 m_wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);//WiFiManager
					}
					 
				 m_foundWifi = m_wifiManager.getScanResults();//搜索到的wifi列表
				 
				 m_wifiListNameList=getData();
				 //适配器显示列表
				 ArrayAdapter<String> aArrayAdapter=new ArrayAdapter<String>(WifiChooseActivity.this, android.R.layout.simple_list_item_single_choice,m_wifiListNameList);
				m_listView.setAdapter(aArrayAdapter);
				//设置列表选择器：单选
				m_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			 }
			else if(getIntent().getStringExtra("setActivity").equals("MyDeviceSettingActivity"))
			{
				// Both static lists must be ready; otherwise a toast asks the user to wait and the
				// activity finishes.
				if(MyDeviceSettingActivity.m_wifiListNameList!=null&&MyDeviceSettingActivity.m_wifiListNameMapList!=null)
				{
					m_wifiListNameList=MyDeviceSettingActivity.m_wifiListNameList;
					m_sheBeiWifiListNameList=MyDeviceSettingActivity.m_wifiListNameMapList;
					//适配器显示列表
					SimpleAdapter aArrayAdapter=new SimpleAdapter(WifiChooseActivity.this, m_sheBeiWifiListNameList, android.R.layout.simple_list_item_single_choice, new String[]{"text1"},new int[]{android.R.id.text1});
					m_listView.setAdapter(aArrayAdapter);
					//设置列表选择器：单选
					m_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				}
				else
				{
					Toast.makeText(getApplicationContext(), "请耐心等待获取WIFI列表后重新进入该页面...", Toast.LENGTH_SHORT).show();
					finish();
				}
					
			}
			else
			{
				finish();
			}
		}
		else
		{
			finish();
		}

		// Pre-checks the row that matches the "NameString" extra. This runs even after finish(),
		// when m_wifiListNameList may still be null and nothing is checked.
		clickListViewItem();
		m_listView.setOnItemClickListener(new OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,final  int position, long id) 
			{
				if(getIntent().getStringExtra("setActivity").equals("ShebeiAddActivity"))
				{
					m_chooseNameString=m_wifiListNameList.get(position);
					Loggers.e("m_listView  wifi-----", "点击"+m_chooseNameString);
				
				}
				else if (getIntent().getStringExtra("setActivity").equals("MyDeviceSettingActivity")) 
				{
					// Cleared before the dialog. Because setText runs before the watcher is added,
					// the placeholder text does not set the flag.
					isChanded=false;
					Map<String, Object> aMap=m_sheBeiWifiListNameList.get(position);
					
					Loggers.e("m_listView  wifi-----", "点击"+m_chooseNameString+aMap.get("state"));
					
						final EditText et=new EditText(WifiChooseActivity.this);
						// String.valueOf lets "state" be a number or a string. A non-numeric value
						// throws NumberFormatException. Any value other than 48, 49 or 50 opens
						// the dialog with an empty field.
						switch (Integer.parseInt(String.valueOf(aMap.get("state")))) 
						{
						// 状态48不弹出密码框
						case 48:
							// The network the device uses now: taken as the pick, with no password.
							m_chooseNameString=m_wifiListNameList.get(position);
							m_wifiMiMa=null;
							return;
						case 49:
							 et.setText("********");
							break;
						case 50:
						     et.setHint("手动设置该wifi密码");
						 break;
						}
						
							et.addTextChangedListener(new TextWatcher() {  
                            
							@Override
                            public void onTextChanged(CharSequence s,int start, int before, int count) {  
								Loggers.d("test", "onTextChanged");//编辑框内容改变时调用   
								isChanded=true;	
                            }  
                            
							@Override
                            public void beforeTextChanged(CharSequence s, int start,int count, int after) {  
                            	Loggers.d("test", "beforeTextChanged"); //编辑框改变前调用   
                            }  
                              
							@Override
                            public void afterTextChanged(Editable s) {  
                            	Loggers.d("test", "afterTextChanged");  //编辑框改变后调用
                            }  
                        }); 
							new AlertDialog.Builder(WifiChooseActivity.this)
								.setTitle("SSID："+m_wifiListNameList.get(position))
								.setView(et)
								.setPositiveButton("确定", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog,	int which)
									{
										// The pick changes only on confirm; cancel keeps the
										// earlier pick.
										m_chooseNameString=m_wifiListNameList.get(position);
										if (isChanded==true)
										{
											m_wifiMiMa=et.getText().toString();
										}
										else
										{
											// An untouched field gives no password, not one typed for an earlier pick.
											m_wifiMiMa=null;
										}
										clickListViewItem();
									}
								})
								.setNegativeButton("取消", new DialogInterface.OnClickListener()
								
								{
									@Override
									public void onClick(DialogInterface dialog,	int which)
									{
										// Checks the row of the earlier pick again, so a cancel
										// moves the check mark back from the row just clicked.
										clickListViewItem();
									}
								})
								.show();
				}
				
				
			}

		});
		
		ImageView topleftimg=(ImageView) findViewById(R.id.topleftimg);
		topleftimg.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{

				
				if(getIntent().getStringExtra("setActivity").equals("ShebeiAddActivity"))
				{
					// Starts ShebeiAddActivity with the pick as an extra instead of returning a
					// result.
					Intent inShebeiAddActivity=new Intent(WifiChooseActivity.this, ShebeiAddActivity.class);
					inShebeiAddActivity.putExtra("m_chooseNameString", m_chooseNameString);
					startActivity(inShebeiAddActivity);
					finish();
				}
				else if (getIntent().getStringExtra("setActivity").equals("MyDeviceSettingActivity")) 
				{
					Intent inMyDeviceSettingActivity=new Intent();
					inMyDeviceSettingActivity.putExtra("chooseNameString",m_chooseNameString);
					inMyDeviceSettingActivity.putExtra("wifiMiMa", m_wifiMiMa);
					setResult(RESULT_OK, inMyDeviceSettingActivity);
					finish();
				}
			}
		});
		
	}
	private void clickListViewItem()
	{
		//根据选择的wifi名字勾选列表项
		if (m_chooseNameString!=null&&!m_chooseNameString.equals("")&&m_wifiListNameList!=null) 
		{
			// Checks every row whose name matches; in single-choice mode only the last one stays
			// checked.
			for (int i = 0; i < m_wifiListNameList.size(); i++)
			{
				if (m_wifiListNameList.get(i).equals(m_chooseNameString))
				{
					m_listView.setItemChecked(i, true);
				}
			}
		}
		
	}

	//搜索附近可连接的wifi名字
	private List<String> getData()
	{
		List<String> wifiListName=new ArrayList<String>();
		for (ScanResult I_foundWifi : m_foundWifi)
		{
			// Skips empty SSIDs, and repeats of an SSID reported by more than one access point.
			if (!I_foundWifi.SSID.equals("") && !wifiListName.contains(I_foundWifi.SSID))
			{
				wifiListName.add(I_foundWifi.SSID);
			}
		}
		return wifiListName;
	}
	
	
	//返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode==KeyEvent.KEYCODE_BACK) 
		{
			// Back sends the pick the same way as the top-left button, then still goes on to
			// super.onKeyDown.
			if(getIntent().getStringExtra("setActivity").equals("ShebeiAddActivity"))
			{
				Intent inShebeiAddActivity=new Intent(WifiChooseActivity.this, ShebeiAddActivity.class);
				inShebeiAddActivity.putExtra("m_chooseNameString", m_chooseNameString);
				startActivity(inShebeiAddActivity);
				finish();
			}
			else if (getIntent().getStringExtra("setActivity").equals("MyDeviceSettingActivity")) 
			{
				Intent inMyDeviceSettingActivity=new Intent();
				inMyDeviceSettingActivity.putExtra("chooseNameString",m_chooseNameString);
				inMyDeviceSettingActivity.putExtra("wifiMiMa", m_wifiMiMa);
				setResult(RESULT_OK, inMyDeviceSettingActivity);
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
