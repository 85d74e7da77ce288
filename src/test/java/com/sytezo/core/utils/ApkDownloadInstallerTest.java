/*
 * Exercises ApkDownloadInstaller end to end: downloading over HTTP into a PackageInstaller
 * session, mapping install results to listener calls, matching package-added broadcasts, and
 * cancelling. Every listener callback appends a short line to events, which the tests compare as a
 * whole. Install results are injected by sending the installer's own PendingIntent for the
 * session. Raw ServerSockets stand in for servers that never answer or whose connection queue is
 * full, so that cancel can land while a download is still in flight.
 */
package com.sytezo.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;

import com.pelnono.app.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ApkDownloadInstallerTest {
    private static final String PKG = "com.example.target";
    private final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * Callbacks can arrive from the download thread while the test thread reads the list, so it
     * needs a thread-safe list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private TestBackend backend;
    private ApkDownloadInstaller installer;

    @Before
    public void setUp() throws Exception {
        backend = new TestBackend();
        installer = new ApkDownloadInstaller(ctx);
        // Each line is the event name plus its argument. For example, a 20000-byte file completes
        // as "complete 20000".
        installer.setListener(new ApkDownloadInstaller.DownloadInstallListener() {
            public void onDownloadStart() { events.add("start"); }
            public void onDownloadProgress(int p) { events.add("progress " + p); }
            public void onDownloadComplete(String path) { events.add("complete " + new File(path).length()); }
            public void onDownloadFail(String e) { events.add("fail " + e); }
            public void onDownloadCancel() { events.add("cancel"); }
            public void onInstallStart() { events.add("installStart"); }
            public void onInstallSuccess(String pkg) { events.add("success " + pkg); }
            public void onInstallFail(String e) { events.add("installFail " + e); }
            public void onInstallCancel() { events.add("installCancel"); }
        });
    }

    @After
    public void tearDown() {
        backend.close();
    }

    @Test
    public void downloadsThroughRedirectAndInstalls() throws Exception {
        // /dl answers with a redirect to the real file, so the download has to follow it.
        backend.redirect("/dl", backend.url() + "/files/a.apk").answer("/files/a.apk", 200, new byte[20000]);
        installer.downloadAndInstall(backend.url() + "/dl", "a", PKG);
        // the APK goes into the installer's session on the download thread, with the main looper idle
        for (int i = 0; i < 250 && ctx.getPackageManager().getPackageInstaller().getAllSessions().isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(1, ctx.getPackageManager().getPackageInstaller().getAllSessions().size());
        // Robolectric's commit answers with no status once the session is committed.
        TestBackend.idleUntil(() -> events.contains("installFail status=1"));
        assertEquals("start", events.get(0));
        assertTrue(events.toString(), events.contains("progress 100") && events.contains("complete 20000")
                && events.contains("installStart"));
        // The redirect target was fetched exactly once.
        assertEquals(1, backend.matching("GET /files/a.apk").size());

        sendResult(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        // An added package that is not the expected one must not count as success; only PKG does.
        packageAdded("com.example.other");
        assertFalse(events.toString(), events.get(events.size() - 1).startsWith("success"));
        packageAdded(PKG);
        assertEquals("success " + PKG, events.get(events.size() - 1));
    }

    @Test
    public void installResultsReachTheListener() throws Exception {
        // install() can take a local file directly, skipping the download.
        File apk = new File(ctx.getFilesDir(), "local.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[100]);
        }
        installer.install(apk.getPath(), PKG);
        ShadowLooper.idleMainLooper();
        // A failure is reported as "status=" plus the code, with the status message appended when
        // there is one: 6 with "full".
        sendResult(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "full"));
        // An abort is reported as a cancel, not as a failure.
        sendResult(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED));
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Pending user action starts the confirmation Intent it carries, without calling the
        // listener.
        sendResult(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        // Robolectric's commit answers at once with no status, which counts as a failure.
        assertEquals(Arrays.asList("installStart", "installFail status=1", "installFail status=6 full", "installCancel"),
                events);
        assertEquals(confirm.getAction(), shadowOf(ctx).getNextStartedActivity().getAction());

        // an update over an installed version succeeds too
        ctx.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)).putExtra(Intent.EXTRA_REPLACING, true));
        ShadowLooper.idleMainLooper();
        assertEquals("success " + PKG, events.get(events.size() - 1));
    }

    @Test
    public void httpErrorAndCancelEndTheDownload() throws Exception {
        // A 404 ends the download with "fail HTTP 404" and no progress.
        backend.answer("/files/gone.apk", 404, "");
        installer.downloadAndInstall(backend.url() + "/files/gone.apk", "gone", PKG);
        TestBackend.idleUntil(() -> events.size() > 1);
        assertEquals(Arrays.asList("start", "fail HTTP 404"), events);

        events.clear();
        // The socket accepts the connection and reads the request line but never answers, so the
        // download is known to be in flight.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            installer.downloadAndInstall("http://127.0.0.1:" + silent.getLocalPort() + "/a.apk", "slow", PKG);
            try (Socket s = silent.accept()) {
                new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                // This second call comes while a download is running. The events and the untouched
                // /files/a.apk show it is ignored.
                installer.downloadAndInstall(backend.url() + "/files/a.apk", "other", PKG);
                installer.cancelDownload();
            }
        }
        // Gives the download thread time to notice the cancel before the main looper delivers its
        // callback.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("start", "cancel"), events);
        assertTrue(backend.matching("/files/a.apk").isEmpty());

        // a new download starts while the cancelled one is still connecting (to a server whose queue
        // is full), and the cancelled one's answer then leaves it alone
        events.clear();
        InetAddress local = InetAddress.getLoopbackAddress();
        // q1 and q2 fill the listening socket's queue, so the download's connect has to wait
        // behind them.
        try (ServerSocket full = new ServerSocket(0, 1, local); Socket q1 = new Socket(local, full.getLocalPort());
             Socket q2 = new Socket(local, full.getLocalPort()); ServerSocket silent2 = new ServerSocket(0, 1, local)) {
            installer.downloadAndInstall("http://127.0.0.1:" + full.getLocalPort() + "/a.apk", "late", PKG);
            Thread.sleep(200);
            // Cancels while the connection is still pending; the download to silent2 then starts
            // normally.
            installer.cancelDownload();
            installer.downloadAndInstall("http://127.0.0.1:" + silent2.getLocalPort() + "/b.apk", "slow2", PKG);
            // Accepting q1 and q2 lets the late connection through. Its 404 must not be reported,
            // since it belongs to the cancelled download.
            full.accept().close();
            full.accept().close();
            try (Socket late = full.accept()) {
                new BufferedReader(new InputStreamReader(late.getInputStream())).readLine();
                late.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
                Thread.sleep(300);
            }
            // slow2 is still waiting on silent2, so this call is ignored as well, as the final
            // "start" and the empty match show.
            installer.downloadAndInstall(backend.url() + "/files/a.apk", "other", PKG);
            Thread.sleep(300);
            ShadowLooper.idleMainLooper();
            assertEquals(Arrays.asList("start", "cancel", "start"), events);
            assertTrue(backend.matching("/files/a.apk").isEmpty());
            // Cancels the slow2 download before its server socket closes.
            installer.cancelDownload();
        }
    }

    @Test
    public void openAppLaunchesOnlyInstalledPackages() {
        ComponentName main = new ComponentName(PKG, PKG + ".Main");
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(main, launcher);
        assertTrue(installer.openApp(PKG));
        assertEquals(main, shadowOf(ctx).getNextStartedActivity().getComponent());
        assertFalse(installer.openApp("com.example.missing"));
        assertFalse(installer.openApp(""));
    }

    /**
     * FLAG_NO_CREATE looks up the PendingIntent the installer registered for the first session; it
     * does not create one. The fill-in Intent supplies the status extras.
     */
    private void sendResult(Intent fillIn) throws Exception {
        PackageInstaller.SessionInfo session = ctx.getPackageManager().getPackageInstaller().getAllSessions().get(0);
        Intent result = new Intent(ApkDownloadInstaller.ACTION_INSTALL_RESULT).setPackage(ctx.getPackageName());
        PendingIntent.getBroadcast(ctx, session.getSessionId(), result,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE).send(ctx, 0, fillIn);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Idling the main looper delivers the broadcast before the caller checks events.
     */
    private void packageAdded(String pkg) {
        ctx.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        ShadowLooper.idleMainLooper();
    }
}
