package com.zalsaro.prompter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

/** The rules under the jobs: Store's defaults, Diag's log, the guide's pages. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test public void storeDefaultsTokenAndCodeFormat() {
        assertEquals(Store.DEF_SIZE, Store.getSize(app));
        assertEquals(Store.PLATE_BAR, Store.getPlate(app));
        assertTrue(Store.getMirror(app));
        assertFalse(Store.getGuideDone(app));
        Store.setCloudToken(app, "   ");
        assertEquals(Store.DEFAULT_CLOUD_TOKEN, Store.getCloudToken(app));
        assertEquals("AB12-CD34", Store.prettyCode(" ab12cd34 "));
        assertEquals("ABC", Store.prettyCode("abc"));
        assertEquals("", Store.prettyCode(null));
        assertEquals("\n\n\n\n\n\n\n\n稿", PrompterService.withLeadBlanks("稿"));
        assertEquals("\n稿", PrompterService.withLeadBlanks("\n稿"));
        assertEquals("稿", PrompterService.stripLeadBlanks(PrompterService.withLeadBlanks("稿")));
    }

    @Test public void logKeepsTheLastLines() {
        Diag.bind(app);
        for (int i = 0; i < 450; i++) Diag.log("第 " + i + " 行");
        String log = Diag.readLog(app);
        assertTrue(log.startsWith("（仅显示最后 400 行）\n"));
        assertTrue(log.contains("第 449 行") && !log.contains("第 49 行\n"));
    }

    @Test public void logDialogCopiesAndRefreshes() {
        Store.setGuideDone(app, true);
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        Diag.showLogDialog(a);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String body = Ui.find(d.getWindow().getDecorView(), "主界面启动").getText().toString();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(body, cm.getPrimaryClip().getItemAt(0).getText().toString());
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Ui.idle();
        assertNotSame(d, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("运行日志", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test public void guidePagesLeadToDoneAndSkipEndsIt() {
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<GuideActivity> c = Robolectric.buildActivity(GuideActivity.class).setup();
        GuideActivity g = c.get();
        TextView next = g.findViewById(R.id.guideNext);
        next.performClick();
        assertEquals("① 先开悬浮窗权限", ((TextView) g.findViewById(R.id.guideTitle)).getText().toString());
        ShadowSettings.setCanDrawOverlays(true);
        c.pause().resume();
        assertEquals("○ ● ○", ((TextView) g.findViewById(R.id.guideDots)).getText().toString());
        next.performClick();
        assertEquals("开始使用", next.getText().toString());
        next.performClick();
        assertTrue(g.isFinishing());
        assertTrue(Store.getGuideDone(app));

        Store.setGuideDone(app, false);
        GuideActivity h = Robolectric.setupActivity(GuideActivity.class);
        h.findViewById(R.id.guideSkip).performClick();
        assertTrue(h.isFinishing());
        assertTrue(Store.getGuideDone(app));
    }
}
