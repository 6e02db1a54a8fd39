package com.torsavio.partial;

import android.content.Context;

import com.torsavio.cloud.Tools;

public class DatabaseManagerV1 {
    /**
     * The app's version name, or "" when it cannot be read.
     */
    public static String get_appver(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }

        return "";
    }
}
