/*
 * Forwards init and die to the static methods of CrashCatching and gives access to a per-day
 * native crash log on external storage. Every file method rebuilds the name from the given id, a
 * dash and today's date inside the native_crash directory. Only the current day's file is ever
 * deleted, read, rewritten or split; files from earlier days are not reached through this class.
 */
package com.jaltano.nativecrashcatching.bncrash;

import android.os.Environment;
import android.text.TextUtils;

import com.jaltano.nativecrashcatching.utils.LogUtil;
import com.jaltano.nativecrashcatching.utils.SDCardUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NativeCrashCatching {

    private static final String TAG = "[NativeCrashCatching]:";

    private static NativeCrashCatching instance = new NativeCrashCatching();

    private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

    private String crashPath = Environment.getExternalStorageDirectory() + "/jaltano/crashlog/native_crash/";

    public static NativeCrashCatching getInstance() {
        return instance;
    }

    /**
     * Arguments are passed through unchanged, with the device id first and the app id second.
     */
    public void init(String device_id, String app_id) {
        CrashCatching.init(device_id, app_id);
    }

    public void die() {
        CrashCatching.die();
    }

    /**
     * 删除native crash文件
     */
    public void delNativeCrashFile(String GameId) {
        // Deletion is delegated to SDCardUtil for the file named after today's date only.
        String nativeCrashFileName = GameId + "-" + formatter.format(new Date()) + ".log";
        File nativeCrashFile = new File(crashPath + nativeCrashFileName);
        SDCardUtil.getInstance().delSDCard(nativeCrashFile);
    }

    /**
     * 获取SD卡native crash文件内容
     */
    public String getNativeCrashFileContent(String GameId) {
        String nativeCrashFileName = GameId + "-" + formatter.format(new Date()) + ".log";
        File nativeCrashFile = new File(crashPath + nativeCrashFileName);
        // Returned as is if reading throws; the exception is printed and not rethrown.
        String nativeCrashFileContent = "";
        try {
            nativeCrashFileContent = SDCardUtil.getInstance().getCrashContent(nativeCrashFile);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return nativeCrashFileContent;
    }

    /**
     * 把crash写回
     */
    public void writerNativeCrashContent(String GameId, String content, boolean flag) {
        String nativeCrashFileName = GameId + "-" + formatter.format(new Date()) + ".log";
        File nativeCrashFile = new File(crashPath + nativeCrashFileName);
        // Skips writing when today's file does not exist. When the file exists, flag is handed
        // unchanged to SDCardUtil together with the content.
        if (!nativeCrashFile.exists()) {
            LogUtil.d(TAG + "writerNativeCrashToSDCard ," + nativeCrashFile + " is not exists");
            return;
        }
        try {
            SDCardUtil.getInstance().writerCrashContent(nativeCrashFile, content, flag);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Returns an empty list, never null, when the file is missing, empty or unreadable. If
     * matching throws partway, the records found so far are returned.
     */
    public ArrayList<String> getNativeCrashArray(String gameId) {
        ArrayList<String> array = new ArrayList<String>();
        String nativeCrashFileName = gameId + "-" + formatter.format(new Date()) + ".log";
        File nativeCrashFile = new File(crashPath + nativeCrashFileName);
        if (!nativeCrashFile.exists()) {
            LogUtil.d(TAG + "nativeCrashFile " + nativeCrashFile + " not exits");
            return array;
        }

        try {
            String fileContent = SDCardUtil.getInstance().getCrashContent(nativeCrashFile);
            if (TextUtils.isEmpty(fileContent)) {
                LogUtil.d(TAG + "getSDCardNativeCrashArray  fileContent is Empty");
                return array;
            }

            // Uses the same start and end markers as the Java crash records, so a native file
            // splits into records only if its contents carry those markers. Each match keeps its
            // markers.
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
}
