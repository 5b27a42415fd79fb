package com.zalsaro.prompter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import stub.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final File dir = app.getExternalFilesDir("update");
    private final byte[] data = new byte[200000];
    private HttpServer server;

    @Before public void serve() throws Exception {
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31 + i / 7);
        File apk = new File(app.getCacheDir(), "new.apk");
        Files.write(apk.toPath(), data);
        server = UpdateServer.start(0, apk, 2, "1.1", "更顺滑");
        Store.setUpdateUrl(app, "http://127.0.0.1:" + server.getAddress().getPort() + "/version.json");
        ShadowStatFs.registerStats(dir, 100000, 100000, 100000);
        Store.setGuideDone(app, true);
    }

    @After public void stop() { server.stop(0); }

    private void checkFromHelp(MainActivity a) {
        a.findViewById(R.id.btnHelp).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
    }

    @Test public void newVersionIsDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        checkFromHelp(a);
        Ui.await(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "发现新版本 1.1".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals("更顺滑", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri uri = install.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.zalsaro.prompter.fileprovider", uri.getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "prompter-latest.apk").toPath()));
        assertEquals("发现新版本 1.1", Store.getLastCheckResult(app));
        assertTrue(Store.getLastCheckAt(app) > 0);
    }

    @Test public void noNewerVersionAndServerErrorsAreShown() throws Exception {
        server.stop(0);
        File same = new File(app.getCacheDir(), "same.apk");
        Files.write(same.toPath(), data);
        server = UpdateServer.start(0, same, 1, "1.0", "");
        Store.setUpdateUrl(app, "http://127.0.0.1:" + server.getAddress().getPort() + "/version.json");
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        checkFromHelp(a);
        Ui.await(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        Store.setUpdateUrl(app, "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.json");
        checkFromHelp(a);
        Ui.await(() -> "检查更新失败：HTTP 404".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("检查失败：HTTP 404", Store.getLastCheckResult(app));
    }

    /** Checks, runs Update.download to its end and returns the first progress and the result. */
    private Object[] download() throws Exception {
        BlockingQueue<Object> q = new ArrayBlockingQueue<>(1000);
        Update.check(app, new Update.CheckCb() {
            public void onNew(Update.Info i) { q.add(i); }
            public void onNone() { q.add("none"); }
            public void onFail(String msg) { q.add(msg); }
        });
        Update.Info served = (Update.Info) q.poll(15, TimeUnit.SECONDS);
        Update.download(app, served, new Update.ProgressCb() {
            public void onProgress(int percent, long done, long total) { q.add(percent); }
            public void onDone(File apk) { q.add(apk); }
            public void onFail(String msg) { q.add(msg); }
        });
        Object first = q.poll(15, TimeUnit.SECONDS);
        Object last = first;
        while (last instanceof Integer) last = q.poll(15, TimeUnit.SECONDS);
        return new Object[] {first, last};
    }

    @Test public void resumeContinuesFromThePartAndABadPartIsRefused() throws Exception {
        Files.write(new File(dir, "prompter-latest.apk.part").toPath(), Arrays.copyOf(data, data.length / 2));
        Object[] r = download();
        assertTrue("first progress " + r[0], (Integer) r[0] >= 50);
        assertArrayEquals(data, Files.readAllBytes(((File) r[1]).toPath()));

        new File(dir, "prompter-latest.apk").delete();
        byte[] bad = Arrays.copyOf(data, data.length / 2);
        bad[10] ^= 1;
        Files.write(new File(dir, "prompter-latest.apk.part").toPath(), bad);
        r = download();
        assertTrue(String.valueOf(r[1]), String.valueOf(r[1]).contains("sha256"));
        assertFalse(new File(dir, "prompter-latest.apk").exists());
    }
}
