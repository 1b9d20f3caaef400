/*
 * Stand-in for the kernel library that NativeInputStream loads. The real kernel is a whole
 * interpreter that can't be had; this plain C library on JNI only lets the app's code run:
 * what the kernel prints goes through a pipe that readline() drains, run() stores the lines
 * "name = value" as variables and prints every line back, and inspect() lists the variables.
 * The build compiles it with gcc into libfr_brinevo_trip_NativeInputStream.so.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int rfd = -1, wfd = -1;   /* the pipe of the printed output */
static jweak owner;              /* the NativeInputStream that opened it last */
static int renderer;             /* 4: HTML lines, else plain text */
static char **names, **values;   /* the kernel's variables */
static int nvars;

static void throw_io(JNIEnv *env, const char *msg)
{
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), msg);
}

/* The read end for this instance, or -1 once it is closed or a later instance replaced it. */
static int reader(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	int fd = (owner && (*env)->IsSameObject(env, self, owner)) ? rfd : -1;
	pthread_mutex_unlock(&lock);
	return fd;
}

static void close_stream(void)
{
	/* The write end first, so that a reader blocked on the pipe sees its end. */
	if (wfd >= 0) close(wfd);
	if (rfd >= 0) close(rfd);
	rfd = wfd = -1;
}

JNIEXPORT void JNICALL Java_fr_brinevo_trip_NativeInputStream_init(JNIEnv *env, jobject self, jint fileNum)
{
	int fds[2];
	(void) fileNum;
	if (pipe(fds) != 0) {
		throw_io(env, "cannot open the kernel output");
		return;
	}
	pthread_mutex_lock(&lock);
	close_stream();
	rfd = fds[0];
	wfd = fds[1];
	if (owner) (*env)->DeleteWeakGlobalRef(env, owner);
	owner = (*env)->NewWeakGlobalRef(env, self);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_fr_brinevo_trip_NativeInputStream_close(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	if (owner && (*env)->IsSameObject(env, self, owner)) close_stream();
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_fr_brinevo_trip_NativeInputStream_read(JNIEnv *env, jobject self)
{
	unsigned char c;
	int fd = reader(env, self);
	return (fd >= 0 && read(fd, &c, 1) == 1) ? c : -1;
}

JNIEXPORT jstring JNICALL Java_fr_brinevo_trip_NativeInputStream_readline(JNIEnv *env, jobject self)
{
	int fd = reader(env, self);
	size_t len = 0, size = 128;
	char *line = malloc(size), c;
	while (fd >= 0 && read(fd, &c, 1) == 1) {
		if (len + 2 > size) line = realloc(line, size *= 2);
		line[len++] = c;
		if (c == '\n') break;
	}
	line[len] = 0;
	jstring s = len ? (*env)->NewStringUTF(env, line) : NULL;
	free(line);
	if (!len) throw_io(env, "the kernel output is closed");
	return s;
}

JNIEXPORT void JNICALL Java_fr_brinevo_trip_NativeInputStream_setrendertype(JNIEnv *env, jobject self, jint type)
{
	renderer = type;
}

JNIEXPORT void JNICALL Java_fr_brinevo_trip_NativeInputStream_initrip(JNIEnv *env, jobject self,
	jstring path, jstring tmpdir, jint type)
{
	/* path is the kernel's folder followed by "/trip". */
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	const char *slash = strrchr(p, '/');
	size_t dirlen = slash ? (size_t) (slash - p) : 0;
	char *ini = malloc(dirlen + sizeof "/etc/trip.ini");
	memcpy(ini, p, dirlen);
	strcpy(ini + dirlen, "/etc/trip.ini");
	(*env)->ReleaseStringUTFChars(env, path, p);
	int found = access(ini, R_OK) == 0;
	free(ini);
	if (!found) {
		throw_io(env, "etc/trip.ini is missing from the kernel's folder");
		return;
	}
	pthread_mutex_lock(&lock);
	for (int i = 0; i < nvars; i++) {
		free(names[i]);
		free(values[i]);
	}
	nvars = 0;
	renderer = type;
	pthread_mutex_unlock(&lock);
}

static void print(const char *s, size_t n)
{
	size_t cap = n * 6 + 6, len = 0;
	char *out = malloc(cap);
	for (size_t i = 0; i < n; i++) {
		const char *e = NULL;
		if (renderer == 4) {
			switch (s[i]) {
			case '&': e = "&amp;"; break;
			case '<': e = "&lt;"; break;
			case '>': e = "&gt;"; break;
			case '"': e = "&quot;"; break;
			}
		}
		if (e) {
			strcpy(out + len, e);
			len += strlen(e);
		} else {
			out[len++] = s[i];
		}
	}
	if (renderer == 4) {
		memcpy(out + len, "<br>", 4);
		len += 4;
	}
	out[len++] = '\n';
	pthread_mutex_lock(&lock);
	int fd = wfd;
	pthread_mutex_unlock(&lock);
	for (size_t done = 0; fd >= 0 && done < len; ) {
		ssize_t w = write(fd, out + done, len - done);
		if (w <= 0) break;
		done += w;
	}
	free(out);
}

static void store(const char *name, size_t nlen, const char *value, size_t vlen)
{
	pthread_mutex_lock(&lock);
	int i = 0;
	while (i < nvars && !(strlen(names[i]) == nlen && !strncmp(names[i], name, nlen))) i++;
	if (i == nvars) {
		names = realloc(names, (nvars + 1) * sizeof *names);
		values = realloc(values, (nvars + 1) * sizeof *values);
		names[nvars++] = strndup(name, nlen);
	} else {
		free(values[i]);
	}
	values[i] = strndup(value, vlen);
	pthread_mutex_unlock(&lock);
}

/* Stores "name = value" (a trailing ';' dropped) and prints it; returns 0 for any other line. */
static int assign(const char *b, const char *e)
{
	const char *n = b, *eq;
	if (!isalpha((unsigned char) *n) && *n != '_') return 0;
	while (n < e && (isalnum((unsigned char) *n) || *n == '_')) n++;
	size_t nlen = n - b;
	while (n < e && isblank((unsigned char) *n)) n++;
	if (n == e || *n != '=' || (n + 1 < e && n[1] == '=')) return 0;
	eq = n + 1;
	if (e > eq && e[-1] == ';') e--;
	while (eq < e && isblank((unsigned char) *eq)) eq++;
	while (e > eq && isblank((unsigned char) e[-1])) e--;
	if (e == eq) return 0;
	store(b, nlen, eq, e - eq);
	size_t len = nlen + 3 + (e - eq);
	char *shown = malloc(len + 1);
	memcpy(shown, b, nlen);
	memcpy(shown + nlen, " = ", 3);
	memcpy(shown + nlen + 3, eq, e - eq);
	print(shown, len);
	free(shown);
	return 1;
}

JNIEXPORT jstring JNICALL Java_fr_brinevo_trip_NativeInputStream_run(JNIEnv *env, jobject self,
	jstring txt, jstring lang)
{
	const char *script = (*env)->GetStringUTFChars(env, txt, NULL);
	for (const char *line = script; *line; ) {
		const char *end = strchr(line, '\n');
		if (!end) end = line + strlen(line);
		const char *b = line, *e = end;
		if (e > b && e[-1] == '\r') e--;
		while (b < e && isspace((unsigned char) *b)) b++;
		while (e > b && isspace((unsigned char) e[-1])) e--;
		if (b < e && !assign(b, e)) print(b, e - b);
		line = *end ? end + 1 : end;
	}
	(*env)->ReleaseStringUTFChars(env, txt, script);
	return (*env)->NewStringUTF(env, "");
}

static const char *kind(const char *value)
{
	char *end;
	size_t n = strlen(value);
	if (n >= 2 && value[0] == '"' && value[n - 1] == '"') return "string";
	strtod(value, &end);
	return (end != value && *end == 0) ? "number" : "expression";
}

JNIEXPORT jobjectArray JNICALL Java_fr_brinevo_trip_NativeInputStream_inspect(JNIEnv *env, jobject self)
{
	jclass stringClass = (*env)->FindClass(env, "java/lang/String");
	jclass rowClass = (*env)->FindClass(env, "[Ljava/lang/String;");
	pthread_mutex_lock(&lock);
	jobjectArray rows = (*env)->NewObjectArray(env, nvars, rowClass, NULL);
	for (int i = 0; i < nvars; i++) {
		const char *cells[3] = { names[i], kind(values[i]), values[i] };
		jobjectArray row = (*env)->NewObjectArray(env, 3, stringClass, NULL);
		for (int j = 0; j < 3; j++) {
			jstring cell = (*env)->NewStringUTF(env, cells[j]);
			(*env)->SetObjectArrayElement(env, row, j, cell);
			(*env)->DeleteLocalRef(env, cell);
		}
		(*env)->SetObjectArrayElement(env, rows, i, row);
		(*env)->DeleteLocalRef(env, row);
	}
	pthread_mutex_unlock(&lock);
	return rows;
}
