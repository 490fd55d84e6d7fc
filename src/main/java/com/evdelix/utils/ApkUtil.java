/*
 * Builds and starts the intent that opens an APK file in the system installer. getInstallIntent
 * uses a content URI from the app's FileProvider on Android N and later, with the authority looked
 * up from the manifest entry, and a plain file URI before that; install starts the intent from an
 * activity.
 */
package com.evdelix.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class ApkUtil {
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    /**
     * The installer's view of the package; from Android N on through the manifest's FileProvider.
     */
    public static Intent getInstallIntent(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the intent start from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, getFileProviderAuthority(context), file);
            // The read grant lets the installer open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, APK_TYPE);
        return intent;
    }

    public static void install(Activity activity, File file) {
        activity.startActivity(getInstallIntent(activity, file));
    }

    private static String getFileProviderAuthority(Context context) {
        try {
            return context.getPackageManager()
                    .getProviderInfo(new ComponentName(context, FileProvider.class), 0).authority;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing provider surfaces as an unchecked exception from getInstallIntent and
            // install.
            throw new IllegalStateException("FileProvider is not in the manifest", e);
        }
    }
}
