package com.zalsaro.prompter;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Test helpers: wait for background work to land on the main thread, find views by their text. */
final class Ui {
    private Ui() {}

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Lets the overlay's frames run in real time, since PrompterView measures them with the wall clock. */
    static void frames(int ms) throws InterruptedException {
        for (int t = 0; t < ms; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The windows added through this context's WindowManager, such as the overlay. */
    static List<View> windows(Context c) {
        return ((ShadowWindowManagerImpl) Shadow.extract(c.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The first TextView (buttons included) under root whose text contains s, or null. */
    static TextView find(View root, String s) {
        return (TextView) first(root, v -> v instanceof TextView && ((TextView) v).getText().toString().contains(s));
    }

    /** The first view under root, root included, that matches, or null. */
    static View first(View root, Predicate<View> match) {
        if (match.test(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = first(((ViewGroup) root).getChildAt(i), match);
                if (v != null) return v;
            }
        }
        return null;
    }

    static void click(View root, String s) {
        TextView t = find(root, s);
        if (t == null) throw new AssertionError("no view with text " + s);
        t.performClick();
        idle();
    }

    /** Types into the open one-line dialog (MainActivity.ask) and confirms it. */
    static void answer(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) first(d.getWindow().getDecorView(), v -> v instanceof EditText)).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
