/*
 * Bridges a native sensor library to Android Handlers: the static block loads it, the native
 * methods are declared against it, and the Cb* methods wrap the values they receive into message
 * objects and post them. Sensor readings go to the Handler given to SetNotifyHandle as a
 * QSensorMsg under m_sensorMsgId. NIBP readings go to that same Handler as a QNibpMsg under
 * m_healthMsgId. Wi-Fi list entries go to MyDeviceSettingActivity's static handler instead.
 * SetNotifyHandle must run before the first sensor or NIBP callback, because the Handler field
 * starts out null.
 */
package com.telrerex.activity;

import android.os.Handler;
import android.os.Message;

import com.telrerex.util.Loggers;

public class SensorClient {
	// 广播消息 health 体征
	public final static int SENSOR_MSG_TEMPERATURE = 0;
	public final static int SENSOR_MSG_HUMIDITY = 1;
	public final static int SENSOR_MSG_PM2P5 = 2;
	public final static int SENSOR_MSG_NIBP = 3;
    public final static int SENSOR_MSG_WIFI_LIST = 4;
    public final static int SENSOR_MSG_WIFI_SET_RESULT = 5;
	public final static int SENSOR_MSG_NEW_RECORD = 6;

    // 用于wifi模块的显示 传入extern_state
    public final static int SENSOR_MSG_WIFI_STATE_USEING = 48;
    public final static int SENSOR_MSG_WIFI_STATE_KNOWN = 49;
    public final static int SENSOR_MSG_WIFI_STATE_UNKNOWN = 50;

    // 用于wifi设置参数,传入wifi_status
    public final static int SENSOR_WIFI_STATUE_CURRENT = 0;
    public final static int SENSOR_WIFI_STATUE_HAS_PWD = 1;
    public final static int SENSOR_WIFI_STATUE_NO_PWD = 2;

	static{
		// Runs once, when the class is first initialized, so the library is loaded before any
		// native method here can be called; if the library cannot be found, class initialization
		// fails with UnsatisfiedLinkError.
		System.loadLibrary("SensorClient-jni");  //app需要什么库，就load 什么
	}
	/*获取取得的数据  来自JNI的返回值*/
	public class QSensorMsg  
	{
		public String	m_deviceId;  //设备名字
		public long	m_sensorNotifyType; /* SENSOR_MSG_* 根据这个信息判断过来的是哪种消息*/
		public float	m_value;
		public long	m_time;
        public String   m_externValue;
        public long     m_externState;
	};
	
	public class QNibpMsg
	{
		String m_archivesId;
		long m_time;
		long m_sys;
		long m_dia;
		long m_pr;
		long m_cuffValue;
	};


    public class QDeviceWifiInfo
    {
        String m_deviceId;
        String m_wifiSSID;
        long m_wifiState;
    };

	//Native api
	public native long Create(String strIp, String strPort,  String strLocalPort);
	public native void Release(long nInstion);  //调用SDK的释放系统资源等。。
	public native boolean AddDevice(long nInstion,  String deviceId);
	public native boolean ClearDevice(long nInstion,  String deviceId);
	public native boolean ClearAllDevice(long nInstion);
	public native boolean AddArchives(long nInstion, String archivesId);
	public native boolean ClearArchives(long nInstion, String archivesId);
	public native boolean ClearAllArchives(long nInstion);
	public native boolean IsConnected(long nInstion);

    public native boolean GetDeviceWifiList(long nInstion, String deviceId, String extern);  //查询绑定设备的wifi
    public native boolean SetDeviceWifi(long nInstion, String deviceId, String extern1, String extern2, String extern3, int intExtern);  //为绑定设备设置wifi

	//Set Notify Handler
	public void SetNotifyHandle( Handler msgHandler,  int msgHealthId, int msgSensorId)  //这个是关键。两个参数要保持和msgID 一至啊！
	{
		// Only stores the Handler and the two what codes, with no checks; calling it again
		// replaces all three for every later callback.
		m_notifyHandle = msgHandler;
		m_healthMsgId = msgHealthId;
		m_sensorMsgId = msgSensorId;
	}
	
	//Call Back Method
	void CbSensorCallbackFun(String strDeviceId,  long nSensorNotifyType,  long nTime,  float fValue)
	{
		 Loggers.i("CbSensorCallbackFun","deviceId:"+strDeviceId+" msgId:"+nSensorNotifyType+" time:"+nTime+" value:"+fValue);
		QSensorMsg param=new QSensorMsg();  // 封装一个结构体 以便于传递参数
	    // m_externValue and m_externState stay at null and 0 for these messages; only
	    // CbSensorWifiList fills them.
	    param.m_sensorNotifyType = nSensorNotifyType;  
	    param.m_deviceId = strDeviceId; 
	    param.m_time = nTime; 
	    param.m_value = fValue;
	    Message msg = m_notifyHandle.obtainMessage(m_sensorMsgId, 0, 0, param);// 参数: 标识号，两个整型参数，对象
	    // sendMessage only queues the message, so the Handler's thread reads param later, not
	    // during this call.
	    m_notifyHandle.sendMessage(msg);
	}
	
	
	void CbSensorNibpCallbackFun(String strArchivesId,
			 long nTime,
			 long nSys,
			 long nDia,
			 long nPr,
			 long nCuffPressValue)
	{
		 Loggers.i("CbSensorNibpCallbackFun","archivesId:"+strArchivesId+"time:"+nTime+" sys:"+nSys+" dia:"+nDia+" pr:"+nPr+" cuffPressValue"+nCuffPressValue);
		QNibpMsg param=new QNibpMsg();
		param.m_archivesId = strArchivesId;
		param.m_time = nTime;
		param.m_sys = nSys;
		param.m_dia = nDia;
		param.m_pr = nPr;
		param.m_cuffValue = nCuffPressValue;
	
 	    // NIBP payloads use m_healthMsgId while sensor readings use m_sensorMsgId, so a single
 	    // Handler can tell QNibpMsg from QSensorMsg by msg.what before casting obj.
 	    Message msg = m_notifyHandle.obtainMessage(m_healthMsgId, 0, 0, param);// 参数: 标识号，两个整型参数，对象
	    m_notifyHandle.sendMessage(msg);
	}

    void CbSensorWifiList(String deviceId, String wifiSSid, long wifiState)
    {
        Loggers.e("CbSensorWifiList+++++***********---------","deviceId:"+deviceId+" wifiSSid:"+wifiSSid+" wifiState:"+wifiState);
        QSensorMsg wifiInfo=new QSensorMsg();  // 封装一个结构体 以便于传递参数
        wifiInfo.m_sensorNotifyType = SENSOR_MSG_WIFI_LIST; // 本枚举值为广播消息的id，这里写死
        wifiInfo.m_deviceId = deviceId;
        wifiInfo.m_externValue = wifiSSid;
        wifiInfo.m_externState = wifiState;
        // This goes to MyDeviceSettingActivity's static handler with what NOTIFY_WIFI_ADD, not to
        // m_notifyHandle, so it does not depend on SetNotifyHandle.
        Message msg = MyDeviceSettingActivity.m_wifimsgHandle.obtainMessage(MyDeviceSettingActivity.NOTIFY_WIFI_ADD, 0, 0, wifiInfo);
        MyDeviceSettingActivity.m_wifimsgHandle.sendMessage(msg);
    }
	
	/**
	 * Stays null until SetNotifyHandle runs; the two id fields stay 0 until then.
	 */
	private Handler m_notifyHandle = null;  //构造主界面的 触发 Handler
	private int m_healthMsgId = 0;
	private int m_sensorMsgId = 0;
	
}
