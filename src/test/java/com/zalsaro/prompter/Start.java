package com.zalsaro.prompter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import stub.CloudServer;
import stub.UpdateServer;

/**
 * The start (README): runs the app from its launcher intent under Robolectric, with both stub
 * servers on 127.0.0.1, and walks through the jobs as a user would, writing a screenshot and the
 * visible texts of each screen to target/start/. Not one of the tests (surefire's default includes
 * leave it out); run it with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class Start {
    private final Context app = RuntimeEnvironment.getApplication();
    private final File out = new File("target/start");
    private PrintWriter texts;
    private int shot = 0;

    @Test public void start() throws Exception {
        out.mkdirs();
        for (File f : out.listFiles()) f.delete();
        texts = new PrintWriter(new File(out, "texts.txt"), "UTF-8");
        HttpServer cloud = CloudServer.start(0, Store.DEFAULT_CLOUD_TOKEN);
        File apk = new File(out, "prompter-1.1.apk");
        try (FileOutputStream f = new FileOutputStream(apk)) {
            for (int i = 0; i < 4000; i++) f.write(("安装包内容 " + i + "\n").getBytes(StandardCharsets.UTF_8));
        }
        HttpServer update = UpdateServer.start(0, apk, 2, "1.1", "提词更顺滑；修复若干问题");
        Store.setCloudUrl(app, "http://127.0.0.1:" + cloud.getAddress().getPort() + "/api.php");
        Store.setUpdateUrl(app, "http://127.0.0.1:" + update.getAddress().getPort() + "/version.json");
        // Robolectric's StatFs reports no free space unless told; give the update folder 400 MB.
        ShadowStatFs.registerStats(app.getExternalFilesDir("update"), 100000, 100000, 100000);
        try {
            walk();
        } finally {
            texts.close();
            cloud.stop(0);
            update.stop(0);
        }
    }

    private void walk() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        note("launcher intent: " + launch);
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        Intent guideIntent = shadowOf(main).getNextStartedActivity();
        ActivityController<GuideActivity> gc = Robolectric.buildActivity(GuideActivity.class, guideIntent).setup();
        Activity guide = gc.get();
        save("guide", guide.getWindow().getDecorView());
        ShadowSettings.setCanDrawOverlays(false);
        guide.findViewById(R.id.guideNext).performClick();
        note("去开启权限 opens: " + shadowOf(guide).getNextStartedActivity());
        ShadowSettings.setCanDrawOverlays(true);
        gc.pause().resume();
        save("guide-after-permission", guide.getWindow().getDecorView());
        guide.findViewById(R.id.guideNext).performClick();
        save("guide-last", guide.getWindow().getDecorView());
        guide.findViewById(R.id.guideNext).performClick();
        note("guide finished=" + guide.isFinishing() + ", guide done=" + Store.getGuideDone(app));

        ((EditText) main.findViewById(R.id.edTitle)).setText("新品发布会开场");
        ((EditText) main.findViewById(R.id.edText)).setText(
                "大家好，欢迎来到今天的发布会。\n今天我们带来三款新产品。\n第一款，是一台更轻的相机。\n谢谢大家。");
        main.findViewById(R.id.btnSave).performClick();
        Ui.idle();
        note("toast: " + ShadowToast.getTextOfLatestToast());
        save("main", main.getWindow().getDecorView());

        main.findViewById(R.id.btnStart).performClick();
        Intent started = shadowOf(main).getNextStartedService();
        note("with permission → service " + started);
        ServiceController<PrompterService> svc = Robolectric.buildService(PrompterService.class, started).create().startCommand(0, 1);
        Ui.idle();
        List<View> windows = Ui.windows(svc.get());
        View overlay = windows.get(windows.size() - 1);
        note("overlayShown=" + PrompterService.overlayShown + " lastError=" + PrompterService.lastError);
        save("overlay", overlay);
        svc.withIntent(new Intent(app, PrompterService.class).setAction(PrompterService.ACTION_MODE)
                .putExtra(PrompterService.EXTRA_ON, true)).startCommand(0, 2);
        Ui.idle();
        save("overlay-controls", overlay);
        overlay.findViewById(R.id.btnPlay).performClick();
        Ui.frames(6000);
        save("overlay-playing", overlay);
        overlay.findViewById(R.id.btnHide).performClick();
        save("overlay-reading", overlay);
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        StringBuilder acts = new StringBuilder("notification actions:");
        for (Notification.Action a : n.actions) acts.append(' ').append(a.title);
        note(acts.toString());
        overlay.findViewById(R.id.btnExit).performClick();
        svc.destroy();
        note("after 退出: overlayShown=" + PrompterService.overlayShown);

        main.findViewById(R.id.btnCloud).performClick();
        Dialog cloudDlg = ShadowAlertDialog.getLatestDialog();
        View cloudView = cloudDlg.getWindow().getDecorView();
        Ui.await(() -> Ui.find(cloudView, "本机空间码：") != null && Ui.find(cloudView, "云端还没有稿件") != null);
        Ui.click(cloudView, "把编辑器里的稿件存到云端");
        Ui.await(() -> Ui.find(cloudView, "新品发布会开场") != null);
        note("toast: " + ShadowToast.getTextOfLatestToast());
        Ui.click(cloudView, "新品发布会开场");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Ui.await(() -> Ui.find(cloudView, "【置顶】") != null);
        Ui.click(cloudView, "新品发布会开场");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Ui.await(() -> Ui.find(cloudView, "已录制") != null);
        Ui.find(cloudView, "新品发布会开场").performLongClick();
        Ui.answer("发布会");
        Ui.await(() -> Ui.find(cloudView, "新品发布会开场 #发布会") != null);
        save("cloud-tagged", cloudView);
        Ui.find(cloudView, "新品发布会开场").performLongClick();
        Ui.answer("");
        Ui.await(() -> Ui.find(cloudView, "#发布会") == null);
        Ui.click(cloudView, "新品发布会开场");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Ui.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已打开"));
        note("toast: " + ShadowToast.getTextOfLatestToast());
        save("cloud", cloudView);
        cloudDlg.dismiss();

        main.findViewById(R.id.btnHelp).performClick();
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        save("help", help.getWindow().getDecorView());
        shadowOf(help).clickOnItem(3);
        Ui.await(() -> ShadowAlertDialog.getLatestAlertDialog() != help);
        AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
        save("update-found", found.getWindow().getDecorView());
        found.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        note("installer file: " + new File(app.getExternalFilesDir("update"), "prompter-latest.apk").length() + " bytes");
        note("installer intent: " + install + " type=" + install.getType());
        note("last check: " + Store.getLastCheckResult(app));
        save("main-end", main.getWindow().getDecorView());
    }

    private void note(String s) { texts.println("# " + s); }

    /** Writes the view as NN-name.png and its visible texts to texts.txt. */
    private void save(String name, View v) throws Exception {
        Ui.idle();
        if (v.getWidth() == 0) {
            int w = app.getResources().getDisplayMetrics().widthPixels;
            v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(app.getResources().getDisplayMetrics().heightPixels, View.MeasureSpec.AT_MOST));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        }
        Bitmap bm = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        bm.eraseColor(0xFF607080); // stands for the camera picture behind the overlay
        v.draw(new Canvas(bm));
        String file = String.format("%02d-%s.png", ++shot, name);
        try (FileOutputStream f = new FileOutputStream(new File(out, file))) { bm.compress(Bitmap.CompressFormat.PNG, 100, f); }
        texts.println("== " + file);
        dump(v);
    }

    private void dump(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.println(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i));
    }
}
