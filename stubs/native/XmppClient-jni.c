/*
 * 替身（stand-in）：XmppClient-jni，com.telrerex.activity.XmppClient 的本地库。
 *
 * It stands in for the chat (XMPP) client library and for the chat server behind it. It opens no
 * socket: the server address given to Create is only stored, and any password is taken. The
 * "server" lives in memory for the life of the process and is shared by all handles, keyed by
 * account: each account's own vCard, its roster (friends and devices, with the alias given to
 * each), the friend requests it has not answered yet and the chats and files sent to it while it
 * was offline; and the groups with their owner and members. What one handle sends to another
 * account reaches that account's logged-in handles at once (or waits until it logs in), so two
 * handles of one process can chat, ask each other to be friends and accept. Logging an account in
 * on a second handle logs the first one out (notify 131).
 * Accounts whose id starts with 'k' are devices, as the app tells them apart. A device accepts a
 * friend request at once. A device joins a family the way the add-device wizard expects: it logs
 * in under its own account and asks the phone number of the wizard's QR code to be its friend
 * (notify 2). A device is online while one of its handles is logged in (notify 4 to its friends).
 * Notifications go, on the calling thread, to the static CbMsgNotify of the Java class of thiz
 * (taken in Create); the app's handler takes them later on its main thread.
 * Out-parameters are 1026-byte buffers: the text length in two bytes (low byte first), then up to
 * 1024 bytes of UTF-8, the rest zero.
 */
#include <jni.h>
#include <iconv.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define MAX_CLIENTS	64
#define MAX_ACCOUNTS	256
#define MAX_FRIENDS	64
#define MAX_REQUESTS	32
#define MAX_GROUPS	64
#define MAX_MEMBERS	32
#define BUF_TEXT	1024	/* 缓冲区里文字最多 1024 字节 */

/* XmppClient 的通知号 */
#define N_GETVCARD		0
#define N_UPDATEROSTER		1
#define N_ADDFRIEND_REQUEST	2
#define N_ADDFRIEND_OK		3
#define N_ONLINE_STATUE		4
#define N_UPDATEGROUP		5
#define N_CREATE_GROUP		6
#define N_MSG_CHART		7
#define N_RECEIVE_FILE		8
#define N_DELETE_PERSON		10
#define N_SYS_ON_CONNECT	128
#define N_OTHERPLACE_LOGIN	131

enum { V_NICK, V_SEX, V_BIRTHDAY, V_AREA, V_FEELING, V_WEIGHT, V_HEIGHT, V_EMAIL, V_ICON, V_COUNT };

typedef struct Msg {
	jlong id;
	char *group, *author, *content;
	char *data;	/* 文件内容（通知 8），content 是文件名 */
	size_t len;
	char *src;	/* 发送方的文件路径 */
	struct Msg *next;
} Msg;

typedef struct {
	Msg *head, **tail;
} MsgList;

typedef struct {
	char *id;
	char *alias;
} Friend;

typedef struct {
	char *id;
	char *vcard[V_COUNT];
	Friend friends[MAX_FRIENDS];
	int friendCount;
	char *requests[MAX_REQUESTS];	/* 等待本账号答复的好友请求 */
	int requestCount;
	MsgList offline;		/* 离线时收到的聊天和文件 */
} Account;

typedef struct {
	char *id, *name, *owner;
	char *members[MAX_MEMBERS];
	int memberCount;
} Group;

typedef struct {
	jlong handle;	/* 0 = 空位 */
	Account *account;
	char *server, *password, *recvPath;
	int connected;
} Client;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static Client g_clients[MAX_CLIENTS];
static Account *g_accounts[MAX_ACCOUNTS];
static int g_accountCount;
static Group *g_groups[MAX_GROUPS];
static int g_groupCount;
static jlong g_nextHandle = 1;
static int g_nextGroup = 10001;
static jclass g_cls;
static jmethodID g_cb;

#define S(x) ((x) ? (x) : "")
#define OUT(name) MsgList name = { NULL, &name.head }

static char *dup(const char *s)
{
	return strdup(S(s));
}

static void put(char **p, const char *s)
{
	free(*p);
	*p = dup(s);
}

/* jstring -> 标准 UTF-8（经 UTF-16，表情等补充字符也对）；NULL 仍为 NULL */
static char *jutf8(JNIEnv *env, jstring s)
{
	if (s == NULL)
		return NULL;
	jsize n = (*env)->GetStringLength(env, s);
	const jchar *c = (*env)->GetStringChars(env, s, NULL);
	char *out = malloc((size_t)n * 3 + 1);
	size_t o = 0;
	if (c == NULL || out == NULL) {
		free(out);
		return NULL;
	}
	for (jsize i = 0; i < n; i++) {
		unsigned long cp = c[i];
		if (cp >= 0xD800 && cp < 0xDC00 && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] < 0xE000) {
			cp = 0x10000 + ((cp - 0xD800) << 10) + (c[i + 1] - 0xDC00);
			i++;
		}
		if (cp < 0x80) {
			out[o++] = (char)cp;
		} else if (cp < 0x800) {
			out[o++] = (char)(0xC0 | (cp >> 6));
			out[o++] = (char)(0x80 | (cp & 0x3F));
		} else if (cp < 0x10000) {
			out[o++] = (char)(0xE0 | (cp >> 12));
			out[o++] = (char)(0x80 | ((cp >> 6) & 0x3F));
			out[o++] = (char)(0x80 | (cp & 0x3F));
		} else {
			out[o++] = (char)(0xF0 | (cp >> 18));
			out[o++] = (char)(0x80 | ((cp >> 12) & 0x3F));
			out[o++] = (char)(0x80 | ((cp >> 6) & 0x3F));
			out[o++] = (char)(0x80 | (cp & 0x3F));
		}
	}
	out[o] = 0;
	(*env)->ReleaseStringChars(env, s, c);
	return out;
}

