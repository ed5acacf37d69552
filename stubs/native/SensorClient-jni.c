/*
 * 替身（stand-in）：SensorClient-jni，com.telrerex.activity.SensorClient 的本地库。
 *
 * It stands in for the sensor client that subscribes to the MQTT sensor server on behalf of the
 * app, and for the home devices behind it (room sensors, blood-pressure meter, the device's
 * Wi-Fi). It opens no socket: the server address given to Create is only stored. What the devices
 * report comes from a small data file, stubs/device-data.txt, found through the system property
 * "stubs.device.file" or, without it, at that path relative to the working directory. The file is
 * read again each time it is needed:
 *   wifi <signal dBm> <using|known|new> <SSID>   networks every device sees
 *   sensor <deviceId|*> <temperature> <humidity> <pm2.5>
 *   nibp <recordId> <sys> <dia> <pr> <cuff>
 * Subscribing (AddDevice, AddArchives) delivers the latest readings at once, the way a broker hands
 * out retained messages. Which network each device uses is device state kept in memory:
 * SetDeviceWifi moves a device to another network it sees.
 * Callbacks go into the Java class of thiz with method ids taken from GetObjectClass(thiz).
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_CLIENTS	16
#define MAX_ITEMS	32
#define MAX_DEVICES	64
#define MAX_KNOWN	16
#define TEXT_LEN	256
#define DEFAULT_DATA_FILE	"stubs/device-data.txt"

#define WIFI_STATE_USING	48	/* '0' SENSOR_MSG_WIFI_STATE_USEING */
#define WIFI_STATE_KNOWN	49	/* '1' */
#define WIFI_STATE_UNKNOWN	50	/* '2' */

#define SENSOR_MSG_TEMPERATURE	0
#define SENSOR_MSG_HUMIDITY	1
#define SENSOR_MSG_PM2P5	2

typedef struct {
	int signal;
	int state;
	char ssid[TEXT_LEN];
} WifiLine;

typedef struct {
	char deviceId[TEXT_LEN];
	float temperature, humidity, pm25;
} SensorLine;

typedef struct {
	char recordId[TEXT_LEN];
	long sys, dia, pr, cuff;
} NibpLine;

typedef struct {
	WifiLine wifi[MAX_ITEMS];
	int wifiCount;
	SensorLine sensor[MAX_ITEMS];
	int sensorCount;
	NibpLine nibp[MAX_ITEMS];
	int nibpCount;
} DeviceData;

/* 设备自己的 wifi 状态 */
typedef struct {
	int used;
	char deviceId[TEXT_LEN];
	int hasCurrent;
	char current[TEXT_LEN];
	char known[MAX_KNOWN][TEXT_LEN];
	int knownCount;
} Device;

typedef struct {
	int used;
	jobject self;
	jmethodID cbSensor, cbNibp;
	char server[TEXT_LEN];
	char account[TEXT_LEN];
	char archives[MAX_ITEMS][TEXT_LEN];
	int archivesCount;
	char devices[MAX_DEVICES][TEXT_LEN];
	int devicesCount;
} Client;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static Client g_clients[MAX_CLIENTS + 1];	/* 句柄 1..MAX_CLIENTS，0 无效 */
static Device g_devices[MAX_DEVICES];

/* jstring -> 标准 UTF-8（经 UTF-16，表情等补充字符也对） */
static void jstr_to_utf8(JNIEnv *env, jstring s, char *out, size_t cap)
{
	size_t o = 0;
	out[0] = 0;
	if (s == NULL)
		return;
	jsize n = (*env)->GetStringLength(env, s);
	const jchar *c = (*env)->GetStringChars(env, s, NULL);
	if (c == NULL)
		return;
	for (jsize i = 0; i < n; i++) {
		unsigned long cp = c[i];
		if (cp >= 0xD800 && cp < 0xDC00 && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] < 0xE000) {
			cp = 0x10000 + ((cp - 0xD800) << 10) + (c[i + 1] - 0xDC00);
			i++;
		}
		char b[4];
		size_t k;
		if (cp < 0x80) { b[0] = (char)cp; k = 1; }
		else if (cp < 0x800) { b[0] = (char)(0xC0 | (cp >> 6)); b[1] = (char)(0x80 | (cp & 0x3F)); k = 2; }
		else if (cp < 0x10000) { b[0] = (char)(0xE0 | (cp >> 12)); b[1] = (char)(0x80 | ((cp >> 6) & 0x3F)); b[2] = (char)(0x80 | (cp & 0x3F)); k = 3; }
		else { b[0] = (char)(0xF0 | (cp >> 18)); b[1] = (char)(0x80 | ((cp >> 12) & 0x3F)); b[2] = (char)(0x80 | ((cp >> 6) & 0x3F)); b[3] = (char)(0x80 | (cp & 0x3F)); k = 4; }
		if (o + k >= cap)
			break;
		memcpy(out + o, b, k);
		o += k;
	}
	out[o] = 0;
	(*env)->ReleaseStringChars(env, s, c);
}

