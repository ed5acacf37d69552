/*
 * 替身（stand-in）：SQEfltV151，com.sybetor.xmeeting.SQE 的本地库（语音增强）。
 *
 * It stands in for the speech filter used while talking to a device. Resampling is done for real
 * (44.1 kHz <-> 16 kHz, by linear interpolation, continuous from one frame to the next). The filter
 * calls pass speech through: cntSqeProc copies the near-end frame to the output and sets the voice
 * flag from its energy; there is no echo cancelling or noise suppression. Samples are 16-bit little
 * endian; sizes are in samples and every count is bounded by the arrays given. One global state, as
 * the app makes a new SQE object for each call.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>

#define VAD_MEAN_SQUARE	90000.0	/* 均方根 300（约 -41 dBFS）以上算有话音 */

typedef struct {
	int prev;	/* 上一帧最后一个输入样本 */
} Resampler;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static Resampler g_44to16, g_16to44;

static int pcm_at(const unsigned char *p, int i)
{
	return (short)(p[2 * i] | (p[2 * i + 1] << 8));
}

static void pcm_put(unsigned char *p, int i, int v)
{
	p[2 * i] = (unsigned char)(v & 0xFF);
	p[2 * i + 1] = (unsigned char)((v >> 8) & 0xFF);
}

/*
 * 把 inSize 个 inRate 的样本变成 inSize*outRate/inRate 个 outRate 的样本。
 * 输出 j 落在输入位置 (j+1)*inRate/outRate - 1，位置 -1 是上一帧最后一个样本，
 * 于是最后一个输出正好对准本帧最后一个输入。返回输出样本数。
 */
static jshort resample(JNIEnv *env, Resampler *r, long inRate, long outRate,
		jbyteArray input, jint inSize, jbyteArray output)
{
	if (input == NULL || output == NULL || inSize <= 0)
		return 0;
	jsize inCap = (*env)->GetArrayLength(env, input) / 2;
	jsize outCap = (*env)->GetArrayLength(env, output) / 2;
	int n = inSize < inCap ? inSize : inCap;
	int m = (int)((long)n * outRate / inRate);
	if (m > outCap)
		m = outCap;
	if (n <= 0 || m <= 0)
		return 0;
	unsigned char *in = malloc((size_t)n * 2);
	unsigned char *out = malloc((size_t)m * 2);
	if (in == NULL || out == NULL) {
		free(in);
		free(out);
		return 0;
	}
	(*env)->GetByteArrayRegion(env, input, 0, n * 2, (jbyte *)in);

	pthread_mutex_lock(&g_lock);
	for (int j = 0; j < m; j++) {
		long num = (long)(j + 1) * inRate - outRate;	/* 位置 * outRate */
		long i = num >= 0 ? num / outRate : -1;
		long frac = num - i * outRate;
		int a = i < 0 ? r->prev : pcm_at(in, (int)i);
		int b = i + 1 < n ? pcm_at(in, (int)(i + 1)) : a;
		pcm_put(out, j, a + (int)((long)(b - a) * frac / outRate));
	}
	r->prev = pcm_at(in, n - 1);
	pthread_mutex_unlock(&g_lock);

	(*env)->SetByteArrayRegion(env, output, 0, m * 2, (const jbyte *)out);
	free(in);
	free(out);
	return (jshort)m;
}

JNIEXPORT jshort JNICALL Java_com_sybetor_xmeeting_SQE_cntSqeInit(JNIEnv *env, jobject thiz,
		jint inByteNumPerSec, jint outByteNumPerSec, jint nSqeFlag, jint nMethodFlag)
{
	return 0;
}

/* 近端话音原样输出，sqeFilterPara[0] 为话音标记 */
JNIEXPORT jshort JNICALL Java_com_sybetor_xmeeting_SQE_cntSqeProc(JNIEnv *env, jobject thiz,
		jbyteArray nearAudio, jbyteArray farAudio, jbyteArray audioAfterSqe, jbyteArray sqeFilterPara)
{
	if (nearAudio == NULL || audioAfterSqe == NULL)
		return 0;
	jsize nearLen = (*env)->GetArrayLength(env, nearAudio);
	jsize outLen = (*env)->GetArrayLength(env, audioAfterSqe);
	jsize n = (nearLen < outLen ? nearLen : outLen) / 2;
	if (n <= 0)
		return 0;
	unsigned char *buf = malloc((size_t)n * 2);
	if (buf == NULL)
		return 0;
	(*env)->GetByteArrayRegion(env, nearAudio, 0, n * 2, (jbyte *)buf);
	(*env)->SetByteArrayRegion(env, audioAfterSqe, 0, n * 2, (const jbyte *)buf);
	if (sqeFilterPara != NULL && (*env)->GetArrayLength(env, sqeFilterPara) > 0) {
		double sum = 0;
		for (int i = 0; i < n; i++) {
			double s = pcm_at(buf, i);
			sum += s * s;
		}
		jbyte vad = sum / n >= VAD_MEAN_SQUARE ? 1 : 0;
		(*env)->SetByteArrayRegion(env, sqeFilterPara, 0, 1, &vad);
	}
	free(buf);
	return (jshort)n;
}

/* 远端话音不改动 */
JNIEXPORT jshort JNICALL Java_com_sybetor_xmeeting_SQE_cntSqeAdjFe(JNIEnv *env, jobject thiz,
		jbyteArray farAudio, jint nVoiceThreshold)
{
	return 0;
}

JNIEXPORT jshort JNICALL Java_com_sybetor_xmeeting_SQE_ReSampleExit(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&g_lock);
	g_44to16.prev = 0;
	g_16to44.prev = 0;
	pthread_mutex_unlock(&g_lock);
	return 0;
}

/* inSize 是样本数；outSize 调用方给 0，输出样本数按比例算，受输出数组限制 */
JNIEXPORT jshort JNICALL Java_com_sybetor_xmeeting_SQE_ReSample44kto16k(JNIEnv *env, jobject thiz,
		jbyteArray input, jint inSize, jbyteArray output, jint outSize)
{
	return resample(env, &g_44to16, 44100, 16000, input, inSize, output);
}

JNIEXPORT jshort JNICALL Java_com_sybetor_xmeeting_SQE_ReSample16kto44k(JNIEnv *env, jobject thiz,
		jbyteArray input, jint inSize, jbyteArray output, jint outSize)
{
	return resample(env, &g_16to44, 16000, 44100, input, inSize, output);
}
