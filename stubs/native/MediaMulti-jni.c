/*
 * 替身（stand-in）：MediaMulti-jni，com.telrerex.activity.MediaMulti 的本地库。
 *
 * It stands in for the media library that reaches the home camera device through the media
 * gateway. It opens no socket: gateway addresses are only stored. The camera device is played here:
 *  - while an invite is open, video frames of one solid colour, 640x480 (quality 0) or 1280x720
 *    (quality 1), 4 bytes a pixel in A,R,G,B order, one every 40 ms;
 *  - device audio, 640-byte frames (16 kHz mono s16le, 20 ms) every 20 ms: what the app sends
 *    while talking comes back through the device's speaker and microphone, silence otherwise;
 *  - P2P talk: StartP2PSpeak answers through OnP2PSpeakResult on the calling object from a thread
 *    of its own after the call has returned (true when a device is invited);
 *  - the voice-message codec with the app's framing, 640 PCM bytes <-> 60 encoded bytes. It is a
 *    simple lossy codec, not G.722.1: 16 kHz -> 4 kHz by averaging 4 samples, each sample to 6-bit
 *    mu-law (sign, 3-bit exponent, 2-bit mantissa), 80 x 6 bits = 60 bytes; decoding expands and
 *    interpolates back to 16 kHz. The encoder is one global state, as the app calls it with made-up
 *    handles.
 * Handles are indices into a table; 0 and released handles are refused.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define MAX_LIBS	8
#define MAX_SERVERS	8
#define TEXT_LEN	256

#define PCM_FRAME_BYTES	640	/* 320 个 16 kHz 样本，20 ms */
#define CODED_FRAME_BYTES	60
#define CODED_SAMPLES	80	/* 4 kHz */
#define DOWN_FACTOR	4

#define SD_WIDTH	640
#define SD_HEIGHT	480
#define HD_WIDTH	1280
#define HD_HEIGHT	720
#define VIDEO_FRAME_MS	40
#define AUDIO_FRAME_MS	20
#define SPEAK_ANSWER_MS	300

#define LOOPBACK_BYTES	(PCM_FRAME_BYTES * 50)	/* 1 秒 */
#define ENC_IN_BYTES	(PCM_FRAME_BYTES * 8)
#define ENC_OUT_BYTES	(CODED_FRAME_BYTES * 500)	/* 10 秒 */

/* 画面颜色，按 A,R,G,B 字节顺序 */
static const unsigned char FRAME_COLOR[4] = { 0xFF, 0x3C, 0x5A, 0x78 };

typedef struct {
	int used;
	char servers[MAX_SERVERS][TEXT_LEN];
	long ports[MAX_SERVERS];
	int serverCount;
	char account[TEXT_LEN];
	int invited;
	char device[TEXT_LEN];
	int quality;
	long long lastVideoMs;
	long long lastAudioMs;
	int audioSeq;
	int speaking;
	int speakToken;	/* 每次 StartP2PSpeak 加一，旧的应答作废 */
	unsigned char loopback[LOOPBACK_BYTES];
	int loopbackLen;
} MediaLib;

typedef struct {
	JavaVM *vm;
	jobject target;
	jmethodID method;
	int handle;
	int token;
} SpeakAnswer;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static MediaLib g_libs[MAX_LIBS + 1];	/* 句柄 1..MAX_LIBS */

/* 编码器：全局 */
static unsigned char g_encIn[ENC_IN_BYTES];
static int g_encInLen;
static unsigned char g_encOut[ENC_OUT_BYTES];
static int g_encOutLen;
static long g_volumeLevel;

static long long now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (long long)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static MediaLib *lib_of(jlong handle)
{
	if (handle <= 0 || handle > MAX_LIBS || !g_libs[handle].used)
		return NULL;
	return &g_libs[handle];
}

