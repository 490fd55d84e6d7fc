/*
 * Runs the whole example as one JUnit test, started from main through JUnitCore. The test serves a
 * 300 KB random package and routes binds for DownLoadService to a locally built instance. It then
 * builds GameActivity and polls for up to 120 seconds, every 20 ms. Each pass runs the main
 * looper, clicks install on each new dialog, prints changes to the button's text, and clicks
 * cancel once an install intent has been started. Success shows only as the process ending from
 * inside the game. A loop that runs out fails the test, and main then prints the failure and exits
 * with status 1.
 */
package com.evdelix.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.evdelix.DLConstants;
import com.evdelix.download.DownLoadService;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.VendorBackend;

/**
 * The host's part, under Robolectric: it starts the vendor stand-in, gives the game its
 * permissions and its download service, builds the game's activity and runs the main looper. It
 * also plays the player, who taps the update dialog. The game's exit ends the process.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    public static void main(String[] args) {
        // JUnitCore honours the @RunWith annotation, so run() executes under the Robolectric
        // runner with an emulated Android environment even when started from a plain main.
        Result result = JUnitCore.runClasses(ExampleLauncher.class);
        result.getFailures().forEach(failure -> System.out.println("[host] failed: " + failure.getTrace()));
        // Reached only when the game did not end the process at its exit.
        System.exit(1);
    }

    @Test
    public void run() throws Exception {
        VendorBackend backend = VendorBackend.start();
        byte[] newGame = new byte[300 * 1024];
        // A fixed seed of 7 makes the package bytes the same on every run.
        new Random(7).nextBytes(newGame);
        backend.servePackage(newGame, 2, "1.1", DLConstants.UpdateLevel.NEW_VERSION.value);
        // A network's pace rather than loopback's, so that the download's progress can be seen.
        backend.setChunkDelayMillis(15);

        Application app = RuntimeEnvironment.getApplication();
        // The downloader reads and writes under external storage, so both storage permissions are
        // granted before the game starts.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent serviceIntent = new Intent(app, DownLoadService.class);
        // Any bindService for this intent now gets the binder from a DownLoadService built and
        // created here, so the game's bind reaches a live service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent, new ComponentName(app, DownLoadService.class),
                Robolectric.buildService(DownLoadService.class, serviceIntent).create().get().onBind(serviceIntent));

        // setup() drives the activity through create, start and resume, which starts the game's
        // chain of SDK calls in onCreate.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        Dialog tapped = null;
        String shownProgress = "";
        long deadline = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < deadline) {
            // Runs every task posted to the main looper so far. These include download events that
            // worker threads post through the main handler.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                TextView install = dialog.findViewById(id(app, "dlhm_update_install"));
                // tapped remembers the dialog already clicked, so each dialog is clicked once and
                // later passes only report changes to the button's text.
                if (dialog != tapped) {
                    System.out.println("[player] the update dialog shows \"" + install.getText() + "\": tap it");
                    install.performClick();
                    tapped = dialog;
                } else if (!install.getText().equals(shownProgress)) {
                    shownProgress = install.getText().toString();
                    System.out.println("[player] the button reads \"" + shownProgress + "\"");
                }
                // getNextStartedActivity removes the intent it returns, so cancel is clicked once
                // for each install intent.
                Intent installer = shadowOf(game).getNextStartedActivity();
                if (installer != null) {
                    System.out.println("[host] installer opened: " + installer.getAction() + " " + installer.getData());
                    System.out.println("[player] back in the game: tap cancel");
                    dialog.findViewById(id(app, "dlhm_update_cancel")).performClick();
                }
            }
            // The sleep gives background download and retry threads time to progress between
            // idles.
            Thread.sleep(20);
        }
        throw new AssertionError("the game did not reach its exit in time");
    }

    /**
     * Looks the view id up by resource name in the app's package; a name that does not exist gives
     * 0.
     */
    private static int id(Application app, String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }
}
