package com.zalsaro.prompter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrompterViewTest {
    private PrompterView pv;
    private final float pitch = 50 * 1.55f + 9; // line height and gap at 50 px

    @Before public void make() {
        pv = new PrompterView(RuntimeEnvironment.getApplication());
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 20; i++) s.append("第").append(i).append("行\n");
        pv.setText(s.toString().trim());
        pv.setSizePx(50);
        pv.layout(0, 0, 400, 300);
        pv.relayoutText();
    }

    private void touch(int action, float y) { pv.onTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0)); }

    @Test public void countdownHoldsThenScrollStopsAtTheEnd() throws Exception {
        pv.setSpeed(1000);
        pv.setCountdown(1);
        pv.play();
        Ui.frames(600);
        assertEquals(0f, pv.getOffsetY(), 0f);
        Ui.frames(3000);
        assertFalse(pv.isPlaying());
        assertEquals(pv.getMaxOffset(), pv.getOffsetY(), 0f);
        pv.play(); // from the end, play starts again at the top
        assertTrue(pv.isPlaying());
        assertTrue(pv.getOffsetY() < pitch);
        pv.stopAndRewind();
        assertFalse(pv.isPlaying());
        assertEquals(0f, pv.getOffsetY(), 0f);
    }

    @Test public void tapJumpsToTheLineOnlyInControlMode() {
        boolean[] clicked = {false};
        pv.setOnClickListener(v -> clicked[0] = true);
        touch(MotionEvent.ACTION_DOWN, 20 + 3 * pitch + 5);
        touch(MotionEvent.ACTION_UP, 20 + 3 * pitch + 5);
        assertTrue(clicked[0]);
        assertEquals(0f, pv.getOffsetY(), 0f);
        pv.setControlModeActive(true);
        touch(MotionEvent.ACTION_DOWN, 20 + 3 * pitch + 5);
        touch(MotionEvent.ACTION_UP, 20 + 3 * pitch + 5);
        assertEquals(3 * pitch, pv.getOffsetY(), 0.01f);
    }

    @Test public void dragMovesWithinTheTextAndResumesPlay() {
        pv.play();
        touch(MotionEvent.ACTION_DOWN, 200);
        assertFalse(pv.isPlaying());
        touch(MotionEvent.ACTION_MOVE, -5000);
        assertEquals(pv.getMaxOffset(), pv.getOffsetY(), 0f);
        touch(MotionEvent.ACTION_MOVE, 5000);
        assertEquals(0f, pv.getOffsetY(), 0f);
        touch(MotionEvent.ACTION_UP, 5000);
        assertTrue(pv.isPlaying());
    }
}