/* 标准 UTF-8 -> jstring */
static jstring utf8_to_jstr(JNIEnv *env, const char *s)
{
	jchar buf[TEXT_LEN * 2];
	jsize n = 0;
	const unsigned char *p = (const unsigned char *)s;
	while (*p && n < TEXT_LEN * 2 - 2) {
		unsigned long cp;
		int extra;
		if (*p < 0x80) { cp = *p; extra = 0; }
		else if ((*p & 0xE0) == 0xC0) { cp = *p & 0x1F; extra = 1; }
		else if ((*p & 0xF0) == 0xE0) { cp = *p & 0x0F; extra = 2; }
		else if ((*p & 0xF8) == 0xF0) { cp = *p & 0x07; extra = 3; }
		else { cp = 0xFFFD; extra = 0; }
		p++;
		for (int i = 0; i < extra; i++) {
			if ((*p & 0xC0) != 0x80) { cp = 0xFFFD; break; }
			cp = (cp << 6) | (*p & 0x3F);
			p++;
		}
		if (cp >= 0x10000) {
			cp -= 0x10000;
			buf[n++] = (jchar)(0xD800 + (cp >> 10));
			buf[n++] = (jchar)(0xDC00 + (cp & 0x3FF));
		} else {
			buf[n++] = (jchar)cp;
		}
	}
	return (*env)->NewString(env, buf, n);
}

/* 数据文件位置：系统属性 stubs.device.file，否则工作目录下的 stubs/device-data.txt */
static void data_file_path(JNIEnv *env, char *out, size_t cap)
{
	snprintf(out, cap, "%s", DEFAULT_DATA_FILE);
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	if (sys == NULL) {
		(*env)->ExceptionClear(env);
		return;
	}
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring key = (*env)->NewStringUTF(env, "stubs.device.file");
	jstring val = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, key);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		val = NULL;
	}
	if (val != NULL) {
		jstr_to_utf8(env, val, out, cap);
		(*env)->DeleteLocalRef(env, val);
	}
	(*env)->DeleteLocalRef(env, key);
	(*env)->DeleteLocalRef(env, sys);
}

static void trim(char *s)
{
	size_t n = strlen(s);
	while (n > 0 && (s[n - 1] == '\n' || s[n - 1] == '\r' || s[n - 1] == ' ' || s[n - 1] == '\t'))
		s[--n] = 0;
}

/* 读数据文件；读不到时各列表为空 */
static DeviceData *load_data(JNIEnv *env)
{
	char path[1024];
	char line[1024];
	DeviceData *d = calloc(1, sizeof(DeviceData));
	if (d == NULL)
		return NULL;
	data_file_path(env, path, sizeof(path));
	FILE *f = fopen(path, "r");
	if (f == NULL) {
		fprintf(stderr, "SensorClient-jni: cannot read device data file %s\n", path);
		return d;
	}
	while (fgets(line, sizeof(line), f) != NULL) {
		char kind[16], a[TEXT_LEN], state[16];
		int used = 0;
		trim(line);
		if (line[0] == '#' || line[0] == 0)
			continue;
		if (sscanf(line, "%15s", kind) != 1)
			continue;
		if (strcmp(kind, "wifi") == 0 && d->wifiCount < MAX_ITEMS) {
			WifiLine *w = &d->wifi[d->wifiCount];
			if (sscanf(line, "%*s %d %15s %n", &w->signal, state, &used) < 2 || used == 0 || line[used] == 0)
				continue;
			snprintf(w->ssid, TEXT_LEN, "%s", line + used);
			w->state = strcmp(state, "using") == 0 ? WIFI_STATE_USING
				: strcmp(state, "known") == 0 ? WIFI_STATE_KNOWN : WIFI_STATE_UNKNOWN;
			d->wifiCount++;
		} else if (strcmp(kind, "sensor") == 0 && d->sensorCount < MAX_ITEMS) {
			SensorLine *s = &d->sensor[d->sensorCount];
			if (sscanf(line, "%*s %255s %f %f %f", a, &s->temperature, &s->humidity, &s->pm25) != 4)
				continue;
			snprintf(s->deviceId, TEXT_LEN, "%s", a);
			d->sensorCount++;
		} else if (strcmp(kind, "nibp") == 0 && d->nibpCount < MAX_ITEMS) {
			NibpLine *n = &d->nibp[d->nibpCount];
			if (sscanf(line, "%*s %255s %ld %ld %ld %ld", a, &n->sys, &n->dia, &n->pr, &n->cuff) != 5)
				continue;
			snprintf(n->recordId, TEXT_LEN, "%s", a);
			d->nibpCount++;
		}
	}
	fclose(f);
	return d;
}

