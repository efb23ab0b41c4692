/*
 * Runs the update check against a separate HTTPS server process that serves one folder for the
 * whole class. Each test writes or deletes version.txt in that folder and starts a GameActivity.
 * It then waits for the thread the start spawned and runs what that thread posted on the main
 * looper, before inspecting dialogs and toasts.
 */
package ir.evvirio.catan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Runs GameActivity's update check against the portal stand-in in stubs/ (versionCode is 1). */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * The server is given target/portal as its root, so this file is served at
     * /assets/catan/version.txt.
     */
    private static final Path VERSION = Path.of("target/portal/assets/catan/version.txt");
    private static Process portal;

    @BeforeClass
    public static void startPortal() throws Exception {
        Files.createDirectories(VERSION.getParent());
        // The JDK running the tests launches Portal.java in source-file mode. Merging stderr lets
        // a startup error reach the readLine below instead of the expected line.
        portal = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Portal.java",
                "target/portal", "target/portal.p12").redirectErrorStream(true).start();
        // This blocks until the server prints its first line, which comes only after it is
        // listening, so no check races the bind.
        assertEquals("portal ready", new BufferedReader(new InputStreamReader(portal.getInputStream())).readLine());
    }

    @AfterClass
    public static void stopPortal() {
        portal.destroy();
    }

    /** Starts the activity, waits for the check thread that it begins and runs what that thread posted. */
    private static void start(ActivityController<GameActivity> controller, boolean stopFirst) throws Exception {
        // Threads are snapshotted so that any thread new after onStart is joined, for at most 10 s
        // each.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        controller.start();
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (!before.contains(thread)) thread.join(10000);
        // Stopping before idling makes the posted result run after onStop, which is the case the
        // last test checks.
        if (stopFirst) controller.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<GameActivity> startWith(String version) throws Exception {
        // A null version deletes the file, so the server answers 404.
        if (version == null) Files.deleteIfExists(VERSION); else Files.writeString(VERSION, version);
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).create();
        start(controller, false);
        return controller;
    }

    @Test
    public void newerVersionOffersTheDownloadOnce() throws Exception {
        // The trailing newline must still be parsed as version 2.
        GameActivity activity = startWith("2\n").get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("نسخه جدید کاتان آماده است", shadowOf(dialog).getTitle().toString());
        assertEquals("به‌روزرسانی بعداً", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " "
                + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + "https://game-portal.example/assets/catan/Catan.apk",
                view.getAction() + view.getDataString());
        // Now no activity resolves the download link, so the second click ends in a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("برای دانلود به game-portal.example بروید", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noDialogForAnEqualOrBadVersionOrAMissingFile() throws Exception {
        // The cases are an equal version, a non-number, an empty file and a 404; each iteration
        // starts a new activity.
        for (String version : new String[] {"1", "x2", "", null}) startWith(version);
        assertTrue(ShadowAlertDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void checksAtMostOnceAMinuteAndNeverAfterAPrompt() throws Exception {
        ActivityController<GameActivity> controller = startWith("1");
        Files.writeString(VERSION, "2");
        // At t=59 s a restart is still inside the one-minute window, so the newer file goes
        // unseen. At t=60 s the check runs and prompts. At t=120 s no second prompt appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        // stop() returns the same controller, so start() replays onStart on the existing activity.
        start(controller.stop(), false);
        assertTrue(ShadowAlertDialog.getShownDialogs().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        start(controller.stop(), false);
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        start(controller.stop(), false);
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
    }

    @Test
    public void noDialogWhenStoppedBeforeTheAnswer() throws Exception {
        Files.writeString(VERSION, "2");
        start(Robolectric.buildActivity(GameActivity.class).create(), true);
        assertTrue(ShadowAlertDialog.getShownDialogs().isEmpty());
    }
}
