package com.jaltano.nativecrashcatching.bncrash;

/**
 * JNI side of the native crash catcher (src/main/c/crash_catching.c).
 */
public class CrashCatching {

    static {
        System.loadLibrary("crashcatching");
    }

    /**
     * Installs the signal handler that appends each native crash to today's
     * native_crash/appId-yyyy-MM-dd.log.
     */
    public static native void init(String deviceId, String appId);

    /**
     * Crashes on purpose by writing through a null pointer.
     */
    public static native void die();
}
