/* Stand-in for the native messaging core: state in memory, profiles saved to files, no network. */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <fnmatch.h>
#include <malloc.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define F(r, c, n, ...) r Java_jaltenix_##c##_##n(JNIEnv *e, jobject o, ##__VA_ARGS__)
#define J(r, n, ...) F(r, Jaltenix, n, ##__VA_ARGS__)
#define S(x) str(e, x)
#define R(x) (*e)->NewStringUTF(e, x)
#define FMT(s, f) char *s; va_list a; va_start(a, f); vasprintf(&s, f, a); va_end(a)
#define EACH for (int i = 0; i < n; i++)
#define ALL(pat) EACH for (char *x = name(i, pat); x; x = NULL)
#define M "m/%s/%ld/0/%ld/"
#define EV(t, c, x) ev(t, x, fmt(c "/%s/", x), NULL)

typedef struct { char *k, *v; } E;
static E *ent, none = {"", ""};
static int n, cap, on, qn, qh, ri;
static char **evq, *ring[32], *mb, dir[4096] = ".", tor[4096];
static size_t ms;
static long ids, convs;

/* Temporaries live until 32 more are kept. */
static char *keep(char *s) { free(ring[ri]); ring[ri] = s; ri = (ri + 1) % 32; return s; }
static char *mk(const char *f, ...) { FMT(s, f); return s; }
#define fmt(...) keep(mk(__VA_ARGS__))
static char *str(JNIEnv *e, jstring j) {
	const char *c = (*e)->GetStringUTFChars(e, j, NULL);
	char *s = keep(strdup(c));
	(*e)->ReleaseStringUTFChars(e, j, c);
	return s;
}

/* A format ending in '/' finds any entry under the key. */
static E *find(const char *f, ...) {
	FMT(k, f);
	size_t l = strlen(k);
	E *x = NULL;
	EACH if (!strncmp(ent[i].k, k, l) && (!ent[i].k[l] || f[strlen(f) - 1] == '/')) x = ent + i;
	free(k);
	return x;
}
#define get(...) (find(__VA_ARGS__) ?: &none)->v
static void put(const char *v, const char *f, ...) {
	FMT(k, f);
	E *x = find("%s", k);
	if (x) free(k), free(x->v);
	else if (n < cap || (ent = realloc(ent, (cap = cap * 2 + 16) * sizeof *ent))) (x = ent + n++)->k = k;
	x->v = strdup(v);
}
static int mine(const char *k, const char *p) { size_t l = strlen(p); return *k != 's' && !strncmp(k + 2, p, l) && strchr("/", k[l + 2]); }
static void drop(const char *p, const char *f, ...) {
	FMT(pre, f);
	int j = 0;
	EACH if (p ? mine(ent[i].k, p) : !strncmp(ent[i].k, pre, strlen(pre))) free(ent[i].k), free(ent[i].v); else ent[j++] = ent[i];
	n = j;
	free(pre);
}
static char *name(int i, const char *pat) { char *k = ent[i].k; return fnmatch(pat, k, FNM_PATHNAME) ? NULL : fmt("%.*s", (int)strcspn(k + 2, "/"), k + 2); }

static void q(FILE *f, const char *s) {
	fputc('"', f);
	for (; *s; s++)
		fprintf(f, *s == '"' || *s == '\\' ? "\\%c" : (unsigned char)*s < 32 ? "\\u%04x" : "%c", *s);
	fputc('"', f);
}
static void pair(FILE *f, const char *k, const char *v) { q(f, k); fputc(':', f); q(f, v); fputc(',', f); }
static void shut(FILE *f, int c) { fflush(f); fseek(f, -(mb[ms - 1] == ','), SEEK_CUR); fputc(c, f); }
static void fields(FILE *f, const char *fm, ...) {
	FMT(pre, fm);
	size_t l = strlen(pre);
	EACH if (!strncmp(ent[i].k, pre, l) && !strchr(ent[i].k + l, '/')) pair(f, ent[i].k + l, ent[i].v);
	shut(f, '}');
	free(pre);
}
static FILE *mem(int c) { FILE *f = open_memstream(&mb, &ms); fputc(c, f); return f; }
static char *done(FILE *f) { fclose(f); return keep(mb); }
static void push(char *s) {
	if (qh == qn) qh = qn = 0;
	evq = realloc(evq, (qn + 1) * sizeof *evq);
	evq[qn++] = s;
}
static void ev(const char *type, const char *who, const char *pre, ...) {
	FILE *f = mem('{');
	va_list a;
	va_start(a, pre);
	pair(f, "Event", type);
	pair(f, "For", who);
	for (char *k; (k = va_arg(a, char *));)
		pair(f, k, va_arg(a, char *));
	va_end(a);
	fields(f, "%s", pre);
	fclose(f);
	push(mb);
}

