package com.zalsaro.prompter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PrompterServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ServiceController<PrompterService> svc;
    private View overlay;
    private PrompterView pv;

    @Before public void start() {
        Store.setText(app, "第一句\n第二句");
        svc = Robolectric.buildService(PrompterService.class,
                new Intent(app, PrompterService.class).setAction(PrompterService.ACTION_START)).create().startCommand(0, 1);
        overlay = Ui.windows(svc.get()).get(0);
        pv = overlay.findViewById(R.id.prompter);
    }

    private void send(String action, boolean on) {
        svc.withIntent(new Intent(app, PrompterService.class).setAction(action)
                .putExtra(PrompterService.EXTRA_ON, on)).startCommand(0, 2);
    }

    @Test public void overlayScrollsTheScriptAndSavesItOnExit() {
        assertTrue(PrompterService.overlayShown);
        assertEquals("\n\n\n\n\n\n\n\n第一句\n第二句", pv.getText());
        View control = overlay.findViewById(R.id.control);
        assertEquals(View.GONE, control.getVisibility());
        send(PrompterService.ACTION_MODE, true);
        assertEquals(View.VISIBLE, control.getVisibility());
        TextView play = overlay.findViewById(R.id.btnPlay);
        play.performClick();
        assertTrue(pv.isPlaying());
        assertEquals("暂停", play.getText().toString());
        play.performClick();
        assertEquals("开始", play.getText().toString());
        overlay.findViewById(R.id.btnHide).performClick();
        assertEquals(View.GONE, control.getVisibility());
        pv.performClick();
        assertEquals(View.VISIBLE, control.getVisibility());
        // With the control bar open, touches outside the overlay still reach the app below.
        assertTrue((((WindowManager.LayoutParams) overlay.getLayoutParams()).flags
                & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) != 0);

        pv.setOffsetY(40);
        overlay.findViewById(R.id.btnExit).performClick();
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        svc.destroy();
        assertFalse(PrompterService.overlayShown);
        assertTrue(Ui.windows(svc.get()).isEmpty());
        assertEquals("第一句\n第二句", Store.getText(app));
        assertEquals(40f, Store.getY(app), 0f);
    }

    @Test public void notificationActionsDrivePlayback() {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        StringBuilder titles = new StringBuilder();
        for (Notification.Action a : n.actions) titles.append(a.title).append(' ');
        assertEquals("开始 暂停 回顶 停止 ", titles.toString());
        send(PrompterService.ACTION_PLAY, false);
        assertTrue(pv.isPlaying());
        send(PrompterService.ACTION_PAUSE, false);
        assertFalse(pv.isPlaying());
        pv.setOffsetY(30);
        send(PrompterService.ACTION_REWIND, false);
        assertEquals(0f, pv.getOffsetY(), 0f);
        send(PrompterService.ACTION_STOP, false);
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
    }

    @Test public void biggerTextScalesSpeedWithinItsLimit() {
        SeekBar size = overlay.findViewById(R.id.sbSize);
        SeekBar speed = overlay.findViewById(R.id.sbSpeed);
        Store.setSize(app, 60);
        shadowOf(size).getOnSeekBarChangeListener().onProgressChanged(size, 120 - PrompterService.SIZE_MIN, true);
        assertEquals(100, Store.getSpeed(app));
        assertEquals(100, speed.getProgress());
        assertEquals("120px", ((TextView) overlay.findViewById(R.id.tSize)).getText().toString());
        Store.setSize(app, 60);
        shadowOf(size).getOnSeekBarChangeListener().onProgressChanged(size, 120 - PrompterService.SIZE_MIN, true);
        assertEquals(160, Store.getSpeed(app));
    }
}