static Client *client_of(jlong handle)
{
	if (handle <= 0 || handle > MAX_CLIENTS || !g_clients[handle].used)
		return NULL;
	return &g_clients[handle];
}

/* 按设备号找设备，没有就建一个：开始时用数据文件里标 using 的网络 */
static Device *device_of(const char *deviceId, const DeviceData *d)
{
	Device *free_slot = NULL;
	for (int i = 0; i < MAX_DEVICES; i++) {
		if (g_devices[i].used && strcmp(g_devices[i].deviceId, deviceId) == 0)
			return &g_devices[i];
		if (!g_devices[i].used && free_slot == NULL)
			free_slot = &g_devices[i];
	}
	if (free_slot == NULL)
		return NULL;
	memset(free_slot, 0, sizeof(Device));
	free_slot->used = 1;
	snprintf(free_slot->deviceId, TEXT_LEN, "%s", deviceId);
	for (int i = 0; i < d->wifiCount; i++) {
		if (d->wifi[i].state == WIFI_STATE_USING) {
			free_slot->hasCurrent = 1;
			snprintf(free_slot->current, TEXT_LEN, "%s", d->wifi[i].ssid);
			break;
		}
	}
	return free_slot;
}

static int device_knows(const Device *dev, const DeviceData *d, const char *ssid)
{
	for (int i = 0; i < dev->knownCount; i++)
		if (strcmp(dev->known[i], ssid) == 0)
			return 1;
	for (int i = 0; i < d->wifiCount; i++)
		if (d->wifi[i].state != WIFI_STATE_UNKNOWN && strcmp(d->wifi[i].ssid, ssid) == 0)
			return 1;
	return 0;
}

static int add_text(char list[][TEXT_LEN], int *count, int cap, const char *s)
{
	for (int i = 0; i < *count; i++)
		if (strcmp(list[i], s) == 0)
			return 1;
	if (*count >= cap)
		return 0;
	snprintf(list[*count], TEXT_LEN, "%s", s);
	(*count)++;
	return 1;
}

/* 回调里 Java 抛出的异常：打印后清掉，不再继续回调 */
static int callback_failed(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
		return 1;
	}
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_telrerex_activity_SensorClient_Create(JNIEnv *env, jobject thiz,
		jstring strIp, jstring strAccount, jstring strPassword)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID cbSensor = (*env)->GetMethodID(env, cls, "CbSensorCallbackFun", "(Ljava/lang/String;JJF)V");
	jmethodID cbNibp = (*env)->GetMethodID(env, cls, "CbSensorNibpCallbackFun", "(Ljava/lang/String;JJJJJ)V");
	(*env)->DeleteLocalRef(env, cls);
	if (cbSensor == NULL || cbNibp == NULL)
		return 0;
	(void)strPassword;

	jlong handle = 0;
	pthread_mutex_lock(&g_lock);
	for (int i = 1; i <= MAX_CLIENTS; i++) {
		if (!g_clients[i].used) {
			Client *c = &g_clients[i];
			memset(c, 0, sizeof(Client));
			c->used = 1;
			c->self = (*env)->NewGlobalRef(env, thiz);
			c->cbSensor = cbSensor;
			c->cbNibp = cbNibp;
			jstr_to_utf8(env, strIp, c->server, TEXT_LEN);
			jstr_to_utf8(env, strAccount, c->account, TEXT_LEN);
			handle = i;
			break;
		}
	}
	pthread_mutex_unlock(&g_lock);
	return handle;
}

