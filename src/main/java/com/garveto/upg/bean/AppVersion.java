/*
 * Represents a version as two integers, parses it from a major.minor string and compares two
 * versions. getVersionName falls back to "1.0" when the package lookup fails, and parser can read
 * that value.
 */
package com.garveto.upg.bean;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppVersion {
    public int major;
    public int minor;

    public AppVersion() {
        major = 1;
        minor = 0;
    }

    public static String getVersionStr(AppVersion appVersion) {
        return String.format("%d.%d", appVersion.major, appVersion.minor);
    }

    public String getVersionStr() {
        return getVersionStr(this);
    }

    /**
     * Only the first two dot-separated parts are read, so "2.3.7" gives 2.3. A string with no dot
     * throws ArrayIndexOutOfBoundsException, and a part that is not numeric throws
     * NumberFormatException.
     */
    public static AppVersion parser(String version) {
        AppVersion result = new AppVersion();
        String split[] = version.split("\\.");
        result.major = Integer.valueOf(split[0]);
        result.minor = Integer.valueOf(split[1]);
        return result;
    }

    /**
     * True only when rVersion is strictly newer. Example: with local 2.5, remote 2.6 gives true,
     * while remote 2.5 and remote 1.9 give false.
     */
    public static boolean enableUpdate(AppVersion lVersion, AppVersion rVersion) {
        if (rVersion.major > lVersion.major) return true;
        if (rVersion.major == lVersion.major && rVersion.minor > lVersion.minor) return true;
        return false;
    }


    public static String getVersionName(Context context) {
        String versionName = "1.0";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
