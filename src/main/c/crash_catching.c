/*
 * Native side of CrashCatching, in plain JNI and POSIX: a crash appends one marked entry to
 * <external storage>/jaltano/crashlog/native_crash/<appId>-<yyyy-MM-dd>.log.
 */
#include <fcntl.h>
#include <jni.h>
#include <signal.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

static const int SIGNALS[] = {SIGSEGV, SIGABRT, SIGBUS, SIGFPE, SIGILL};
static const char *SIGNAL_NAMES[] = {"SIGSEGV", "SIGABRT", "SIGBUS", "SIGFPE", "SIGILL"};
#define SIGNAL_COUNT (sizeof(SIGNALS) / sizeof(SIGNALS[0]))

static struct sigaction old_actions[SIGNAL_COUNT];
static int installed;
static char device_id[128];
static char app_id[128];
static char crash_dir[1024];

static void restore_actions(void) {
    for (size_t i = 0; i < SIGNAL_COUNT; i++) {
        sigaction(SIGNALS[i], &old_actions[i], NULL);
    }
}

static void crash_handler(int sig, siginfo_t *info, void *context) {
    const char *name = "?";
    for (size_t i = 0; i < SIGNAL_COUNT; i++) {
        if (SIGNALS[i] == sig) {
            name = SIGNAL_NAMES[i];
        }
    }
    char day[16], now[32], path[1300], entry[512];
    time_t t = time(NULL);
    struct tm tm;
    localtime_r(&t, &tm);
    strftime(day, sizeof(day), "%Y-%m-%d", &tm);
    strftime(now, sizeof(now), "%Y-%m-%d %H:%M:%S", &tm);
    snprintf(path, sizeof(path), "%s%s-%s.log", crash_dir, app_id, day);
    int len = snprintf(entry, sizeof(entry),
            "@#$---\nTime:%s\nDeviceId:%s\nSignal:%d (%s), code:%d, addr:0x%lx\n---@#$\n",
            now, device_id, sig, name, info->si_code, (unsigned long) (uintptr_t) info->si_addr);
    int fd = open(path, O_WRONLY | O_CREAT | O_APPEND, 0644);
    if (fd >= 0) {
        write(fd, entry, len);
        close(fd);
    }
    // The process dies as it would have without this handler, and a follow-on abort is not logged.
    restore_actions();
    raise(sig);
}

static void copy_string(JNIEnv *env, jstring s, char *out, size_t size) {
    out[0] = '\0';
    if (s != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(out, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
}

/* Environment.getExternalStorageDirectory() + "/jaltano/crashlog/native_crash/", as in Java */
static void find_crash_dir(JNIEnv *env) {
    jclass environment = (*env)->FindClass(env, "android/os/Environment");
    jmethodID get_dir = (*env)->GetStaticMethodID(env, environment,
            "getExternalStorageDirectory", "()Ljava/io/File;");
    jobject dir = (*env)->CallStaticObjectMethod(env, environment, get_dir);
    jmethodID get_path = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, dir),
            "getPath", "()Ljava/lang/String;");
    char root[900];
    copy_string(env, (jstring) (*env)->CallObjectMethod(env, dir, get_path), root, sizeof(root));
    snprintf(crash_dir, sizeof(crash_dir), "%s/jaltano/crashlog/native_crash/", root);
    for (char *p = crash_dir + 1; *p; p++) {
        if (*p == '/') {
            *p = '\0';
            mkdir(crash_dir, 0755);
            *p = '/';
        }
    }
}

JNIEXPORT void JNICALL Java_com_jaltano_nativecrashcatching_bncrash_CrashCatching_init(
        JNIEnv *env, jclass clazz, jstring deviceId, jstring appId) {
    copy_string(env, deviceId, device_id, sizeof(device_id));
    copy_string(env, appId, app_id, sizeof(app_id));
    find_crash_dir(env);
    if (installed) {
        return;
    }
    installed = 1;
    stack_t stack;
    stack.ss_size = 64 * 1024;
    stack.ss_sp = malloc(stack.ss_size);
    stack.ss_flags = 0;
    sigaltstack(&stack, NULL);

    struct sigaction action;
    memset(&action, 0, sizeof(action));
    sigemptyset(&action.sa_mask);
    action.sa_sigaction = crash_handler;
    action.sa_flags = SA_SIGINFO | SA_ONSTACK;
    for (size_t i = 0; i < SIGNAL_COUNT; i++) {
        sigaction(SIGNALS[i], &action, &old_actions[i]);
    }
}

JNIEXPORT void JNICALL Java_com_jaltano_nativecrashcatching_bncrash_CrashCatching_die(
        JNIEnv *env, jclass clazz) {
    volatile int *volatile target = NULL;
    *target = 1;
}