static void jstr_copy(JNIEnv *env, jstring s, char *out, size_t cap)
{
	out[0] = 0;
	if (s == NULL)
		return;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	if (c == NULL)
		return;
	snprintf(out, cap, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

static int pcm_at(const unsigned char *p, int i)
{
	return (short)(p[2 * i] | (p[2 * i + 1] << 8));
}

static void pcm_put(unsigned char *p, int i, int v)
{
	if (v > 32767)
		v = 32767;
	if (v < -32768)
		v = -32768;
	p[2 * i] = (unsigned char)(v & 0xFF);
	p[2 * i + 1] = (unsigned char)((v >> 8) & 0xFF);
}

/* 音量 0..6：均方值对照表，约 -54 dBFS 起每 8 dB 一格 */
static long volume_level(const unsigned char *pcm, int bytes)
{
	static const double thresholds[6] = {
		4.27e3, 2.70e4, 1.70e5, 1.07e6, 6.77e6, 4.27e7	/* (32768 * 10^((-54+8n)/20))^2 */
	};
	int n = bytes / 2;
	if (n <= 0)
		return 0;
	double sum = 0;
	for (int i = 0; i < n; i++) {
		double s = pcm_at(pcm, i);
		sum += s * s;
	}
	double ms = sum / n;
	long level = 0;
	while (level < 6 && ms >= thresholds[level])
		level++;
	return level;
}

/* ---- 编解码：6 位 mu-law，4 kHz ---- */
#define ULAW_BIAS	0x84
#define ULAW_CLIP	32635

static int ulaw6_encode(int s)
{
	int sign = 0;
	if (s < 0) {
		sign = 0x20;
		s = -s;
	}
	if (s > ULAW_CLIP)
		s = ULAW_CLIP;
	s += ULAW_BIAS;
	int exp = 7;
	for (int mask = 0x4000; exp > 0 && !(s & mask); mask >>= 1)
		exp--;
	int mant = (s >> (exp + 5)) & 0x03;
	return sign | (exp << 2) | mant;
}

static int ulaw6_decode(int code)
{
	int exp = (code >> 2) & 0x07;
	int mant = ((code & 0x03) << 2) | 0x02;	/* 丢掉的两位取中间值 */
	int s = (((mant << 3) + ULAW_BIAS) << exp) - ULAW_BIAS;
	return (code & 0x20) ? -s : s;
}

static void encode_frame(const unsigned char *pcm, unsigned char *out)
{
	int codes[CODED_SAMPLES];
	for (int k = 0; k < CODED_SAMPLES; k++) {
		int sum = 0;
		for (int j = 0; j < DOWN_FACTOR; j++)
			sum += pcm_at(pcm, k * DOWN_FACTOR + j);
		codes[k] = ulaw6_encode(sum / DOWN_FACTOR);
	}
	/* 4 个 6 位码放进 3 个字节 */
	for (int g = 0; g < CODED_SAMPLES / 4; g++) {
		unsigned int bits = (codes[4 * g] << 18) | (codes[4 * g + 1] << 12) | (codes[4 * g + 2] << 6) | codes[4 * g + 3];
		out[3 * g] = (unsigned char)(bits >> 16);
		out[3 * g + 1] = (unsigned char)(bits >> 8);
		out[3 * g + 2] = (unsigned char)bits;
	}
}

static void decode_frame_codes(const unsigned char *in, int *samples)
{
	for (int g = 0; g < CODED_SAMPLES / 4; g++) {
		unsigned int bits = (in[3 * g] << 16) | (in[3 * g + 1] << 8) | in[3 * g + 2];
		samples[4 * g] = ulaw6_decode((bits >> 18) & 0x3F);
		samples[4 * g + 1] = ulaw6_decode((bits >> 12) & 0x3F);
		samples[4 * g + 2] = ulaw6_decode((bits >> 6) & 0x3F);
		samples[4 * g + 3] = ulaw6_decode(bits & 0x3F);
	}
}

/*
 * 把整段编码数据解成 16 kHz PCM。4 kHz 样本 k 代表原来 4k..4k+3 的平均，位置在 4k+1.5，
 * 中间按直线插值，跨帧连续。
 */
static void decode_stream(const unsigned char *coded, int frames, unsigned char *pcm)
{
	int total = frames * CODED_SAMPLES;
	int *low = malloc(sizeof(int) * (total > 0 ? total : 1));
	if (low == NULL)
		return;
	for (int f = 0; f < frames; f++)
		decode_frame_codes(coded + f * CODED_FRAME_BYTES, low + f * CODED_SAMPLES);
	for (int i = 0; i < total * DOWN_FACTOR; i++) {
		/* 位置 (i - 1.5) / 4，用 8 倍整数算 */
		int pos8 = 2 * i - 3;
		int k = pos8 >= 0 ? pos8 / 8 : -1;
		int frac8 = pos8 - 8 * k;
		int a = low[k < 0 ? 0 : k];
		int b = low[k + 1 < total ? k + 1 : total - 1];
		pcm_put(pcm, i, a + (b - a) * frac8 / 8);
	}
	free(low);
}

static long file_size(const char *path)
{
	FILE *f = fopen(path, "rb");
	if (f == NULL)
		return -1;
	fseek(f, 0, SEEK_END);
	long n = ftell(f);
	fclose(f);
	return n;
}

/* ---- 句柄 ---- */

JNIEXPORT jlong JNICALL Java_com_telrerex_activity_MediaMulti_CInitMultiMediaLib(JNIEnv *env, jobject thiz,
		jstring strServerAddress, jlong nServerPort, jstring strLocalAccount, jstring strLocalPassword)
{
	jlong handle = 0;
	pthread_mutex_lock(&g_lock);
	for (int i = 1; i <= MAX_LIBS; i++) {
		if (!g_libs[i].used) {
			MediaLib *m = &g_libs[i];
			memset(m, 0, sizeof(MediaLib));
			m->used = 1;
			jstr_copy(env, strServerAddress, m->servers[0], TEXT_LEN);
			m->ports[0] = (long)nServerPort;
			m->serverCount = 1;
			jstr_copy(env, strLocalAccount, m->account, TEXT_LEN);
			handle = i;
			break;
		}
	}
	pthread_mutex_unlock(&g_lock);
	return handle;
}

JNIEXPORT void JNICALL Java_com_telrerex_activity_MediaMulti_CReleaseMultiMediaLib(JNIEnv *env, jobject thiz, jlong handle)
{
	pthread_mutex_lock(&g_lock);
	MediaLib *m = lib_of(handle);
	if (m != NULL)
		memset(m, 0, sizeof(MediaLib));
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_MediaMulti_CAddServerAddress(JNIEnv *env, jobject thiz,
		jlong handle, jstring serverAddress, jlong nServerPort)
{
	int ok = 0;
	pthread_mutex_lock(&g_lock);
	MediaLib *m = lib_of(handle);
	if (m != NULL && m->serverCount < MAX_SERVERS) {
		jstr_copy(env, serverAddress, m->servers[m->serverCount], TEXT_LEN);
		m->ports[m->serverCount] = (long)nServerPort;
		m->serverCount++;
		ok = 1;
	}
	pthread_mutex_unlock(&g_lock);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* 实际参数：(设备号, 画质 0 标清 / 1 高清) */
JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_MediaMulti_CInviteGateway(JNIEnv *env, jobject thiz,
		jlong handle, jstring deviceId, jint quality)
{
	char id[TEXT_LEN];
	jstr_copy(env, deviceId, id, TEXT_LEN);
	if (id[0] == 0 || strcmp(id, "-1") == 0)
		return JNI_FALSE;
	int ok = 0;
	pthread_mutex_lock(&g_lock);
	MediaLib *m = lib_of(handle);
	if (m != NULL) {
		if (!m->invited || strcmp(m->device, id) != 0) {
			m->audioSeq = 0;
			m->loopbackLen = 0;
		}
		m->invited = 1;
		snprintf(m->device, TEXT_LEN, "%s", id);
		m->quality = quality == 1 ? 1 : 0;
		m->lastVideoMs = 0;
		ok = 1;
	}
	pthread_mutex_unlock(&g_lock);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_MediaMulti_CCloseInvite(JNIEnv *env, jobject thiz, jlong handle)
{
	int ok = 0;
	pthread_mutex_lock(&g_lock);
	MediaLib *m = lib_of(handle);
	if (m != NULL) {
		m->invited = 0;
		m->device[0] = 0;
		m->speaking = 0;
		m->loopbackLen = 0;
		ok = 1;
	}
	pthread_mutex_unlock(&g_lock);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_telrerex_activity_MediaMulti_CGetVideoFrameMaxBytes(JNIEnv *env, jobject thiz, jlong handle)
{
	return HD_WIDTH * HD_HEIGHT * 4;
}

JNIEXPORT jint JNICALL Java_com_telrerex_activity_MediaMulti_CGetAudioFrameMaxBytes(JNIEnv *env, jobject thiz, jlong handle)
{
	return PCM_FRAME_BYTES;
}

/*
 * 视频帧：dim = {宽, 高, 每像素字节数 4}，像素直接写进 frame。没有新帧时 dim[0] = 0。
 * 最后一个参数实为“旋转 180 度”标记，纯色画面转不转都一样。
 */
JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_MediaMulti_CReadVideoFrameData(JNIEnv *env, jobject thiz,
		jlong handle, jbyteArray frame, jintArray dim, jlong rotate180)
{
	jint out[3] = { 0, 0, 0 };
	int have = 0;
	pthread_mutex_lock(&g_lock);
	MediaLib *m = lib_of(handle);
	long long now = now_ms();
	if (m != NULL && m->invited && now - m->lastVideoMs >= VIDEO_FRAME_MS) {
		out[0] = m->quality ? HD_WIDTH : SD_WIDTH;
		out[1] = m->quality ? HD_HEIGHT : SD_HEIGHT;
		out[2] = 4;
		m->lastVideoMs = now;
		have = 1;
	}
	pthread_mutex_unlock(&g_lock);

	if (have && (frame == NULL || (*env)->GetArrayLength(env, frame) < out[0] * out[1] * 4))
		have = 0;
	if (have) {
		unsigned char *p = (*env)->GetPrimitiveArrayCritical(env, frame, NULL);
		if (p == NULL)
			return JNI_FALSE;
		int n = out[0] * out[1];
		for (int i = 0; i < n; i++)
			memcpy(p + 4 * i, FRAME_COLOR, 4);
		(*env)->ReleasePrimitiveArrayCritical(env, frame, p, 0);
	} else {
		out[0] = out[1] = out[2] = 0;
	}
	if (dim != NULL) {
		jsize len = (*env)->GetArrayLength(env, dim);
		(*env)->SetIntArrayRegion(env, dim, 0, len < 3 ? len : 3, out);
	}
	return have ? JNI_TRUE : JNI_FALSE;
}

/* 设备音频：每 20 ms 一帧 640 字节，dim = {字节数, 帧序号} */
JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_MediaMulti_CReadAudioFrameData(JNIEnv *env, jobject thiz,
		jlong handle, jbyteArray audio, jintArray dim)
{
	unsigned char pcm[PCM_FRAME_BYTES];
	jint out[2] = { 0, 0 };
	int have = 0;
	if (audio == NULL || (*env)->GetArrayLength(env, audio) < PCM_FRAME_BYTES)
		return JNI_FALSE;
	pthread_mutex_lock(&g_lock);
	MediaLib *m = lib_of(handle);
	long long now = now_ms();
	if (m != NULL && m->invited && now - m->lastAudioMs >= AUDIO_FRAME_MS) {
		memset(pcm, 0, sizeof(pcm));
		int n = m->loopbackLen < PCM_FRAME_BYTES ? m->loopbackLen : PCM_FRAME_BYTES;
		memcpy(pcm, m->loopback, n);
		memmove(m->loopback, m->loopback + n, m->loopbackLen - n);
		m->loopbackLen -= n;
		out[0] = PCM_FRAME_BYTES;
		out[1] = m->audioSeq++;
		m->lastAudioMs = now;
		have = 1;
	}
	pthread_mutex_unlock(&g_lock);
	if (!have)
		return JNI_FALSE;
	(*env)->SetByteArrayRegion(env, audio, 0, PCM_FRAME_BYTES, (const jbyte *)pcm);
	if (dim != NULL) {
		jsize len = (*env)->GetArrayLength(env, dim);
		(*env)->SetIntArrayRegion(env, dim, 0, len < 2 ? len : 2, out);
	}
	return JNI_TRUE;
}

/* 没有网络抖动可缓冲，开关都接受 */
JNIEXPORT void JNICALL Java_com_telrerex_activity_MediaMulti_EnableJitterBuffer(JNIEnv *env, jobject thiz, jlong handle, jint enable)
{
}

/* 对讲时发往设备的 PCM：设备喇叭放出来，又被它的话筒收回 */
JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_MediaMulti_SendAudioPcmDataFrameToRemote(JNIEnv *env, jobject thiz,
		jlong handle, jbyteArray pcm)
{
	if (pcm == NULL)
		return JNI_FALSE;
	jsize n = (*env)->GetArrayLength(env, pcm);
	if (n > LOOPBACK_BYTES)
		n = LOOPBACK_BYTES;
	unsigned char *buf = malloc(n > 0 ? n : 1);
	if (buf == NULL)
		return JNI_FALSE;
	(*env)->GetByteArrayRegion(env, pcm, 0, n, (jbyte *)buf);
	int ok = 0;
	pthread_mutex_lock(&g_lock);
	g_volumeLevel = volume_level(buf, n);
	MediaLib *m = lib_of(handle);
	if (m != NULL && m->invited && m->speaking) {
		int drop = m->loopbackLen + n - LOOPBACK_BYTES;
		if (drop > 0) {
			memmove(m->loopback, m->loopback + drop, m->loopbackLen - drop);
			m->loopbackLen -= drop;
		}
		memcpy(m->loopback + m->loopbackLen, buf, n);
		m->loopbackLen += n;
		ok = 1;
	}
	pthread_mutex_unlock(&g_lock);
	free(buf);
	return ok ? JNI_TRUE : JNI_FALSE;
}

static void *speak_answer_thread(void *arg)
{
	SpeakAnswer *a = arg;
	JNIEnv *env = NULL;
	usleep(SPEAK_ANSWER_MS * 1000);

	pthread_mutex_lock(&g_lock);
	MediaLib *m = lib_of(a->handle);
	int current = m != NULL && m->speaking && m->speakToken == a->token;
	int accepted = current && m->invited;
	if (current && !accepted)
		m->speaking = 0;
	pthread_mutex_unlock(&g_lock);

	if ((*a->vm)->AttachCurrentThread(a->vm, (void **)&env, NULL) == JNI_OK) {
		if (current) {
			(*env)->CallVoidMethod(env, a->target, a->method, accepted ? JNI_TRUE : JNI_FALSE);
			if ((*env)->ExceptionCheck(env)) {
				(*env)->ExceptionDescribe(env);
				(*env)->ExceptionClear(env);
			}
		}
		(*env)->DeleteGlobalRef(env, a->target);
		(*a->vm)->DetachCurrentThread(a->vm);
	}
	free(a);
	return NULL;
}

/* 对讲：结果在调用返回之后，由自己的线程回调 thiz.OnP2PSpeakResult */
JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_MediaMulti_StartP2PSpeak(JNIEnv *env, jobject thiz, jlong handle)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID method = (*env)->GetMethodID(env, cls, "OnP2PSpeakResult", "(Z)V");
	(*env)->DeleteLocalRef(env, cls);
	if (method == NULL)
		return JNI_FALSE;
	SpeakAnswer *a = calloc(1, sizeof(SpeakAnswer));
	if (a == NULL)
		return JNI_FALSE;

	pthread_mutex_lock(&g_lock);
	MediaLib *m = lib_of(handle);
	if (m != NULL) {
		m->speaking = 1;
		m->speakToken++;
		a->token = m->speakToken;
	}
	pthread_mutex_unlock(&g_lock);
	if (m == NULL) {
		free(a);
		return JNI_FALSE;
	}

	(*env)->GetJavaVM(env, &a->vm);
	a->target = (*env)->NewGlobalRef(env, thiz);
	a->method = method;
	a->handle = handle;
	pthread_t t;
	pthread_attr_t attr;
	pthread_attr_init(&attr);
	pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
	int rc = pthread_create(&t, &attr, speak_answer_thread, a);
	pthread_attr_destroy(&attr);
	if (rc != 0) {
		(*env)->DeleteGlobalRef(env, a->target);
		free(a);
		return JNI_FALSE;
	}
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_MediaMulti_StopP2PSpeak(JNIEnv *env, jobject thiz, jlong handle)
{
	int ok = 0;
	pthread_mutex_lock(&g_lock);
	MediaLib *m = lib_of(handle);
	if (m != NULL) {
		m->speaking = 0;
		m->loopbackLen = 0;
		ok = 1;
	}
	pthread_mutex_unlock(&g_lock);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_com_telrerex_activity_MediaMulti_GetEcodeAudioVolume(JNIEnv *env, jobject thiz, jlong handle)
{
	pthread_mutex_lock(&g_lock);
	long level = g_volumeLevel;
	pthread_mutex_unlock(&g_lock);
	return level;
}

/* ---- 语音留言编解码（与句柄无关） ---- */

/* size 是 AudioRecord.read 的结果，可能为负或比数组短 */
JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_MediaMulti_EncodeAudioPcmDataFrameToG7221(JNIEnv *env, jobject thiz,
		jlong handle, jbyteArray pcm, jlong size)
{
	if (pcm == NULL)
		return JNI_FALSE;
	jsize len = (*env)->GetArrayLength(env, pcm);
	if (size < 0)
		size = 0;
	if (size > len)
		size = len;
	if (size == 0)
		return JNI_FALSE;
	unsigned char *buf = malloc((size_t)size);
	if (buf == NULL)
		return JNI_FALSE;
	(*env)->GetByteArrayRegion(env, pcm, 0, (jsize)size, (jbyte *)buf);

	pthread_mutex_lock(&g_lock);
	g_volumeLevel = volume_level(buf, (int)size);
	long done = 0;
	while (done < size) {
		long n = size - done;
		if (n > ENC_IN_BYTES - g_encInLen)
			n = ENC_IN_BYTES - g_encInLen;
		memcpy(g_encIn + g_encInLen, buf + done, (size_t)n);
		g_encInLen += (int)n;
		done += n;
		while (g_encInLen >= PCM_FRAME_BYTES) {
			if (g_encOutLen + CODED_FRAME_BYTES > ENC_OUT_BYTES) {
				/* 没人取：丢掉最旧的一帧 */
				memmove(g_encOut, g_encOut + CODED_FRAME_BYTES, g_encOutLen - CODED_FRAME_BYTES);
				g_encOutLen -= CODED_FRAME_BYTES;
			}
			encode_frame(g_encIn, g_encOut + g_encOutLen);
			g_encOutLen += CODED_FRAME_BYTES;
			memmove(g_encIn, g_encIn + PCM_FRAME_BYTES, g_encInLen - PCM_FRAME_BYTES);
			g_encInLen -= PCM_FRAME_BYTES;
		}
	}
	pthread_mutex_unlock(&g_lock);
	free(buf);
	return JNI_TRUE;
}

/* 取出编好的整帧，放得下几帧给几帧，返回字节数 */
JNIEXPORT jlong JNICALL Java_com_telrerex_activity_MediaMulti_GetEncodedG7221DataFrame(JNIEnv *env, jobject thiz,
		jlong handle, jbyteArray out)
{
	if (out == NULL)
		return 0;
	jsize cap = (*env)->GetArrayLength(env, out);
	pthread_mutex_lock(&g_lock);
	int n = g_encOutLen;
	if (n > cap)
		n = cap;
	n -= n % CODED_FRAME_BYTES;
	if (n > 0) {
		(*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *)g_encOut);
		memmove(g_encOut, g_encOut + n, g_encOutLen - n);
		g_encOutLen -= n;
	}
	pthread_mutex_unlock(&g_lock);
	return n;
}

JNIEXPORT jlong JNICALL Java_com_telrerex_activity_MediaMulti_GetG7221FileDecodePcmBytes(JNIEnv *env, jobject thiz,
		jlong handle, jstring path)
{
	char p[1024];
	jstr_copy(env, path, p, sizeof(p));
	long size = file_size(p);
	if (size <= 0)
		return 0;
	return (jlong)(size / CODED_FRAME_BYTES) * PCM_FRAME_BYTES;
}

JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_MediaMulti_DecodeG7221File(JNIEnv *env, jobject thiz,
		jlong handle, jstring path, jbyteArray rawFrameData)
{
	char p[1024];
	if (rawFrameData == NULL)
		return JNI_FALSE;
	jstr_copy(env, path, p, sizeof(p));
	long size = file_size(p);
	if (size < CODED_FRAME_BYTES)
		return JNI_FALSE;
	jsize cap = (*env)->GetArrayLength(env, rawFrameData);
	long frames = size / CODED_FRAME_BYTES;
	if (frames > cap / PCM_FRAME_BYTES)
		frames = cap / PCM_FRAME_BYTES;
	if (frames <= 0)
		return JNI_FALSE;

	unsigned char *coded = malloc((size_t)frames * CODED_FRAME_BYTES);
	unsigned char *pcm = calloc((size_t)cap, 1);
	FILE *f = fopen(p, "rb");
	int ok = coded != NULL && pcm != NULL && f != NULL
		&& fread(coded, CODED_FRAME_BYTES, (size_t)frames, f) == (size_t)frames;
	if (f != NULL)
		fclose(f);
	if (ok) {
		decode_stream(coded, (int)frames, pcm);
		(*env)->SetByteArrayRegion(env, rawFrameData, 0, cap, (const jbyte *)pcm);
	}
	free(coded);
	free(pcm);
	return ok ? JNI_TRUE : JNI_FALSE;
}