static void save(const char *p, const char *path) {
	FILE *f = fopen(path, "w");
	for (int pw = 2; f && pw--;)
		EACH if (mine(ent[i].k, p) && (*ent[i].k == 'k') == pw) fprintf(f, "%s%c%s%c", ent[i].k, 0, ent[i].v, 0);
	if (f) fclose(f);
}
static char *load(const char *path, const char *pw) {
	FILE *f = fopen(path, "r");
	char *k = NULL, *v = NULL, *p = "";
	size_t a = 0, b = 0;
	while (f && getdelim(&k, &a, 0, f) > 0 && getdelim(&v, &b, 0, f) > 0 && (*p || (*k == 'k' && !strcmp(v, pw) && *(p = fmt("%s", k + 2)))))
		if (put(v, "%s", k), !strcmp(strrchr(k, '/'), "/ID") && atol(v) > ids) ids = atol(v);
	if (f) fclose(f);
	free(k);
	free(v);
	if (*p) EV("ProfileLoaded", "p", p);
	return p;
}
static void fail(const char *p, const char *why) { ev("ProfileError", p, "", "Error", why, NULL); }
static int unlocks(const char *p, const char *pw) { E *x = find("k/%s", p); return (x && !strcmp(x->v, pw)) || (fail(p, "wrong password"), 0); }
static char *hash(const char *s) {
	unsigned long h = 5381;
	while (*s) h = h * 33 + (unsigned char)*s++;
	return fmt("%lx", h);
}
static void conv(const char *p, const char *k, const char *v, const char *k2, const char *v2) {
	while (find("c/%s/%ld/", p, ++convs));
	char *h = fmt("%ld", convs);
	put(v, "c/%s/%s/%s", p, h, k);
	if (k2) put(v2, "c/%s/%s/%s", p, h, k2);
	ev("NewConversation", p, fmt("c/%s/%s/", p, h), "Handle", h, NULL);
}
static char *list(const char *p, long h, long i, long count, const char *k, const char *v) {
	FILE *f = mem('[');
	for (; count > 0 && find(M "ID", p, h, i); i++)
		if (!k || !strcmp(get(M "%s", p, h, i, k), v)) {
			fputc('{', f);
			fields(f, M, p, h, i);
			fputc(',', f);
			count--;
		}
	shut(f, ']');
	return done(f);
}
static char *one(char *s) { s[strlen(s) - 1] = 0; return s + 1; }
static char *send(const char *p, long h, const char *body) {
	long i = 0;
	while (find(M "ID", p, h, i)) i++;
	char *m = fmt(M, p, h, i);
	put(fmt("%ld", ++ids), "%sID", m);
	put(fmt("%ld", i), "%sLocalIndex", m);
	put(hash(body), "%sContentHash", m);
	put(get("c/%s/%ld/image", p, h), "%sContactImage", m);
	put(body, "%sBody", m);
	return one(list(p, h, i, 1, NULL, NULL));
}
static void status(const char *p, const char *key) {
	char *path = get("d/%s/%s", p, key);
	ev("FileDownloadStatus", p, "", "FileKey", key, "Path", path, "Complete", access(path, F_OK) ? "false" : "true", NULL);
}
static void run(const char *s, const char *v) { put(v, "s/%s/running", s); EV("ServerStateChange", "s", s); }

