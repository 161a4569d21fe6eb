// Stand-in for the IM SDK class com.netease.nimlib.ProcessHelper: tells whether this is the app's main process.
package com.netease.nimlib;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import java.util.List;

public class ProcessHelper {

    private static volatile Boolean mainProcess;

    /**
     * A value set through setMainProcess wins. Otherwise the process name is compared with the
     * package name of NimCore's context; with no context or no known process name this is true.
     */
    public static boolean isMainProcess() {
        Boolean value = mainProcess;
        if (value != null) {
            return value;
        }
        Context context = NimCore.getContext();
        if (context == null) {
            return true;
        }
        String processName = getProcessName(context);
        boolean result = TextUtils.isEmpty(processName) || processName.equals(context.getPackageName());
        mainProcess = result;
        return result;
    }

    /**
     * Null goes back to deriving the answer from the process name.
     */
    public static void setMainProcess(Boolean isMain) {
        mainProcess = isMain;
    }

    private static String getProcessName(Context context) {
        if (Build.VERSION.SDK_INT >= 28) {
            String name = Application.getProcessName();
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        }
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
            if (processes != null) {
                int pid = Process.myPid();
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == pid) {
                        return info.processName;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
}