/* 标准 UTF-8 -> jstring；NULL 仍为 NULL */
static jstring jnew(JNIEnv *env, const char *s)
{
	if (s == NULL)
		return NULL;
	jchar *buf = malloc((strlen(s) + 1) * sizeof(jchar));
	jsize n = 0;
	const unsigned char *p = (const unsigned char *)s;
	if (buf == NULL)
		return NULL;
	while (*p) {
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
	jstring r = (*env)->NewString(env, buf, n);
	free(buf);
	return r;
}

/* 写 1026 字节缓冲：长度两字节（低字节在前），UTF-8 文字在字符边界上截到 1024 字节，其余清零 */
static void fill(JNIEnv *env, jbyteArray arr, const char *text)
{
	unsigned char buf[BUF_TEXT + 2];
	size_t n = strlen(S(text));
	if (arr == NULL)
		return;
	jsize cap = (*env)->GetArrayLength(env, arr);
	if (cap < 2)
		return;
	if (cap > BUF_TEXT + 2)
		cap = BUF_TEXT + 2;
	if (n > (size_t)cap - 2) {
		n = (size_t)cap - 2;
		while (n > 0 && (((unsigned char)text[n]) & 0xC0) == 0x80)
			n--;
	}
	memset(buf, 0, sizeof(buf));
	buf[0] = (unsigned char)(n & 0xFF);
	buf[1] = (unsigned char)(n >> 8);
	memcpy(buf + 2, S(text), n);
	(*env)->SetByteArrayRegion(env, arr, 0, cap, (const jbyte *)buf);
}

static int is_device(const char *id)
{
	return id != NULL && id[0] == 'k';
}

static Account *find_account(const char *id)
{
	if (id == NULL)
		return NULL;
	for (int i = 0; i < g_accountCount; i++)
		if (strcmp(g_accounts[i]->id, id) == 0)
			return g_accounts[i];
	return NULL;
}

/* 账号第一次被提到时在服务器上建立 */
static Account *get_account(const char *id)
{
	Account *a = find_account(id);
	if (a != NULL || id == NULL || *id == 0 || g_accountCount >= MAX_ACCOUNTS)
		return a;
	a = calloc(1, sizeof(Account));
	if (a == NULL)
		return NULL;
	a->id = dup(id);
	for (int i = 0; i < V_COUNT; i++)
		a->vcard[i] = dup("");
	a->offline.tail = &a->offline.head;
	g_accounts[g_accountCount++] = a;
	return a;
}

static Client *client_of(jlong h)
{
	if (h == 0)
		return NULL;
	for (int i = 0; i < MAX_CLIENTS; i++)
		if (g_clients[i].handle == h)
			return &g_clients[i];
	return NULL;
}

static Client *connected_client(jlong h)
{
	Client *c = client_of(h);
	return (c != NULL && c->connected) ? c : NULL;
}

static int online(Account *a)
{
	for (int i = 0; i < MAX_CLIENTS; i++)
		if (g_clients[i].handle != 0 && g_clients[i].connected && g_clients[i].account == a)
			return 1;
	return 0;
}

static int friend_index(Account *a, const char *id)
{
	for (int i = 0; id != NULL && i < a->friendCount; i++)
		if (strcmp(a->friends[i].id, id) == 0)
			return i;
	return -1;
}

static int request_index(Account *a, const char *id)
{
	for (int i = 0; id != NULL && i < a->requestCount; i++)
		if (strcmp(a->requests[i], id) == 0)
			return i;
	return -1;
}

static void remove_request(Account *a, const char *id)
{
	int i = request_index(a, id);
	if (i < 0)
		return;
	free(a->requests[i]);
	memmove(&a->requests[i], &a->requests[i + 1], (size_t)(a->requestCount - i - 1) * sizeof(char *));
	a->requestCount--;
}

static void remove_friend(Account *a, const char *id)
{
	int i = friend_index(a, id);
	if (i < 0)
		return;
	free(a->friends[i].id);
	free(a->friends[i].alias);
	memmove(&a->friends[i], &a->friends[i + 1], (size_t)(a->friendCount - i - 1) * sizeof(Friend));
	a->friendCount--;
}

static Group *find_group(const char *id)
{
	for (int i = 0; id != NULL && i < g_groupCount; i++)
		if (strcmp(g_groups[i]->id, id) == 0)
			return g_groups[i];
	return NULL;
}

static int member_index(Group *g, const char *id)
{
	for (int i = 0; g != NULL && id != NULL && i < g->memberCount; i++)
		if (strcmp(g->members[i], id) == 0)
			return i;
	return -1;
}

/* me 看到的某人的名字：好友备注，否则对方 vCard 昵称，否则账号本身（从不为空） */
static const char *shown_name(Account *me, const char *id)
{
	int i = friend_index(me, id);
	Account *a = find_account(id);
	if (i >= 0 && *S(me->friends[i].alias))
		return me->friends[i].alias;
	if (a != NULL && *S(a->vcard[V_NICK]))
		return a->vcard[V_NICK];
	return S(id);
}

static const char *icon_of(const char *id)
{
	Account *a = find_account(id);
	return a != NULL ? S(a->vcard[V_ICON]) : "";
}

/* vCard 的文字：昵称（没有时为账号）、头像地址、宣言、地区，各占一行 */
static char *vcard_text(const char *id)
{
	Account *a = find_account(id);
	const char *name = (a != NULL && *S(a->vcard[V_NICK])) ? a->vcard[V_NICK] : id;
	const char *icon = a ? S(a->vcard[V_ICON]) : "";
	const char *feeling = a ? S(a->vcard[V_FEELING]) : "";
	const char *area = a ? S(a->vcard[V_AREA]) : "";
	size_t n = strlen(name) + strlen(icon) + strlen(feeling) + strlen(area) + 4;
	char *t = malloc(n);
	if (t != NULL)
		snprintf(t, n, "%s\n%s\n%s\n%s", name, icon, feeling, area);
	return t;
}

static Msg *msg_copy(const Msg *m, int withData)
{
	Msg *c = calloc(1, sizeof(Msg));
	if (c == NULL)
		return NULL;
	c->id = m->id;
	c->group = m->group ? strdup(m->group) : NULL;
	c->author = m->author ? strdup(m->author) : NULL;
	c->content = m->content ? strdup(m->content) : NULL;
	if (withData && m->data != NULL) {
		c->data = malloc(m->len ? m->len : 1);
		if (c->data != NULL)
			memcpy(c->data, m->data, m->len);
		c->len = m->len;
		c->src = m->src ? strdup(m->src) : NULL;
	}
	return c;
}

static void msg_free(Msg *m)
{
	free(m->group);
	free(m->author);
	free(m->content);
	free(m->data);
	free(m->src);
	free(m);
}

static void append(MsgList *l, Msg *m)
{
	if (m == NULL)
		return;
	*l->tail = m;
	l->tail = &m->next;
}

/* 收到的文件放进该句柄的接收目录，文件名不变；已是同一个文件时不写 */
static void save_file(Client *c, const Msg *m)
{
	struct stat s1, s2;
	if (c->recvPath == NULL || *c->recvPath == 0 || m->content == NULL)
		return;
	size_t n = strlen(c->recvPath) + strlen(m->content) + 2;
	char *dest = malloc(n);
	if (dest == NULL)
		return;
	snprintf(dest, n, "%s%s%s", c->recvPath,
			c->recvPath[strlen(c->recvPath) - 1] == '/' ? "" : "/", m->content);
	if (!(m->src != NULL && stat(m->src, &s1) == 0 && stat(dest, &s2) == 0
			&& s1.st_dev == s2.st_dev && s1.st_ino == s2.st_ino)) {
		mkdir(c->recvPath, 0777);
		FILE *f = fopen(dest, "wb");
		if (f != NULL) {
			fwrite(m->data, 1, m->len, f);
			fclose(f);
		} else {
			fprintf(stderr, "XmppClient-jni: cannot write %s\n", dest);
		}
	}
	free(dest);
}

/* 通知交给一个句柄：文件先落地，通知记入 out，解锁后再回调 */
static void deliver(MsgList *out, Client *c, const Msg *m)
{
	if (m->data != NULL)
		save_file(c, m);
	append(out, msg_copy(m, 0));
}

/* 通知交给账号的所有在线句柄；都不在线时，keep 的（聊天、文件）留到它下次登录 */
static void send_account(MsgList *out, Account *a, const Msg *m, int keep)
{
	int sent = 0;
	if (a == NULL)
		return;
	for (int i = 0; i < MAX_CLIENTS; i++) {
		if (g_clients[i].handle != 0 && g_clients[i].connected && g_clients[i].account == a) {
			deliver(out, &g_clients[i], m);
			sent = 1;
		}
	}
	if (!sent && keep)
		append(&a->offline, msg_copy(m, 1));
}

static void notify(MsgList *out, Account *a, jlong id, const char *group, const char *author, const char *content)
{
	Msg m = { id, (char *)group, (char *)author, (char *)content, NULL, 0, NULL, NULL };
	send_account(out, a, &m, 0);
}

/* 群里除 except 以外的每个成员 */
static void send_group(MsgList *out, Group *g, const Msg *m, int keep, const char *except)
{
	for (int i = 0; i < g->memberCount; i++)
		if (except == NULL || strcmp(g->members[i], except) != 0)
			send_account(out, find_account(g->members[i]), m, keep);
}

static void group_changed(MsgList *out, Group *g)
{
	Msg m = { N_UPDATEGROUP, NULL, NULL, "", NULL, 0, NULL, NULL };
	send_group(out, g, &m, 0, NULL);
}

/* 设备上下线告诉它的好友 */
static void presence(MsgList *out, Account *a, const char *state)
{
	if (!is_device(a->id))
		return;
	for (int i = 0; i < a->friendCount; i++)
		notify(out, find_account(a->friends[i].id), N_ONLINE_STATUE, NULL, a->id, state);
}

static void go_offline(MsgList *out, Client *c)
{
	if (!c->connected)
		return;
	c->connected = 0;
	if (!online(c->account))
		presence(out, c->account, "0");
}

/* a 与 b 互为好友；a 先收到 3 再收到 1，然后 b */
static int befriend(MsgList *out, Account *a, Account *b)
{
	if (friend_index(a, b->id) < 0 && a->friendCount >= MAX_FRIENDS)
		return 0;
	if (friend_index(b, a->id) < 0 && b->friendCount >= MAX_FRIENDS)
		return 0;
	if (friend_index(a, b->id) < 0) {
		a->friends[a->friendCount].id = dup(b->id);
		a->friends[a->friendCount++].alias = dup("");
	}
	if (friend_index(b, a->id) < 0) {
		b->friends[b->friendCount].id = dup(a->id);
		b->friends[b->friendCount++].alias = dup("");
	}
	remove_request(a, b->id);
	remove_request(b, a->id);
	notify(out, a, N_ADDFRIEND_OK, NULL, b->id, "");
	notify(out, a, N_UPDATEROSTER, NULL, NULL, "");
	notify(out, b, N_ADDFRIEND_OK, NULL, a->id, "");
	notify(out, b, N_UPDATEROSTER, NULL, NULL, "");
	return 1;
}

static void remove_group(Group *g)
{
	for (int i = 0; i < g_groupCount; i++) {
		if (g_groups[i] == g) {
			memmove(&g_groups[i], &g_groups[i + 1], (size_t)(g_groupCount - i - 1) * sizeof(Group *));
			g_groupCount--;
			break;
		}
	}
	for (int i = 0; i < g->memberCount; i++)
		free(g->members[i]);
	free(g->id);
	free(g->name);
	free(g->owner);
	free(g);
}

static void remove_member(Group *g, const char *id)
{
	int i = member_index(g, id);
	if (i < 0)
		return;
	free(g->members[i]);
	memmove(&g->members[i], &g->members[i + 1], (size_t)(g->memberCount - i - 1) * sizeof(char *));
	g->memberCount--;
}

/* me 所在的第 index 个群 */
static Group *my_group(Account *me, jlong index)
{
	for (int i = 0; i < g_groupCount; i++)
		if (member_index(g_groups[i], me->id) >= 0 && index-- == 0)
			return g_groups[i];
	return NULL;
}

/* 解锁后在调用线程上逐个回调 XmppClient.CbMsgNotify */
static void flush(JNIEnv *env, MsgList *out)
{
	char t[32];
	time_t now = time(NULL);
	struct tm tmv;
	localtime_r(&now, &tmv);
	strftime(t, sizeof(t), "%Y-%m-%d %H:%M:%S", &tmv);
	for (Msg *m = out->head, *next; m != NULL; m = next) {
		next = m->next;
		if (g_cls != NULL && !(*env)->ExceptionCheck(env)) {
			jstring g = jnew(env, m->group), a = jnew(env, m->author);
			jstring tm = jnew(env, t), c = jnew(env, m->content);
			(*env)->CallStaticVoidMethod(env, g_cls, g_cb, m->id, g, a, tm, c);
			if (g) (*env)->DeleteLocalRef(env, g);
			if (a) (*env)->DeleteLocalRef(env, a);
			if (tm) (*env)->DeleteLocalRef(env, tm);
			if (c) (*env)->DeleteLocalRef(env, c);
		}
		msg_free(m);
	}
	out->head = NULL;
	out->tail = &out->head;
}

static char *read_file(const char *path, size_t *len)
{
	struct stat st;
	if (path == NULL || stat(path, &st) != 0 || !S_ISREG(st.st_mode))
		return NULL;
	FILE *f = fopen(path, "rb");
	if (f == NULL)
		return NULL;
	char *data = malloc(st.st_size > 0 ? (size_t)st.st_size : 1);
	*len = data ? fread(data, 1, (size_t)st.st_size, f) : 0;
	fclose(f);
	return data;
}

/* ---------------------------------------------------------------- 登录 */

/* Java 参数名是 (account, password, server)，TelrerexActivity 实际传 (服务器地址, 手机号, 密码) */
JNIEXPORT jlong JNICALL Java_com_telrerex_activity_XmppClient_Create(JNIEnv *env, jobject thiz,
		jstring jserver, jstring jaccount, jstring jpassword)
{
	char *server = jutf8(env, jserver), *account = jutf8(env, jaccount), *password = jutf8(env, jpassword);
	jlong h = 0;
	pthread_mutex_lock(&g_lock);
	if (g_cls == NULL) {
		jclass cls = (*env)->GetObjectClass(env, thiz);
		g_cb = (*env)->GetStaticMethodID(env, cls, "CbMsgNotify",
				"(JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
		if (g_cb != NULL)
			g_cls = (*env)->NewGlobalRef(env, cls);
		(*env)->DeleteLocalRef(env, cls);
	}
	Account *a = get_account(account);
	for (int i = 0; a != NULL && i < MAX_CLIENTS; i++) {
		Client *c = &g_clients[i];
		if (c->handle == 0) {
			memset(c, 0, sizeof(*c));
			c->handle = h = g_nextHandle++;
			c->account = a;
			c->server = dup(server);
			c->password = dup(password);
			break;
		}
	}
	pthread_mutex_unlock(&g_lock);
	free(server);
	free(account);
	free(password);
	return h;
}

JNIEXPORT void JNICALL Java_com_telrerex_activity_XmppClient_Release(JNIEnv *env, jobject thiz, jlong h)
{
	OUT(out);
	pthread_mutex_lock(&g_lock);
	Client *c = client_of(h);
	if (c != NULL) {
		go_offline(&out, c);
		free(c->server);
		free(c->password);
		free(c->recvPath);
		memset(c, 0, sizeof(*c));
	}
	pthread_mutex_unlock(&g_lock);
	flush(env, &out);
}

JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_XmppClient_SetFileReceivePath(JNIEnv *env, jobject thiz,
		jlong h, jstring jpath)
{
	char *path = jutf8(env, jpath);
	pthread_mutex_lock(&g_lock);
	Client *c = client_of(h);
	if (c != NULL)
		put(&c->recvPath, path);
	pthread_mutex_unlock(&g_lock);
	free(path);
	return c != NULL;
}

/* 登录：同账号别的在线句柄收到 131 下线；本句柄收到 128、自己的 vCard（0）、名单（1），
 * 然后是未答复的好友请求（2）和离线时收到的聊天、文件（7/8） */
JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_XmppClient_Login(JNIEnv *env, jobject thiz, jlong h)
{
	OUT(out);
	pthread_mutex_lock(&g_lock);
	Client *c = client_of(h);
	if (c != NULL && !c->connected) {
		Account *a = c->account;
		int wasOnline = online(a);
		for (int i = 0; i < MAX_CLIENTS; i++) {
			Client *o = &g_clients[i];
			if (o != c && o->handle != 0 && o->connected && o->account == a) {
				Msg kick = { N_OTHERPLACE_LOGIN, NULL, NULL, "", NULL, 0, NULL, NULL };
				o->connected = 0;
				deliver(&out, o, &kick);
			}
		}
		c->connected = 1;
		if (!wasOnline)
			presence(&out, a, "1");
		char *card = vcard_text(a->id);
		Msg m1 = { N_SYS_ON_CONNECT, NULL, NULL, "", NULL, 0, NULL, NULL };
		Msg m2 = { N_GETVCARD, NULL, a->id, card, NULL, 0, NULL, NULL };
		Msg m3 = { N_UPDATEROSTER, NULL, NULL, "", NULL, 0, NULL, NULL };
		deliver(&out, c, &m1);
		deliver(&out, c, &m2);
		deliver(&out, c, &m3);
		free(card);
		for (int i = 0; i < a->requestCount; i++) {
			Msg r = { N_ADDFRIEND_REQUEST, NULL, a->requests[i], "", NULL, 0, NULL, NULL };
			deliver(&out, c, &r);
		}
		for (Msg *m = a->offline.head, *next; m != NULL; m = next) {
			next = m->next;
			deliver(&out, c, m);
			msg_free(m);
		}
		a->offline.head = NULL;
		a->offline.tail = &a->offline.head;
	}
	pthread_mutex_unlock(&g_lock);
	flush(env, &out);
	return c != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_XmppClient_Logout(JNIEnv *env, jobject thiz, jlong h)
{
	OUT(out);
	pthread_mutex_lock(&g_lock);
	Client *c = client_of(h);
	if (c != NULL)
		go_offline(&out, c);
	pthread_mutex_unlock(&g_lock);
	flush(env, &out);
	return c != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_XmppClient_IsConnected(JNIEnv *env, jobject thiz, jlong h)
{
	pthread_mutex_lock(&g_lock);
	jboolean r = connected_client(h) != NULL;
	pthread_mutex_unlock(&g_lock);
	return r;
}

JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_XmppClient_IsOnline(JNIEnv *env, jobject thiz,
		jlong h, jstring juser)
{
	char *user = jutf8(env, juser);
	pthread_mutex_lock(&g_lock);
	Account *a = find_account(user);
	jboolean r = client_of(h) != NULL && a != NULL && online(a);
	pthread_mutex_unlock(&g_lock);
	free(user);
	return r;
}

JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_XmppClient_IsDevice(JNIEnv *env, jobject thiz,
		jlong h, jstring jaccount)
{
	char *account = jutf8(env, jaccount);
	jboolean r = is_device(account);
	free(account);
	return r;
}

/* ---------------------------------------------------------------- 好友 */

/* 请求对方加好友：对方收到 2（不在线时下次登录收到），答复前一直挂着。设备当即同意 */
JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_XmppClient_AddFriend(JNIEnv *env, jobject thiz,
		jlong h, jstring juser, jstring jnick, jstring jmessage)
{
	OUT(out);
	char *user = jutf8(env, juser);
	jboolean ok = JNI_FALSE;
	pthread_mutex_lock(&g_lock);
	Client *c = connected_client(h);
	Account *t;
	if (c != NULL && user != NULL && *user && strcmp(user, c->account->id) != 0
			&& (t = get_account(user)) != NULL) {
		Account *me = c->account;
		if (friend_index(me, user) >= 0) {
			ok = JNI_TRUE;
		} else if (is_device(user)) {
			ok = befriend(&out, me, t);
		} else if (request_index(t, me->id) >= 0 || t->requestCount < MAX_REQUESTS) {
			if (request_index(t, me->id) < 0)
				t->requests[t->requestCount++] = dup(me->id);
			notify(&out, t, N_ADDFRIEND_REQUEST, NULL, me->id, "");
			ok = JNI_TRUE;
		}
	}
	pthread_mutex_unlock(&g_lock);
	free(user);
	flush(env, &out);
	return ok;
}

/* 同意 friendId 的请求：双方互为好友，各自收到 3 再收到 1（本句柄先） */
JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_XmppClient_AddFriendACK(JNIEnv *env, jobject thiz,
		jlong h, jstring jfriend, jlong requestId)
{
	OUT(out);
	char *fid = jutf8(env, jfriend);
	jboolean ok = JNI_FALSE;
	pthread_mutex_lock(&g_lock);
	Client *c = connected_client(h);
	Account *f = find_account(fid);
	if (c != NULL && f != NULL && request_index(c->account, fid) >= 0)
		ok = befriend(&out, c->account, f);
	pthread_mutex_unlock(&g_lock);
	free(fid);
	flush(env, &out);
	return ok;
}

/* 双方名单里都去掉，各自收到 10（author = 对方）和 1 */
JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_XmppClient_DeleteFriend(JNIEnv *env, jobject thiz,
		jlong h, jstring jaccount)
{
	OUT(out);
	char *id = jutf8(env, jaccount);
	jboolean ok = JNI_FALSE;
	pthread_mutex_lock(&g_lock);
	Client *c = connected_client(h);
	if (c != NULL && friend_index(c->account, id) >= 0) {
		Account *me = c->account, *f = find_account(id);
		remove_friend(me, id);
		notify(&out, me, N_DELETE_PERSON, NULL, id, "");
		notify(&out, me, N_UPDATEROSTER, NULL, NULL, "");
		if (f != NULL) {
			remove_friend(f, me->id);
			notify(&out, f, N_DELETE_PERSON, NULL, me->id, "");
			notify(&out, f, N_UPDATEROSTER, NULL, NULL, "");
		}
		ok = JNI_TRUE;
	}
	pthread_mutex_unlock(&g_lock);
	free(id);
	flush(env, &out);
	return ok;
}

/* 好友备注，名单随后更新（1） */
JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_XmppClient_SetFriendAthorName(JNIEnv *env, jobject thiz,
		jlong h, jstring jaccount, jstring jvalue)
{
	OUT(out);
	char *id = jutf8(env, jaccount), *value = jutf8(env, jvalue);
	jboolean ok = JNI_FALSE;
	pthread_mutex_lock(&g_lock);
	Client *c = connected_client(h);
	int i = c != NULL ? friend_index(c->account, id) : -1;
	if (i >= 0 && value != NULL) {
		put(&c->account->friends[i].alias, value);
		notify(&out, c->account, N_UPDATEROSTER, NULL, NULL, "");
		ok = JNI_TRUE;
	}
	pthread_mutex_unlock(&g_lock);
	free(id);
	free(value);
	flush(env, &out);
	return ok;
}

JNIEXPORT jlong JNICALL Java_com_telrerex_activity_XmppClient_GetFriendCount(JNIEnv *env, jobject thiz, jlong h)
{
	pthread_mutex_lock(&g_lock);
	Client *c = client_of(h);
	jlong n = c != NULL ? c->account->friendCount : 0;
	pthread_mutex_unlock(&g_lock);
	return n;
}

JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_XmppClient_GetFriendInfoByIndex(JNIEnv *env, jobject thiz,
		jlong h, jlong index, jbyteArray userId, jbyteArray userName, jbyteArray icon)
{
	pthread_mutex_lock(&g_lock);
	Client *c = client_of(h);
	jboolean ok = c != NULL && index >= 0 && index < c->account->friendCount;
	const char *id = ok ? c->account->friends[index].id : "";
	fill(env, userId, id);
	fill(env, userName, ok ? shown_name(c->account, id) : "");
	fill(env, icon, ok ? icon_of(id) : "");
	pthread_mutex_unlock(&g_lock);
	return ok;
}

/* 自己、好友和服务器上有的账号都能查到名字和头像 */
JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_XmppClient_GetFriendInfoByUserId(JNIEnv *env, jobject thiz,
		jlong h, jstring juser, jbyteArray nickName, jbyteArray icon)
{
	char *id = jutf8(env, juser);
	pthread_mutex_lock(&g_lock);
	Client *c = client_of(h);
	jboolean ok = c != NULL && find_account(id) != NULL;
	fill(env, nickName, ok ? shown_name(c->account, id) : "");
	fill(env, icon, ok ? icon_of(id) : "");
	pthread_mutex_unlock(&g_lock);
	free(id);
	return ok;
}

/* 看对方资料：回答是通知 0，author 是自己的账号（应用只接这样的 0），content 是对方的 vCard 文字 */
JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_XmppClient_SendFetchVcardRequest(JNIEnv *env, jobject thiz,
		jlong h, jstring jaccount)
{
	OUT(out);
	char *id = jutf8(env, jaccount);
	jboolean ok = JNI_FALSE;
	pthread_mutex_lock(&g_lock);
	Client *c = connected_client(h);
	if (c != NULL && id != NULL && *id) {
		char *card = vcard_text(id);
		Msg m = { N_GETVCARD, NULL, c->account->id, card, NULL, 0, NULL, NULL };
		deliver(&out, c, &m);
		free(card);
		ok = JNI_TRUE;
	}
	pthread_mutex_unlock(&g_lock);
	free(id);
	flush(env, &out);
	return ok;
}

/* 拼音首字母：index 其实是昵称的第一个 UTF-16 字符。字母转大写，数字不变，
 * GB2312 一级汉字按区位分界表取声母，其他为 '#' */
JNIEXPORT jchar JNICALL Java_com_telrerex_activity_XmppClient_GetPinyinFirstLetter(JNIEnv *env, jobject thiz,
		jlong h, jlong index)
{
	static const struct { unsigned short from; char letter; } table[] = {
		{ 0xB0A1, 'A' }, { 0xB0C5, 'B' }, { 0xB2C1, 'C' }, { 0xB4EE, 'D' }, { 0xB6EA, 'E' },
		{ 0xB7A2, 'F' }, { 0xB8C1, 'G' }, { 0xB9FE, 'H' }, { 0xBBF7, 'J' }, { 0xBFA6, 'K' },
		{ 0xC0AC, 'L' }, { 0xC2E8, 'M' }, { 0xC4C3, 'N' }, { 0xC5B6, 'O' }, { 0xC5BE, 'P' },
		{ 0xC6DA, 'Q' }, { 0xC8BB, 'R' }, { 0xC8F6, 'S' }, { 0xCBFA, 'T' }, { 0xCDDA, 'W' },
		{ 0xCEF4, 'X' }, { 0xD1B9, 'Y' }, { 0xD4D1, 'Z' }
	};
	jlong ch = index;
	if (ch >= 'a' && ch <= 'z')
		return (jchar)(ch - 'a' + 'A');
	if ((ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9'))
		return (jchar)ch;
	if (ch < 0x800 || ch > 0xFFFF || (ch >= 0xD800 && ch < 0xE000))
		return '#';
	char in[3] = { (char)(0xE0 | (ch >> 12)), (char)(0x80 | ((ch >> 6) & 0x3F)), (char)(0x80 | (ch & 0x3F)) };
	unsigned char gb[4] = { 0 };
	char *pin = in, *pout = (char *)gb;
	size_t inLeft = 3, outLeft = sizeof(gb);
	iconv_t cd = iconv_open("GB2312", "UTF-8");
	if (cd == (iconv_t)-1)
		return '#';
	size_t r = iconv(cd, &pin, &inLeft, &pout, &outLeft);
	iconv_close(cd);
	if (r == (size_t)-1 || sizeof(gb) - outLeft != 2)
		return '#';
	unsigned code = gb[0] << 8 | gb[1];
	if (code < table[0].from || code > 0xD7F9)	/* 一级汉字止于 0xD7F9 */
		return '#';
	int i = (int)(sizeof(table) / sizeof(table[0])) - 1;
	while (code < table[i].from)
		i--;
	return (jchar)table[i].letter;
}

/* ---------------------------------------------------------------- 群 */

JNIEXPORT jlong JNICALL Java_com_telrerex_activity_XmppClient_GetGroupCount(JNIEnv *env, jobject thiz, jlong h)
{
	jlong n = 0;
	pthread_mutex_lock(&g_lock);
	Client *c = client_of(h);
	for (int i = 0; c != NULL && i < g_groupCount; i++)
		if (member_index(g_groups[i], c->account->id) >= 0)
			n++;
	pthread_mutex_unlock(&g_lock);
	return n;
}

JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_XmppClient_GetGroupInfo(JNIEnv *env, jobject thiz,
		jlong h, jlong index, jbyteArray gid, jbyteArray name)
{
	pthread_mutex_lock(&g_lock);
	Client *c = client_of(h);
	Group *g = c != NULL ? my_group(c->account, index) : NULL;
	fill(env, gid, g ? g->id : "");
	fill(env, name, g ? g->name : "");
	pthread_mutex_unlock(&g_lock);
	return g != NULL;
}

JNIEXPORT jlong JNICALL Java_com_telrerex_activity_XmppClient_GetGroupMemberCount(JNIEnv *env, jobject thiz,
		jlong h, jstring jgid)
{
	char *gid = jutf8(env, jgid);
	pthread_mutex_lock(&g_lock);
	Client *c = client_of(h);
	Group *g = find_group(gid);
	jlong n = (c != NULL && member_index(g, c->account->id) >= 0) ? g->memberCount : 0;
	pthread_mutex_unlock(&g_lock);
	free(gid);
	return n;
}

JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_XmppClient_GetGroupMemberInfo(JNIEnv *env, jobject thiz,
		jlong h, jstring jgid, jlong index, jbyteArray userId, jbyteArray userName, jbyteArray icon)
{
	char *gid = jutf8(env, jgid);
	pthread_mutex_lock(&g_lock);
	Client *c = client_of(h);
	Group *g = find_group(gid);
	jboolean ok = c != NULL && member_index(g, c->account->id) >= 0 && index >= 0 && index < g->memberCount;
	const char *id = ok ? g->members[index] : "";
	fill(env, userId, id);
	fill(env, userName, ok ? shown_name(c->account, id) : "");
	fill(env, icon, ok ? icon_of(id) : "");
	pthread_mutex_unlock(&g_lock);
	free(gid);
	return ok;
}

/* 建群：自己是群主和第一个成员；群号写进 group_id，随后收到 6（group = 群号）和 5 */
JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_XmppClient_CreateGroup(JNIEnv *env, jobject thiz,
		jlong h, jstring jname, jbyteArray groupId)
{
	OUT(out);
	char *name = jutf8(env, jname);
	Group *g = NULL;
	pthread_mutex_lock(&g_lock);
	Client *c = connected_client(h);
	if (c != NULL && name != NULL && g_groupCount < MAX_GROUPS && (g = calloc(1, sizeof(Group))) != NULL) {
		char id[32];
		snprintf(id, sizeof(id), "g%d", g_nextGroup++);
		g->id = dup(id);
		g->name = dup(name);
		g->owner = dup(c->account->id);
		g->members[g->memberCount++] = dup(c->account->id);
		g_groups[g_groupCount++] = g;
		fill(env, groupId, g->id);
		notify(&out, c->account, N_CREATE_GROUP, g->id, c->account->id, "");
		group_changed(&out, g);
	}
	pthread_mutex_unlock(&g_lock);
	free(name);
	flush(env, &out);
	return g != NULL;
}

/* Java 参数名是 (tel, name)，实际传 (群号, 被邀请人)。成员加入后全群收到 5 */
JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_XmppClient_InviteFriend(JNIEnv *env, jobject thiz,
		jlong h, jstring jgid, jstring juser)
{
	OUT(out);
	char *gid = jutf8(env, jgid), *user = jutf8(env, juser);
	jboolean ok = JNI_FALSE;
	pthread_mutex_lock(&g_lock);
	Client *c = connected_client(h);
	Group *g = find_group(gid);
	if (c != NULL && member_index(g, c->account->id) >= 0 && get_account(user) != NULL) {
		if (member_index(g, user) >= 0) {
			ok = JNI_TRUE;
		} else if (g->memberCount < MAX_MEMBERS) {
			g->members[g->memberCount++] = dup(user);
			group_changed(&out, g);
			ok = JNI_TRUE;
		}
	}
	pthread_mutex_unlock(&g_lock);
	free(gid);
	free(user);
	flush(env, &out);
	return ok;
}

/* Java 参数名是 (account, gid)，实际传 (群号, 成员)。只有群主能踢人；
 * 被踢的收到 10（group = 群号）和 5，其余成员收到 5 */
JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_XmppClient_ban(JNIEnv *env, jobject thiz,
		jlong h, jstring jgid, jstring jmember)
{
	OUT(out);
	char *gid = jutf8(env, jgid), *member = jutf8(env, jmember);
	jboolean ok = JNI_FALSE;
	pthread_mutex_lock(&g_lock);
	Client *c = connected_client(h);
	Group *g = find_group(gid);
	if (c != NULL && g != NULL && strcmp(g->owner, c->account->id) == 0
			&& member_index(g, member) >= 0 && strcmp(member, c->account->id) != 0) {
		Account *gone = find_account(member);
		remove_member(g, member);
		notify(&out, gone, N_DELETE_PERSON, g->id, NULL, "");
		notify(&out, gone, N_UPDATEGROUP, NULL, NULL, "");
		group_changed(&out, g);
		ok = JNI_TRUE;
	}
	pthread_mutex_unlock(&g_lock);
	free(gid);
	free(member);
	flush(env, &out);
	return ok;
}

/* 退群：自己收到 10（group = 群号）和 5，其余成员收到 5。群主退出由下一个成员接任，没人了群就没了 */
JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_XmppClient_leave(JNIEnv *env, jobject thiz,
		jlong h, jstring jgid)
{
	OUT(out);
	char *gid = jutf8(env, jgid);
	jboolean ok = JNI_FALSE;
	pthread_mutex_lock(&g_lock);
	Client *c = connected_client(h);
	Group *g = find_group(gid);
	if (c != NULL && member_index(g, c->account->id) >= 0) {
		remove_member(g, c->account->id);
		notify(&out, c->account, N_DELETE_PERSON, gid, NULL, "");
		notify(&out, c->account, N_UPDATEGROUP, NULL, NULL, "");
		if (g->memberCount == 0) {
			remove_group(g);
		} else {
			if (strcmp(g->owner, c->account->id) == 0)
				put(&g->owner, g->members[0]);
			group_changed(&out, g);
		}
		ok = JNI_TRUE;
	}
	pthread_mutex_unlock(&g_lock);
	free(gid);
	flush(env, &out);
	return ok;
}

/* 只有群主能改群名，改后全群收到 5 */
JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_XmppClient_ChangeGroupNickname(JNIEnv *env, jobject thiz,
		jlong h, jstring jgid, jstring jname)
{
	OUT(out);
	char *gid = jutf8(env, jgid), *name = jutf8(env, jname);
	jboolean ok = JNI_FALSE;
	pthread_mutex_lock(&g_lock);
	Client *c = connected_client(h);
	Group *g = find_group(gid);
	if (c != NULL && g != NULL && strcmp(g->owner, c->account->id) == 0 && name != NULL && *name) {
		put(&g->name, name);
		group_changed(&out, g);
		ok = JNI_TRUE;
	}
	pthread_mutex_unlock(&g_lock);
	free(gid);
	free(name);
	flush(env, &out);
	return ok;
}

JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_XmppClient_IsGroupManage(JNIEnv *env, jobject thiz,
		jlong h, jstring jgid, jstring jaccount)
{
	char *gid = jutf8(env, jgid), *account = jutf8(env, jaccount);
	pthread_mutex_lock(&g_lock);
	Group *g = find_group(gid);
	jboolean r = client_of(h) != NULL && g != NULL && strcmp(g->owner, S(account)) == 0;
	pthread_mutex_unlock(&g_lock);
	free(gid);
	free(account);
	return r;
}

/* ---------------------------------------------------------------- 聊天和文件 */

/* 对象是 to 和 gid 中不空的那个：群号就发给群里其他成员（group = 群号），
 * 好友就私聊（group 为 null）。对方不在线时等它下次登录 */
static jboolean send_to(JNIEnv *env, jlong h, jstring jto, jstring jgid, Msg *m)
{
	OUT(out);
	char *to = jutf8(env, jto), *gid = jutf8(env, jgid);
	const char *target = (to != NULL && *to) ? to : gid;
	jboolean ok = JNI_FALSE;
	pthread_mutex_lock(&g_lock);
	Client *c = connected_client(h);
	Group *g = find_group(target);
	if (c != NULL && target != NULL && *target) {
		m->author = c->account->id;
		if (g != NULL) {
			if (member_index(g, c->account->id) >= 0) {
				m->group = g->id;
				send_group(&out, g, m, 1, c->account->id);
				ok = JNI_TRUE;
			}
		} else if (friend_index(c->account, target) >= 0) {
			send_account(&out, find_account(target), m, 1);
			ok = JNI_TRUE;
		}
	}
	pthread_mutex_unlock(&g_lock);
	free(to);
	free(gid);
	flush(env, &out);
	return ok;
}

JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_XmppClient_SendChart(JNIEnv *env, jobject thiz,
		jlong h, jstring jto, jstring jgid, jstring jmsg)
{
	char *text = jutf8(env, jmsg);
	Msg m = { N_MSG_CHART, NULL, NULL, text, NULL, 0, NULL, NULL };
	jboolean ok = text != NULL && send_to(env, h, jto, jgid, &m);
	free(text);
	return ok;
}

/* fileName 是本机文件的路径；对方收到 8，content 是文件名，文件已放在它的接收目录里 */
JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_XmppClient_SendFile(JNIEnv *env, jobject thiz,
		jlong h, jstring jto, jstring jgid, jstring jpath)
{
	char *path = jutf8(env, jpath);
	size_t len = 0;
	char *data = read_file(path, &len);
	jboolean ok = JNI_FALSE;
	if (data != NULL) {
		char *slash = strrchr(path, '/');
		Msg m = { N_RECEIVE_FILE, NULL, NULL, slash ? slash + 1 : path, data, len, path, NULL };
		ok = send_to(env, h, jto, jgid, &m);
	}
	free(data);
	free(path);
	return ok;
}

/* ---------------------------------------------------------------- 自己的资料 */

static jstring owner_get(JNIEnv *env, jlong h, int field)
{
	pthread_mutex_lock(&g_lock);
	Client *c = client_of(h);
	char *v = dup(c != NULL ? c->account->vcard[field] : "");
	pthread_mutex_unlock(&g_lock);
	jstring r = jnew(env, v);
	free(v);
	return r;
}

static jboolean owner_set(JNIEnv *env, jlong h, int field, jstring jvalue)
{
	char *value = jutf8(env, jvalue);
	pthread_mutex_lock(&g_lock);
	Client *c = connected_client(h);
	jboolean ok = c != NULL && value != NULL;
	if (ok)
		put(&c->account->vcard[field], value);
	pthread_mutex_unlock(&g_lock);
	free(value);
	return ok;
}

#define OWNER_GET(Name, field) \
JNIEXPORT jstring JNICALL Java_com_telrerex_activity_XmppClient_GetOwner##Name(JNIEnv *env, jobject thiz, jlong h) \
{ \
	return owner_get(env, h, field); \
}

#define OWNER_SET(Name, field) \
JNIEXPORT jboolean JNICALL Java_com_telrerex_activity_XmppClient_SetOwner##Name(JNIEnv *env, jobject thiz, \
		jlong h, jstring value) \
{ \
	return owner_set(env, h, field, value); \
}

OWNER_GET(NickName, V_NICK)
OWNER_GET(Sex, V_SEX)
OWNER_GET(Birthday, V_BIRTHDAY)
OWNER_GET(Area, V_AREA)
OWNER_GET(Feeling, V_FEELING)
OWNER_GET(Weight, V_WEIGHT)
OWNER_GET(Height, V_HEIGHT)
OWNER_GET(Email, V_EMAIL)
OWNER_GET(IconUrl, V_ICON)

OWNER_SET(NickName, V_NICK)
OWNER_SET(Sex, V_SEX)
OWNER_SET(Birthday, V_BIRTHDAY)
OWNER_SET(Area, V_AREA)
OWNER_SET(Feeling, V_FEELING)
OWNER_SET(Email, V_EMAIL)
OWNER_SET(IconUrl, V_ICON)
