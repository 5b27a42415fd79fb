package com.zalsaro.prompter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private MainActivity a;
    private View dlg;

    @Before public void open() throws Exception {
        server = CloudServer.start(0, "secret-token");
        Store.setCloudUrl(app, "http://127.0.0.1:" + server.getAddress().getPort() + "/api.php");
        Store.setCloudToken(app, "secret-token");
        Store.setGuideDone(app, true);
        a = Robolectric.setupActivity(MainActivity.class);
    }

    @After public void close() { server.stop(0); }

    private void openCloud() {
        a.findViewById(R.id.btnCloud).performClick();
        dlg = ShadowAlertDialog.getLatestDialog().getWindow().getDecorView();
    }

    private void write(String title, String text) {
        ((EditText) a.findViewById(R.id.edTitle)).setText(title);
        ((EditText) a.findViewById(R.id.edText)).setText(text);
    }

    private void docItem(String title, int item) {
        Ui.click(dlg, title);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private void awaitToast(String s) { Ui.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(s)); }

    @Test public void scriptsGoToTheCloudAndBack() {
        openCloud();
        Ui.await(() -> Ui.find(dlg, "云端还没有稿件") != null);
        assertTrue(Ui.find(dlg, "本机空间码：").getText().toString().matches("本机空间码：\\w{4}-\\w{4}.*"));
        write("甲稿", "甲的内容");
        Ui.click(dlg, "存到云端");
        Ui.await(() -> Ui.find(dlg, "甲稿") != null);
        write("乙稿", "乙的内容");
        Ui.click(dlg, "存到云端");
        Ui.await(() -> Ui.find(dlg, "乙稿") != null);

        docItem("甲稿", 0);
        awaitToast("已打开「甲稿」");
        assertEquals("甲的内容", ((TextView) a.findViewById(R.id.edText)).getText().toString());
        ((EditText) a.findViewById(R.id.edText)).setText("甲改过");
        Ui.click(dlg, "存到云端");
        awaitToast("已保存到云端");
        docItem("甲稿", 1);
        Ui.await(() -> Ui.find(dlg, "已录制") != null);
        docItem("乙稿", 2);
        Ui.await(() -> Ui.find(dlg, "【置顶】乙稿") != null);
        Ui.find(dlg, "乙稿").performLongClick();
        Ui.answer("采访");
        Ui.await(() -> Ui.find(dlg, "乙稿 #采访") != null);
        docItem("甲稿", 4);
        awaitToast("已删除");
        Ui.await(() -> Ui.find(dlg, "甲稿") == null);
        assertNotNull(Ui.find(dlg, "乙稿"));
    }

    @Test public void badCodeAndRefusalsReachTheUser() {
        openCloud();
        Ui.await(() -> Ui.find(dlg, "云端还没有稿件") != null);
        Ui.click(dlg, "加入别的空间");
        Ui.answer("ABC");
        awaitToast("空间码是 8 位");
        Ui.click(dlg, "加入别的空间");
        Ui.answer("ZZZZ-ZZZZ");
        awaitToast("没有这个空间码");

        ((EditText) Ui.find(dlg, "secret-token")).setText("wrong");
        Ui.click(dlg, "连接 / 刷新列表");
        awaitToast("口令不对");
    }

    @Test public void spaceUnknownToServerIsForgottenAndRegisteredAgain() throws Exception {
        openCloud();
        Ui.await(() -> Ui.find(dlg, "云端还没有稿件") != null);
        String old = Store.getSpaceCode(app);
        server.stop(0);
        server = CloudServer.start(0, "secret-token"); // a server that has never seen this space
        ((EditText) Ui.find(dlg, "http://")).setText("http://127.0.0.1:" + server.getAddress().getPort() + "/api.php");
        Ui.click(dlg, "连接 / 刷新列表");
        awaitToast("请先设置空间码");
        assertEquals("", Store.getSpaceCode(app));
        assertEquals("", Store.getSpaceSecret(app));
        Ui.click(dlg, "连接 / 刷新列表");
        Ui.await(() -> !Store.getSpaceCode(app).isEmpty());
        assertTrue(!Store.getSpaceCode(app).equals(old));
    }
}
