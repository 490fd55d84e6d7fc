/*
 * Tests that tapping the download progress notification pauses and resumes the task through
 * DownLoadService.onStartCommand, and that the task survives a service restart. A per-chunk delay
 * keeps the download running while the test reads the notification and replays its tap intent.
 */
package com.evdelix.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evdelix.DLConstants;
import com.evdelix.UpdateTestBase;
import com.evdelix.view.UpdateDialog;

import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;

public class DownLoadServiceTest extends UpdateTestBase {

    @Test
    public void tappingTheProgressNotificationPausesAndResumesTheDownloadAlsoAfterARestart() throws Exception {
        // A 100 ms delay per chunk keeps the download running long enough to pause it part-way.
        backend.setChunkDelayMillis(100);
        UpdateDialog dialog = showDialog(DLConstants.UpdateLevel.NEW_VERSION.value);
        install(dialog).performClick();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The wait ends once the dialog shows downloaded progress and progress notification 1 has
        // been posted.
        await(() -> install(dialog).getText().toString().startsWith("已下载")
                && shadowOf(notifications).getNotification(1) != null);
        Notification progress = shadowOf(notifications).getNotification(1);
        assertTrue(progress.extras.getString(Notification.EXTRA_TEXT).startsWith("下载进度:"));
        Intent tap = shadowOf(progress.contentIntent).getSavedIntent();
        // The tap intent names the task by the package MD5.
        assertEquals(APK_MD5, tap.getStringExtra("fileMd5"));

        DownLoadManager manager = ((DownLoadService.DownloadBinder) service.get().onBind(tap)).getDownloadManager();
        // The binder hands out the service's static manager, so the taps and the assertions act on
        // one task list.
        assertSame(DownLoadService.getDownLoadManager(), manager);
        // Each tap intent toggles the task: the first pauses it and the dialog offers to continue,
        // and the second resumes it.
        service.get().onStartCommand(tap, 0, 1);
        // Idling lets the dialog's button text, updated on the main thread, reach the paused state
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.isTaskdownloading(APK_MD5));
        assertEquals("继续下载", install(dialog).getText().toString());
        service.get().onStartCommand(tap, 0, 2);
        assertTrue(manager.isTaskdownloading(APK_MD5));

        service.destroy();
        service = Robolectric.buildService(DownLoadService.class).create();
        DownLoadManager restarted = DownLoadService.getDownLoadManager();
        // After the restart, recoverData reloads the single stored task under its MD5, and one
        // more tap resumes it until the finished file exists.
        restarted.recoverData(activity);
        assertEquals(List.of(APK_MD5), restarted.getAllTaskID());
        service.get().onStartCommand(tap, 0, 1);
        await(() -> installFile().exists());
    }
}
