/*
 * Shows the download as a single ongoing notification with id 1, changing it for progress, pause
 * and completion. Every method reuses the one builder, so any setting not overwritten carries
 * over. onStop, for example, keeps the last progress text, bar and tap target, and only changes
 * the title. The constructor registers the channel on Android O and later before the builder uses
 * it.
 */
package com.evdelix;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.evdelix.download.DownLoadService;
import com.evdelix.utils.ApkUtil;

import java.io.File;

public class UpdateNotificationManager {

  private final NotificationManager notificationManager;
  private final NotificationCompat.Builder builder;

  public static final String CHANNEL_ID = "evdelix_download";

  public UpdateNotificationManager(Context context) {
    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Android O and later drop notifications posted to a channel that does not exist.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "更新", NotificationManager.IMPORTANCE_DEFAULT);
      notificationManager.createNotificationChannel(channel);
    }
    builder = new NotificationCompat.Builder(context, CHANNEL_ID);
    // The icon is looked up by the resource name app_icon in the host package.
    builder.setContentTitle("正在更新...")
        .setSmallIcon(context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName()))
        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName())))
        .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setAutoCancel(false);
  }

  /**
   * progress is a percentage from 0 to 100, so 45 shows as "45%" on a bar with a maximum of 100.
   */
  public void onProgress(Activity activity, String fileMd5, long progress) {
    // Tapping the progress notification sends this intent, with its fileMd5, to DownLoadService.
    Intent intent = new Intent(activity, DownLoadService.class);
    intent.putExtra("fileMd5", fileMd5);
    // Extras do not count when an existing PendingIntent is matched, so FLAG_UPDATE_CURRENT puts
    // this fileMd5 in place of the earlier one.
    PendingIntent pendingIntent = PendingIntent.getService(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    Notification notification = builder
        .setContentTitle("下载更新...")
        .setContentText("下载进度:" + progress + "%")
        .setProgress(100, (int) progress, false)
        .setContentIntent(pendingIntent)
        .build();
    // Reusing id 1 replaces the shown notification instead of adding another.
    notificationManager.notify(1, notification);
  }

  public void onStop() {
    Notification notification = builder.setContentTitle("暂停更新...").build();
    notificationManager.notify(1, notification);
  }

  /**
   * Tapping now starts the install intent for the downloaded file. The notification stays ongoing
   * and is not auto-cancelled.
   */
  public void success(Context activity, File file) {
    PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, ApkUtil.getInstallIntent(activity, file), 0);
    Notification notification = builder
        .setContentTitle("点击安装")
        .setContentIntent(pendingIntent)
        .build();
    notificationManager.notify(1, notification);
  }
}