JNIEXPORT void JNICALL Java_com_telrerex_activity_SensorClient_Release(JNIEnv *env, jobject thiz, jlong handle)
{
	jobject self = NULL;
	pthread_mutex_lock(&g_lock);
	Client *c = client_of(handle);
	if (c != NULL) {
		self = c->self;
		memset(c, 0, sizeof(Client));
	}
	pthread_mutex_unlock(&g_lock);
	if (self != NULL)
		(*env)->DeleteGlobalRef(env, self);
}

/* 订阅设备：马上报告它的温度、湿度、PM2.5 */
JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_SensorClient_AddDevice(JNIEnv *env, jobject thiz,
		jlong handle, jstring deviceId)
{
	char id[TEXT_LEN];
	jstr_to_utf8(env, deviceId, id, TEXT_LEN);
	if (id[0] == 0 || strcmp(id, "-1") == 0)
		return JNI_FALSE;

	DeviceData *d = load_data(env);
	if (d == NULL)
		return JNI_FALSE;
	const SensorLine *reading = NULL;
	for (int i = 0; i < d->sensorCount; i++) {
		if (strcmp(d->sensor[i].deviceId, id) == 0) {
			reading = &d->sensor[i];
			break;
		}
		if (reading == NULL && strcmp(d->sensor[i].deviceId, "*") == 0)
			reading = &d->sensor[i];
	}

	jobject self = NULL;
	jmethodID cb = NULL;
	int ok = 0;
	pthread_mutex_lock(&g_lock);
	Client *c = client_of(handle);
	if (c != NULL) {
		ok = add_text(c->devices, &c->devicesCount, MAX_DEVICES, id);
		if (ok) {
			self = (*env)->NewLocalRef(env, c->self);
			cb = c->cbSensor;
		}
	}
	pthread_mutex_unlock(&g_lock);

	if (self != NULL && reading != NULL) {
		float values[3] = { reading->temperature, reading->humidity, reading->pm25 };
		long types[3] = { SENSOR_MSG_TEMPERATURE, SENSOR_MSG_HUMIDITY, SENSOR_MSG_PM2P5 };
		jstring jid = utf8_to_jstr(env, id);
		for (int i = 0; i < 3; i++) {
			(*env)->CallVoidMethod(env, self, cb, jid, (jlong)types[i], (jlong)time(NULL), (jfloat)values[i]);
			if (callback_failed(env))
				break;
		}
		(*env)->DeleteLocalRef(env, jid);
	}
	if (self != NULL)
		(*env)->DeleteLocalRef(env, self);
	free(d);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* 订阅档案：马上报告数据文件里最近的血压测量 */
JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_SensorClient_AddArchives(JNIEnv *env, jobject thiz,
		jlong handle, jstring archivesId)
{
	char id[TEXT_LEN];
	jstr_to_utf8(env, archivesId, id, TEXT_LEN);
	if (id[0] == 0)
		return JNI_FALSE;

	jobject self = NULL;
	jmethodID cb = NULL;
	int ok = 0;
	pthread_mutex_lock(&g_lock);
	Client *c = client_of(handle);
	if (c != NULL) {
		ok = add_text(c->archives, &c->archivesCount, MAX_ITEMS, id);
		if (ok) {
			self = (*env)->NewLocalRef(env, c->self);
			cb = c->cbNibp;
		}
	}
	pthread_mutex_unlock(&g_lock);
	if (self == NULL)
		return JNI_FALSE;

	DeviceData *d = load_data(env);
	for (int i = 0; d != NULL && i < d->nibpCount; i++) {
		const NibpLine *n = &d->nibp[i];
		jstring jrec = utf8_to_jstr(env, n->recordId);
		(*env)->CallVoidMethod(env, self, cb, jrec, (jlong)time(NULL), (jlong)n->sys, (jlong)n->dia,
				(jlong)n->pr, (jlong)n->cuff);
		(*env)->DeleteLocalRef(env, jrec);
		if (callback_failed(env))
			break;
	}
	free(d);
	(*env)->DeleteLocalRef(env, self);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_SensorClient_ClearAllArchives(JNIEnv *env, jobject thiz, jlong handle)
{
	int ok = 0;
	pthread_mutex_lock(&g_lock);
	Client *c = client_of(handle);
	if (c != NULL) {
		c->archivesCount = 0;
		ok = 1;
	}
	pthread_mutex_unlock(&g_lock);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/*
 * 设备看到的 wifi 列表，一个网络一次 CbSensorWifiList，回调在本次调用的 thiz 上。
 * 设备的 wifi 是设备自己的状态，不属于某个连接：句柄为 0 或已释放（设置页打开时主界面可能已
 * Logout）也照样报告。
 */
JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_SensorClient_GetDeviceWifiList(JNIEnv *env, jobject thiz,
		jlong handle, jstring deviceId, jstring account)
{
	char id[TEXT_LEN];
	jstr_to_utf8(env, deviceId, id, TEXT_LEN);
	if (id[0] == 0 || strcmp(id, "-1") == 0)
		return JNI_FALSE;
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID cb = (*env)->GetMethodID(env, cls, "CbSensorWifiList", "(Ljava/lang/String;Ljava/lang/String;J)V");
	(*env)->DeleteLocalRef(env, cls);
	if (cb == NULL)
		return JNI_FALSE;
	DeviceData *d = load_data(env);
	if (d == NULL)
		return JNI_FALSE;

	/* 信号强的在前 */
	int order[MAX_ITEMS];
	int states[MAX_ITEMS];
	for (int i = 0; i < d->wifiCount; i++) {
		int j = i;
		while (j > 0 && d->wifi[order[j - 1]].signal < d->wifi[i].signal) {
			order[j] = order[j - 1];
			j--;
		}
		order[j] = i;
	}
	pthread_mutex_lock(&g_lock);
	Device *dev = device_of(id, d);
	for (int i = 0; i < d->wifiCount; i++) {
		const char *ssid = d->wifi[i].ssid;
		if (dev != NULL && dev->hasCurrent && strcmp(dev->current, ssid) == 0)
			states[i] = WIFI_STATE_USING;
		else if (dev != NULL && device_knows(dev, d, ssid))
			states[i] = WIFI_STATE_KNOWN;
		else
			states[i] = WIFI_STATE_UNKNOWN;
	}
	pthread_mutex_unlock(&g_lock);

	jstring jid = utf8_to_jstr(env, id);
	for (int k = 0; k < d->wifiCount; k++) {
		int i = order[k];
		jstring jssid = utf8_to_jstr(env, d->wifi[i].ssid);
		(*env)->CallVoidMethod(env, thiz, cb, jid, jssid, (jlong)states[i]);
		(*env)->DeleteLocalRef(env, jssid);
		if (callback_failed(env))
			break;
	}
	(*env)->DeleteLocalRef(env, jid);
	free(d);
	return JNI_TRUE;
}

/*
 * 让设备改用另一个网络。参数实际是 (账号, 设备号, SSID, 密码或 null, 状态)。
 * 设备只能连上它看得到的网络，而且要有密码：这次给了，或它已知道。
 */
JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_SensorClient_SetDeviceWifi(JNIEnv *env, jobject thiz,
		jlong handle, jstring account, jstring deviceId, jstring ssid, jstring password, jint state)
{
	char id[TEXT_LEN], net[TEXT_LEN];
	jstr_to_utf8(env, deviceId, id, TEXT_LEN);
	jstr_to_utf8(env, ssid, net, TEXT_LEN);
	if (id[0] == 0 || strcmp(id, "-1") == 0 || net[0] == 0)
		return JNI_FALSE;
	DeviceData *d = load_data(env);
	if (d == NULL)
		return JNI_FALSE;
	int visible = 0;
	for (int i = 0; i < d->wifiCount; i++)
		if (strcmp(d->wifi[i].ssid, net) == 0)
			visible = 1;

	int ok = 0;
	pthread_mutex_lock(&g_lock);
	Device *dev = device_of(id, d);
	if (dev != NULL && visible && (password != NULL || device_knows(dev, d, net))) {
		if (password != NULL)
			add_text(dev->known, &dev->knownCount, MAX_KNOWN, net);
		dev->hasCurrent = 1;
		snprintf(dev->current, TEXT_LEN, "%s", net);
		ok = 1;
	}
	pthread_mutex_unlock(&g_lock);
	free(d);
	return ok ? JNI_TRUE : JNI_FALSE;
}
