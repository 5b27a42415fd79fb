package com.zalsaro.prompter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity a;

    @Before public void open() {
        Store.setGuideDone(app, true);
        PrompterService.overlayShown = false;
        a = Robolectric.setupActivity(MainActivity.class);
    }

    private String text(MainActivity m, int id) { return ((TextView) m.findViewById(id)).getText().toString(); }

    @Test public void scriptSavesAndLoadsBackOnStart() {
        ((EditText) a.findViewById(R.id.edTitle)).setText("开场白");
        ((EditText) a.findViewById(R.id.edText)).setText("第一段\n第二段");
        a.findViewById(R.id.btnSave).performClick();
        MainActivity b = Robolectric.setupActivity(MainActivity.class);
        assertEquals("开场白", text(b, R.id.edTitle));
        assertEquals("第一段\n第二段", text(b, R.id.edText));
        assertEquals("盯叮当提词器  v1.0", text(b, R.id.tvTitleBar));
        assertEquals("1.0", Store.getVer(app));
    }

    @Test public void guideOpensOnFirstRunOnly() {
        assertNull(shadowOf(a).getNextStartedActivity());
        Store.setGuideDone(app, false);
        MainActivity b = Robolectric.setupActivity(MainActivity.class);
        assertEquals(GuideActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void startLeadsToOverlaySettingThenStartsService() {
        ((EditText) a.findViewById(R.id.edText)).setText("未保存也要带上");
        ShadowSettings.setCanDrawOverlays(false);
        a.findViewById(R.id.btnStart).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).getNextStartedActivity().getAction());
        assertNull(shadowOf(a).getNextStartedService());
        ShadowSettings.setCanDrawOverlays(true);
        a.findViewById(R.id.btnStart).performClick();
        assertEquals(PrompterService.ACTION_START, shadowOf(a).getNextStartedService().getAction());
        assertEquals("未保存也要带上", Store.getText(app));
    }

    @Test public void restoreOnlyWhenShownAndStopSendsStop() {
        a.findViewById(R.id.btnRestore).performClick();
        assertNull(shadowOf(a).getNextStartedService());
        assertEquals("提词还没开始", ShadowToast.getTextOfLatestToast());
        PrompterService.overlayShown = true;
        a.findViewById(R.id.btnRestore).performClick();
        Intent mode = shadowOf(a).getNextStartedService();
        assertEquals(PrompterService.ACTION_MODE, mode.getAction());
        assertTrue(mode.getBooleanExtra(PrompterService.EXTRA_ON, false));
        a.findViewById(R.id.btnStop).performClick();
        assertEquals(PrompterService.ACTION_STOP, shadowOf(a).getNextStartedService().getAction());
    }

    @Test public void zoneBarSetsHeightAndStatusShowsIt() {
        SeekBar sb = a.findViewById(R.id.sbZone);
        assertEquals(Store.DEF_ZONE, sb.getProgress());
        shadowOf(sb).getOnSeekBarChangeListener().onProgressChanged(sb, 30, true);
        assertEquals(30, Store.getZoneH(app));
        assertEquals("状态：未开始　提词区高度 30%", text(a, R.id.tvStat));
    }

    private AlertDialog help(int item) {
        a.findViewById(R.id.btnHelp).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void helpOpensGuideLogAndSelfCheck() {
        help(0);
        assertEquals(GuideActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("运行日志", shadowOf(help(1)).getTitle().toString());
        assertEquals("自检结果", shadowOf(help(2)).getTitle().toString());
    }
}
