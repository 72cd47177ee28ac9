/*
 * Installs a process-wide uncaught-exception handler that shows a toast, logs the Build fields,
 * appends a truncated stack trace to a per-day log file on external storage, and then kills the
 * process. init must run first so the context, app id and previous default handler are set. Each
 * crash record is wrapped in start and end markers. The public file methods rebuild the same file
 * name from an id and today's date to read, split, rewrite or delete that day's file.
 */
package com.jaltano.nativecrashcatching.bncrash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.jaltano.nativecrashcatching.utils.LogUtil;
import com.jaltano.nativecrashcatching.utils.SDCardUtil;

import java.io.File;
import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JavaCrashCatching implements UncaughtExceptionHandler {

    public static final String TAG = "[JavaCrashCatching]:";

    /**
     * Single shared instance, so every getInstance caller shares one context, app id and set of
     * formatters.
     */
    private static JavaCrashCatching INSTANCE = new JavaCrashCatching();
    // 程序的 Context 对象
    private Context mContext;

    // 系统默认的 UncaughtException 处理类
    private UncaughtExceptionHandler mDefaultHandler;

    private String mAppId = "";

    // 存放Crash文件目录
    private String crashFilePath = Environment.getExternalStorageDirectory() + "/jaltano/crashlog/java_crash/";

    // 存储手机信息和崩溃信息的容器
    private Map<String, String> infos = new HashMap<String, String>();

    // 日期信息
    private DateFormat timeformatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

    public static JavaCrashCatching getInstance() {
        return INSTANCE;
    }

    /**
     * Saves the previously installed default handler so uncaughtException can hand off to it. Any
     * exception during installation is printed and swallowed.
     */
    public void init(Context context, String appId) {
        try {
            this.mContext = context;
            this.mAppId = appId;

            // 获取系统默认的 UncaughtException 处理类
            this.mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            // 设置该 CrashHandler 为系统默认的 Exception 处理器
            Thread.setDefaultUncaughtExceptionHandler(this);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        // handleException always runs first and returns false only for a null throwable. The saved
        // default handler is reached only when ex is null and a handler was saved. Every other
        // case, including a null throwable with no saved handler, kills the process.
        if (!handleException(ex) && mDefaultHandler != null) {
            // 让 Android 系统的 DefaultUncaughtExceptionHandler 处理程序
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                // The one-second pause gives the toast thread time to show before the process is
                // killed.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.e(TAG, "error : ", e);
                e.printStackTrace();
            }

            // 程序完全中止
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    /**
     * 自定义错误处理，提示用户，收集设备信息并保存错误日志
     *
     * @return true:如果处理了该异常信息, 反之为 false
     */
    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }

        // Toast needs a looper on the calling thread, so a new thread prepares its own.
        // Looper.loop keeps that thread alive until the process dies.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                Toast.makeText(mContext, "很抱歉,程序出现异常,即将退出.", Toast.LENGTH_SHORT).show();
                Looper.loop();
            }
        }.start();

        // 收集设备参数信息
        collectDeviceInfo(mContext);

        // 保存日志文件
        saveCrashInfo2File(ex);

        // Returns true for any non-null throwable, even when the info collection or the file write
        // failed inside those methods.
        return true;
    }

    /**
     * 保存错误信息到文件中
     *
     * @return 返回文件名称, 出错时为 null
     */
    private String saveCrashInfo2File(Throwable ex) {
        StringBuffer sb = new StringBuffer();
        sb.append("@#$---\n");
        sb.append("Time:").append(timeformatter.format(new Date())).append("\n");
        String stringTrace = Log.getStackTraceString(ex);


        sb.append(stringTrace);

        // Caps the record size. For a 3000-char buffer, delete(2800, 2999) removes indices 2800 to
        // 2998, leaving the first 2800 chars plus the final one, 2801 in total.
        int len = sb.length();
        if (sb.length() > 2800) {
            sb.delete(2800, len - 1);
        }

        // The end marker is added after truncation so each saved record stays closed and can be
        // matched in getJavaCrashArray.
        sb.append("---@#$\n");

        String time;
        try {
            time = formatter.format(new Date());

            // One file per app id per day; the append flag below makes several crashes on the same
            // day accumulate in that file.
            String fileName = mAppId + "-" + time + ".log";
            // When external storage is not mounted, nothing is written, but the file name is still
            // returned.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File dir = new File(crashFilePath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                SDCardUtil.getInstance().writerCrashContent(new File(crashFilePath + fileName), sb.toString(), true);

            }

            return fileName;

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "an error occured while writing file...", e);
        }
        return null;
    }

    /**
     * 收集设备参数信息
     */
    private void collectDeviceInfo(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (NameNotFoundException e) {
            Log.e(TAG, "an error occured when collect package info", e);
        }

        // Reflectively copies every static field declared on Build into infos, keyed by field
        // name. A field whose value is null throws on toString and is logged and skipped.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                LogUtil.d(TAG + field.toString());
                infos.put(field.getName(), field.get(null).toString());
            } catch (Exception e) {
                Log.e(TAG, "an error occured when collect crash info", e);
            }
        }
        LogUtil.d(TAG + infos.toString());
    }

    /**
     * 删除java crash文件
     */
    public void delJavaCrashFile(String GameId) {
        // Targets only today's file. The id must equal the app id given to init, or the name will
        // not match the file saveCrashInfo2File wrote.
        String javaCrashFileName = GameId + "-" + formatter.format(new Date()) + ".log";
        File javaCrashFile = new File(crashFilePath + javaCrashFileName);
        SDCardUtil.getInstance().delSDCard(javaCrashFile);
    }

    public String getJavaCrashFileContent(String GameId) {
        String javaCrashFileName = GameId + "-" + formatter.format(new Date()) + ".log";
        File javaCrashFile = new File(crashFilePath + javaCrashFileName);
        String javaCrashFileContent = "";
        try {
            javaCrashFileContent = SDCardUtil.getInstance().getCrashContent(javaCrashFile);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return javaCrashFileContent;
    }

    /**
     * 把crash写回
     *
     * @param flag    true:追加内容; false:覆盖内容
     */
    public void writerJavaCrashContent(String GameId, String content, boolean flag) {
        String javaCrashFileName = GameId + "-" + formatter.format(new Date()) + ".log";
        File javaCrashFile = new File(crashFilePath + javaCrashFileName);
        // Returns without writing when today's file is absent, so it can only change a file a
        // crash already created.
        if (!javaCrashFile.exists()) {
            LogUtil.d(TAG + "writerJavaCrashToSDCard ," + javaCrashFile + " is not exists");
            return;
        }
        try {
            SDCardUtil.getInstance().writerCrashContent(javaCrashFile, content, flag);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * 获取SDcrash数组
     */
    public ArrayList<String> getJavaCrashArray(String gameId) {
        ArrayList<String> array = new ArrayList<String>();
        String javaCrashFileName = gameId + "-" + formatter.format(new Date()) + ".log";
        File javaCrashFile = new File(crashFilePath + javaCrashFileName);
        // Returns an empty list, never null, when the file is missing, empty or unreadable.
        if (!javaCrashFile.exists()) {
            LogUtil.d(TAG + "javaCrashFile " + javaCrashFile + " not exits");
            return array;
        }

        try {
            String fileContent = SDCardUtil.getInstance().getCrashContent(javaCrashFile);
            if (TextUtils.isEmpty(fileContent)) {
                LogUtil.d(TAG + "getSDCardJavaCrashArray fileContent is Empty");
                return array;
            }

            // Lazily matches from each start marker to the nearest end marker, so a file with
            // three records yields three strings, markers included. Text outside a marker pair is
            // ignored.
            Pattern pattern = Pattern.compile("@#\\$---\n[\\s\\S]*?---@#\\$\n");
            Matcher matcher = pattern.matcher(fileContent);
            while (matcher.find()) {
                array.add(matcher.group());
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return array;
    }

    /**
     * java crash上传报告接口（空实现）
     */
    public void sendcrachReport() {
    }

}
