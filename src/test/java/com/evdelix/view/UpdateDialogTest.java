/*
 * Drives UpdateDialog, set up by UpdateTestBase, against VendorBackend. Installing downloads the
 * package and opens the system installer. A paused download whose partial file is altered fails
 * its MD5 check on resume, and one failed request to the package makes the download start over.
 * The cancel button depends on the update level.
 */
package com.evdelix.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.evdelix.DLConstants;
import com.evdelix.UpdateApi2;
import com.evdelix.UpdateTestBase;
import com.evdelix.download.dbcontrol.FileHelper;
import com.evdelix.downloader.R;
import com.evdelix.utils.PreferenceUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UpdateDialogTest extends UpdateTestBase {

    @Test
    public void installDownloadsThePackageAndOpensTheInstaller() throws Exception {
        UpdateDialog dialog = showDialog(DLConstants.UpdateLevel.NEW_VERSION.value);
        // The label reads "start download" before the click and "start install" once the file is
        // complete.
        assertEquals("开始下载", install(dialog).getText().toString());
        install(dialog).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("com.evdelix.huawei.fileprovider", installer.getData().getAuthority());
        // The saved file equals the served package byte for byte.
        assertArrayEquals(APK, Files.readAllBytes(installFile().toPath()));
        assertEquals("开始安装", install(dialog).getText().toString());
    }

    @Test
    public void aResumedDownloadKeepsThePartialFileSoACorruptedOneFailsItsMd5() throws Exception {
        pauseCorruptAndResume();
        await(() -> "安装文件不是原文件,已删除".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(installFile().exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void whenTheRangeProbeFailsADownloadStartsOver() throws Exception {
        // The next request to the package path answers 500; the saved file still ends up equal to
        // APK, so the corrupted first byte was fetched again rather than resumed.
        backend.failNext("/pkg/game_2.apk", 1);
        pauseCorruptAndResume();
        await(() -> shadowOf(activity).getNextStartedActivity() != null);
        assertArrayEquals(APK, Files.readAllBytes(installFile().toPath()));
    }

    /**
     * With one 8 KiB chunk every 100 ms, the download is paused after at least two chunks, and the
     * label must read "continue download". The first byte is then set to APK[0] + 1, whose low
     * byte always differs, before the download resumes.
     */
    private void pauseCorruptAndResume() throws Exception {
        backend.setChunkDelayMillis(100);
        UpdateDialog dialog = showDialog(DLConstants.UpdateLevel.NEW_VERSION.value);
        install(dialog).performClick();
        await(() -> partialFile().length() >= 16 * 1024);
        install(dialog).performClick();
        // Runs the main-thread work of the pause before the label is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("继续下载", install(dialog).getText().toString());
        // Mode "rw" opens at offset 0 without truncating, so only the first byte changes.
        try (RandomAccessFile partial = new RandomAccessFile(partialFile(), "rw")) {
            partial.write(APK[0] + 1);
        }
        install(dialog).performClick();
    }

    @Test
    public void cancelIsHiddenWhenForcedAndSkipsTheVersionOtherwise() throws Exception {
        UpdateDialog forced = showDialog(DLConstants.UpdateLevel.FOCUS.value);
        assertEquals(View.GONE, forced.findViewById(R.id.dlhm_update_cancel).getVisibility());
        forced.dismiss();

        UpdateDialog optional = showDialog(DLConstants.UpdateLevel.NEW_VERSION.value);
        optional.findViewById(R.id.dlhm_update_cancel).performClick();
        assertFalse(optional.isShowing());
        // Cancelling a non-forced update stores "2" under TMP_LOCAL_VERSION.
        assertEquals("2", PreferenceUtil.getString(activity, "TMP_LOCAL_VERSION"));

        File old = new File(FileHelper.getFileDefaultPath(), "old.apk");
        old.getParentFile().mkdirs();
        old.createNewFile();
        // The next check deletes the stray APK in the download folder and shows no new dialog: the
        // latest dialog is still the cancelled one.
        new UpdateApi2().checkUpdate(activity, r -> {});
        await(() -> !old.exists());
        assertEquals(optional, ShadowDialog.getLatestDialog());
    }
}