J(void, _1init) {}
J(jlong, startJaltenix, jstring d, jstring t) {
	if (on) return 1;
	on = 1;
	strncpy(dir, S(d), 4095);
	strncpy(tor, S(t), 4095);
	ev("JaltenixStarted", "", "", NULL);
	return 0;
}
J(jlong, started) { return on; }
J(void, shutdownJaltenix) {
	ALL("k/*") save(x, fmt("%s/%s.profile", dir, x));
	drop(NULL, "");
	while (qh < qn) free(evq[qh++]);
	on = 0;
}
J(void, reconnectJaltenixForeground) { ALL("k/*") EV("ProfileLoaded", "p", x); }
J(void, resetTor) { ev("TorReset", "", "", "TorPath", tor, NULL); }
J(void, sendAppEvent, jstring j) { push(strdup(S(j))); }
J(void, sendProfileEvent, jstring p, jstring j) {
	FILE *f = mem('{');
	pair(f, "Profile", S(p));
	fprintf(f, "\"Event\":%s}", S(j));
	fclose(f);
	push(mb);
}
J(jstring, getAppBusEvent) { return R(qh < qn ? keep(evq[qh++]) : ""); }
J(jstring, getDebugInfo) {
	struct mallinfo2 m = mallinfo2();
	return R(fmt("{\"HeapAllocated\":%zu,\"HeapInUse\":%zu,\"HeapReleased\":%zu,\"SystemMemory\":%zu}", m.uordblks, m.uordblks + m.hblkhd, m.fordblks, m.arena + m.hblkhd));
}

J(void, createProfile, jstring j, jstring pw) {
	char *p = S(j);
	if (find("k/%s", p)) fail(p, "profile exists");
	else put(S(pw), "k/%s", p), EV("NewProfile", "p", p);
}
J(jstring, getProfileAttribute, jstring p, jstring k) { return R(get("p/%s/%s", S(p), S(k))); }
J(void, setProfileAttribute, jstring p, jstring k, jstring v) { put(S(v), "p/%s/%s", S(p), S(k)); }
J(void, changePassword, jstring j, jstring cur, jstring pw, jstring again) {
	char *p = S(j), *w = S(pw);
	if (!unlocks(p, S(cur))) return;
	if (strcmp(w, S(again))) fail(p, "new passwords differ");
	else put(w, "k/%s", p), ev("PasswordChanged", p, "", NULL);
}
J(void, deleteProfile, jstring j, jstring pw) {
	char *p = S(j);
	if (unlocks(p, S(pw))) drop(p, ""), unlink(fmt("%s/%s.profile", dir, p)), ev("ProfileDeleted", p, "", NULL);
}
J(void, exportProfile, jstring p, jstring t) { save(S(p), S(t)); }
J(jstring, importProfile, jstring t, jstring pw) {
	char *p = load(S(t), S(pw));
	if (!*p) fail(S(t), "wrong password");
	return R(p);
}
J(void, loadProfiles, jstring j) {
	char *pw = strdup(S(j));
	DIR *d = opendir(dir);
	for (struct dirent *x; d && (x = readdir(d));)
		if (!fnmatch("*.profile", x->d_name, 0)) load(fmt("%s/%s", dir, x->d_name), pw);
	if (d) closedir(d);
	free(pw);
}

J(void, importBundle, jstring p, jstring b) { conv(S(p), "address", S(b), NULL, NULL); }
J(void, createGroup, jstring p, jstring s, jstring g) { conv(S(p), "server", S(s), "name", S(g)); }
J(jstring, getConversationAttribute, jstring p, jlong h, jstring k) { return R(get("c/%s/%ld/%s", S(p), h, S(k))); }
J(void, setConversationAttribute, jstring p, jlong h, jstring k, jstring v) { put(S(v), "c/%s/%ld/%s", S(p), h, S(k)); }
#define FLAG(f, k, v) J(void, f, jstring p, jlong h) { put(v, "c/%s/%ld/" k, S(p), h); }
FLAG(acceptConversation, "accepted", "true")
FLAG(archiveConversation, "archived", "true")
FLAG(blockContact, "blocked", "true")
FLAG(unblockContact, "blocked", "false")
J(void, deleteContact, jstring j, jlong h) {
	char *p = S(j);
	drop(NULL, "c/%s/%ld/", p, h);
	drop(NULL, "m/%s/%ld/", p, h);
	ev("ConversationDeleted", p, "", "Handle", fmt("%ld", h), NULL);
}
J(jstring, sendMessage, jstring p, jlong h, jstring b) { return R(send(S(p), h, S(b))); }
J(jstring, sendInvitation, jstring j, jlong h, jlong t) {
	char *p = S(j);
	FILE *f = mem('{');
	fields(f, "c/%s/%ld/", p, t);
	return R(send(p, h, done(f)));
}
J(jstring, getMessage, jstring p, jlong h, jlong i) { return R(one(list(S(p), h, i, 1, NULL, NULL))); }
J(jstring, getMessages, jstring p, jlong h, jlong i, jlong count) { return R(list(S(p), h, i, count, NULL, NULL)); }
J(jstring, getMessagesByContentHash, jstring p, jlong h, jstring x) { return R(list(S(p), h, 0, 1L << 62, "ContentHash", S(x))); }
J(jstring, getMessageByID, jstring p, jlong h, jlong id) { return R(one(list(S(p), h, 0, 1, "ID", fmt("%ld", id)))); }
J(void, setMessageAttribute, jstring p, jlong h, jlong c, jlong i, jstring k, jstring v) { put(S(v), "m/%s/%ld/%ld/%ld/%s", S(p), h, c, i, S(k)); }
J(jstring, shareFile, jstring p, jlong h, jstring m) { return R(send(S(p), h, hash(S(m)))); }
J(void, downloadFile, jstring j, jlong h, jstring k, jstring d, jstring nm) {
	char *p = S(j), *key = S(k);
	put(fmt("%s/%s", S(d), S(nm)), "d/%s/%s", p, key);
	status(p, key);
}
J(void, checkDownloadStatus, jstring p, jstring k) { status(S(p), S(k)); }
J(void, verifyOrResumeDownload, jstring p, jlong h, jstring m) { status(S(p), hash(S(m))); }

J(void, createServer, jstring j, jstring d, jboolean allow) {
	char *s = S(j);
	put(S(d), "s/%s/description", s);
	put(allow ? "true" : "false", "s/%s/allowUnknownConnections", s);
	put("false", "s/%s/running", s);
	EV("NewServer", "s", s);
}
J(void, setServerAttribute, jstring s, jstring k, jstring v) { put(S(v), "s/%s/%s", S(s), S(k)); }
#define RUN(n, v) J(void, n##Server, jstring s) { run(S(s), v); } J(void, n##Servers) { ALL("s/*/running") run(x, v); }
RUN(launch, "true")
RUN(stop, "false")
J(void, loadServers, jstring pw) { ALL("s/*/running") EV("ServerLoaded", "s", x); }
J(void, deleteServer, jstring p, jstring j) { char *s = S(j); drop(NULL, "s/%s/", s); ev("ServerDeleted", s, "", NULL); }
J(void, destroyServers) { drop(NULL, "s/"); }

typedef struct { int refs; jlong l[2]; jdouble d[4]; char *s[2]; } O;
static O *objs[1 << 20];
static int cur;
static jint make(void) {
	O *x = calloc(1, sizeof(O));
	int r;
	for (x->refs = 1; !__sync_bool_compare_and_swap(&objs[r = cur = cur % 0xfffff + 1], NULL, x););
	return r;
}
void Java_go_Seq_add(JNIEnv *e, jclass c, jint r, jint by) {
	O *x = objs[r];
	if (!__sync_add_and_fetch(&x->refs, by)) free(x->s[0]), free(x->s[1]), free(x), objs[r] = NULL;
}
static O *at(JNIEnv *e, jobject o) { return objs[(*e)->GetIntField(e, o, (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), "refnum", "I"))]; }
#define NUM(c, f, t, a) F(t, c, get##f) { return at(e, o)->a; } F(void, c, set##f, t v) { at(e, o)->a = v; }
#define STR(c, f, i) F(jstring, c, get##f) { char *s = at(e, o)->s[i]; return s ? R(s) : NULL; } \
	F(void, c, set##f, jstring v) { O *x = at(e, o); free(x->s[i]); x->s[i] = v ? strdup(S(v)) : NULL; }
F(jint, DebugInfo, _1_1New) { return make(); }
#define DBL(f, i) NUM(DebugInfo, f, jdouble, d[i])
DBL(HeapAllocated, 0) DBL(HeapInUse, 1) DBL(HeapReleased, 2) DBL(SystemMemory, 3)
F(jint, EnhancedMessage, _1_1New) { return make(); }
NUM(EnhancedMessage, ID, jlong, l[0])
NUM(EnhancedMessage, LocalIndex, jlong, l[1])
STR(EnhancedMessage, ContentHash, 0)
STR(EnhancedMessage, ContactImage, 1)
