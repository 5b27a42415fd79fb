/*
 * Runs a foreground service that shows a scrolling prompter text in a system overlay window,
 * driven by intents sent through start, stop and send. onCreate posts the foreground notification
 * first; the first START command then builds the overlay once, restoring the saved text, size,
 * speed and other settings from Store into the PrompterView. setControlMode switches between a
 * text-only window that cannot take focus and a focusable window that shows the control bar,
 * rebuilding the layout params each time. onDestroy saves the scroll offset and text back to Store
 * before removing the window.
 */
package com.zalsaro.prompter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * 悬浮提词服务（前台 + 系统悬浮窗）。
 *
 * 操作：点文字 → 展开控制条；控制条上的隐藏按钮 → 收起控制条。
 */
public class PrompterService extends Service {

    /**
     * Action strings are matched in onStartCommand; any action not listed there, including START,
     * falls to the overlay-building branch.
     */
    public static final String ACTION_START = "com.zalsaro.prompter.START";
    public static final String ACTION_STOP = "com.zalsaro.prompter.STOP";
    public static final String ACTION_PLAY = "com.zalsaro.prompter.PLAY";
    public static final String ACTION_PAUSE = "com.zalsaro.prompter.PAUSE";
    public static final String ACTION_REWIND = "com.zalsaro.prompter.REWIND";
    /** 切换控制条显隐。 */
    public static final String ACTION_MODE = "com.zalsaro.prompter.MODE";
    /**
     * Boolean extra read only for ACTION_MODE; a missing extra counts as false and hides the
     * control bar.
     */
    public static final String EXTRA_ON = "on";

    /** 字号范围（px）。 */
    static final int SIZE_MIN = 50;
    /**
     * The size seek bar's progress is offset by SIZE_MIN, so progress 0 means 50 px, and stored
     * sizes are clamped into 50..122 before use.
     */
    static final int SIZE_MAX = 122;

    /**
     * The same id names the channel and is passed to the notification builder, so the two must
     * match.
     */
    private static final String CH_ID = "prompter";
    private static final int NOTIF_ID = 1001;

    /**
     * Stays null if the lookup fails; buildOverlay then throws and setControlMode does nothing.
     */
    private WindowManager wm;
    /**
     * Null until buildOverlay runs and again after onDestroy; onStartCommand uses it so repeated
     * START intents never add a second window.
     */
    private View root;            // 全屏透明容器
    private View controlBar;      // 控制条（点文字展开/隐藏按钮收起）
    /**
     * Refers to the same view as pv; it is kept visible in both modes.
     */
    private View textLayer;
    private PrompterView pv;
    private TextView btnPlay;
    /**
     * Remembered so the keep-awake toggle can reapply the current mode's window flags.
     */
    private boolean controlMode = false;
    private boolean keepAwake = true;
    /** 诊断：悬浮窗是否已成功挂上 / 最近一次错误文案。 */
    public static volatile boolean overlayShown = false;
    public static volatile String lastError = "";

    public static void start(Context c) {
        Diag.bind(c); Diag.log("启动服务 ACTION_START");
        try {
            // On this path the service must reach startForeground, which onCreate does through
            // startForegroundNotification.
            c.startForegroundService(new Intent(c, PrompterService.class).setAction(ACTION_START));
        } catch (Throwable t) {
            Diag.err("startForegroundService 失败，退回 startService：" + t);
            try { c.startService(new Intent(c, PrompterService.class).setAction(ACTION_START)); }
            catch (Throwable t2) { Diag.err("startService 也失败：" + t2); }
        }
    }

    public static void stop(Context c) {
        try { c.startService(new Intent(c, PrompterService.class).setAction(ACTION_STOP)); } catch (Throwable t) { Diag.err("停止服务失败：" + t); }
    }

    public static void send(Context c, String action) {
        try { c.startService(new Intent(c, PrompterService.class).setAction(action)); } catch (Throwable t) { Diag.err("发送动作失败 " + action + "：" + t); }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Diag.bind(this); Diag.log("onCreate");
        try { wm = (WindowManager) getSystemService(WINDOW_SERVICE); }
        catch (Throwable t) { lastError = "取 WindowManager 失败：" + t; Diag.err(lastError); }
        startForegroundNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts a sticky service, and it is treated as
        // START so the overlay is rebuilt.
        String action = intent == null ? ACTION_START : intent.getAction();
        if (action == null) action = ACTION_START;
        Diag.log("onStartCommand " + action);
        switch (action) {
            case ACTION_STOP:
                stopSelf();
                return START_NOT_STICKY;
            case ACTION_PLAY:
                // Playback actions are ignored until the overlay exists, because pv is only set in
                // buildOverlay.
                if (pv != null) pv.play(); return START_STICKY;
            case ACTION_PAUSE:
                if (pv != null) pv.pause(); return START_STICKY;
            case ACTION_REWIND:
                if (pv != null) pv.stopAndRewind(); return START_STICKY;
            case ACTION_MODE:
                setControlMode(intent.getBooleanExtra(EXTRA_ON, false));
                return START_STICKY;
            default:
                // A START command while the window is already up only returns START_STICKY.
                if (root == null) {
                    try {
                        buildOverlay();
                        overlayShown = true;
                        Diag.log("悬浮窗已挂上");
                    } catch (Throwable t) {
                        lastError = "挂悬浮窗失败：" + t;
                        overlayShown = false;
                        Diag.err(lastError);
                        // If the window cannot be attached, the service stops itself, and
                        // onDestroy then runs with root possibly half-initialised.
                        stopSelf();
                    }
                }
                return START_STICKY;
        }
    }

    private void startForegroundNotification() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel ch = new NotificationChannel(CH_ID, "提词器运行中",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("保持悬浮提词窗常驻");
            nm.createNotificationChannel(ch);

            Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification n = new Notification.Builder(this, CH_ID)
                    .setSmallIcon(android.R.drawable.ic_menu_edit)
                    .setContentTitle("悬浮提词器运行中")
                    .setContentText("切到相机即可看到提词")
                    .setOngoing(true)
                    .setContentIntent(pi)
                    .addAction(notifAction(ACTION_PLAY, "开始"))
                    .addAction(notifAction(ACTION_PAUSE, "暂停"))
                    .addAction(notifAction(ACTION_REWIND, "回顶"))
                    .addAction(notifAction(ACTION_STOP, "停止"))
                    .build();
            // From API 29 the foreground type is passed explicitly; older releases use the
            // two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIF_ID, n);
            }
            Diag.log("前台服务已启动");
        } catch (Throwable t) {
            // startForeground 失败时降级为普通服务继续。
            Diag.err("startForeground 失败（降级继续）：" + t);
            // On failure the service leaves the foreground state and carries on as a plain
            // service, so the overlay may still be attempted.
            try { stopForeground(true); } catch (Throwable ignore) {}
        }
    }

    /** 通知栏按钮：点一下把对应动作发回本服务。 */
    private Notification.Action notifAction(String action, String label) {
        PendingIntent p = PendingIntent.getService(this, action.hashCode(),
                new Intent(this, PrompterService.class).setAction(action), PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(null, label, p).build();
    }

    private void buildOverlay() {
        if (wm == null) throw new IllegalStateException("WindowManager 为空");
        // Inflated without a parent because the WindowManager, not a view tree, becomes its host.
        root = LayoutInflater.from(this).inflate(R.layout.overlay, null);
        pv = root.findViewById(R.id.prompter);
        controlBar = root.findViewById(R.id.control);
        btnPlay = root.findViewById(R.id.btnPlay);
        textLayer = pv;

        // 恢复上次的设置
        pv.setText(withLeadBlanks(Store.getText(this)));
        // Stored text gets eight blank lines in front so scrolling starts below the top edge;
        // onDestroy strips them again before saving.
        pv.setSizePx(clampSize(Store.getSize(this)));
        // Writes the clamped size back so later reads in wireControls and the size listener see
        // the same value the view uses.
        Store.setSize(this, clampSize(Store.getSize(this)));
        pv.setSpeed(Store.getSpeed(this));
        pv.setBgAlpha(Store.getAlpha(this));
        pv.setPlate(Store.getPlate(this));
        pv.setMirror(Store.getMirror(this));
        pv.setOffsetY(Store.getY(this));

        keepAwake = Store.getWake(this);
        pv.setControlModeActive(false);

        // 刘海/打孔：把安全区上沿告知渲染层。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // Reports the top inset of a notch or punch-hole to the view, or 0 when there is
                // no cutout, and returns the insets unconsumed so normal layout still sees them.
                root.setOnApplyWindowInsetsListener((v, insets) -> {
                    try {
                        DisplayCutout dc = insets.getDisplayCutout();
                        pv.setSafeTop(dc == null ? 0 : dc.getSafeInsetTop());
                    } catch (Throwable ignore) {}
                    return insets; // 不消费
                });
            } catch (Throwable t) { Diag.err("刘海适配失败（忽略）：" + t); }
        }

        wireControls();

        // 点击文字层展开控制条。
        pv.setOnClickListener(x -> { Diag.log("点击文字层 → 切控制态"); setControlMode(true); });

        // 初始：控制条隐藏。
        setControlMode(false);

        // addView 放最后。
        WindowManager.LayoutParams lp = buildParams(false);
        try {
            // The window is attached only after the listeners and the initial mode have been set.
            wm.addView(root, lp);
        } catch (Throwable t) {
            // TYPE_APPLICATION_OVERLAY 挂不上时换备选类型重试一遍。
            Diag.err("TYPE_APPLICATION_OVERLAY 失败：" + t);
            Diag.log("降级尝试 TYPE_PHONE / TYPE_SYSTEM_ALERT");
            // One retry with the fallback type; if that also throws, the exception reaches
            // onStartCommand, which records it and stops the service.
            lp.type = overlayTypeFallback();
            wm.addView(root, lp);
        }
        Diag.log("addView 成功 type=" + lp.type);
    }

    /** 返回 TYPE_APPLICATION_OVERLAY 之外的首个备选 overlay 类型。 */
    private int overlayTypeFallback() {
        int[] cands = {
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        };
        // Returns the first candidate that is not TYPE_APPLICATION_OVERLAY, which with this order
        // is TYPE_PHONE; the final return is reached only if every candidate is skipped.
        for (int i = 0; i < cands.length; i++) {
            int t = cands[i];
            if (t == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) continue; // 上面已失败
            return t;
        }
        return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    }

    /** 全屏层：宽=屏宽，高=屏幕×区域占比。非控制态加 FLAG_NOT_FOCUSABLE。 */
    private WindowManager.LayoutParams buildParams(boolean control) {
        // The window spans the full width but only the zone height, anchored at the top-left
        // corner.
        int h = screenHeightByZone();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, h, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                (control ? 0 : WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // Keep-screen-on is tied to the window flags, so a change in keepAwake takes effect only
        // when the params are rebuilt and reapplied.
        if (keepAwake) {
            lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        }
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.x = 0; lp.y = 0;
        return lp;
    }

    private int screenHeightByZone() {
        int sh = getResources().getDisplayMetrics().heightPixels;
        // The zone is a percentage of the screen height with a 200 px floor; for example, 2400 px
        // at 30 gives 720 px, and at 5 it gives 120, which is raised to 200.
        return Math.max(200, sh * Store.getZoneH(this) / 100);
    }

    /** 切换控制态：显示/隐藏控制条并更新窗口 flags。 */
    private void setControlMode(boolean on) {
        // Calls made before the overlay exists or after onDestroy are no-ops.
        if (root == null || wm == null) return;
        try {
            controlMode = on;
            // 控制条仅控制态显示；文字层始终可见。
            controlBar.setVisibility(on ? View.VISIBLE : View.GONE);
            textLayer.setVisibility(View.VISIBLE);
            if (pv != null) pv.setControlModeActive(on);
            // Only the height and position from buildParams are kept, because the flags are
            // replaced just below.
            WindowManager.LayoutParams lp = buildParams(on);
            // 非控制态不可获焦点；控制态可获焦点。
            lp.flags = (on
                    ? WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    : WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            if (keepAwake) lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            // Failures here, such as a view that is not attached, are logged, and the previous
            // window state stays as it was.
            wm.updateViewLayout(root, lp);
        } catch (Throwable t) {
            Diag.err("切换控制态失败（on=" + on + "）：" + t);
        }
    }

    private void wireControls() {
        try {
        TextView tSize = controlBar.findViewById(R.id.tSize);
        SeekBar sbSize = controlBar.findViewById(R.id.sbSize);
        TextView tSpeed = controlBar.findViewById(R.id.tSpeed);
        SeekBar sbSpeed = controlBar.findViewById(R.id.sbSpeed);
        ImageButton btnMirror = controlBar.findViewById(R.id.btnMirror);
        // Progress is the size minus SIZE_MIN, matching the newPx = p + SIZE_MIN mapping in the
        // listener.
        sbSize.setProgress(clampSize(Store.getSize(this)) - SIZE_MIN);
        tSize.setText(clampSize(Store.getSize(this)) + "px");
        sbSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean user) {
                // Changes made in code, such as restoring the initial progress, are ignored so
                // they are not written back to Store.
                if (!user) return;
                // The old size is read before the new one is stored, so the speed can be scaled by
                // the ratio of the two.
                int oldPx = clampSize(Store.getSize(PrompterService.this));
                int newPx = p + SIZE_MIN;
                pv.setSizePx(newPx);
                tSize.setText(newPx + "px");
                Store.setSize(PrompterService.this, newPx);
                // 字号变化时速度按 newSize/oldSize 等比调整（限 1..160）。
                if (newPx != oldPx) {
                    int sp = Store.getSpeed(PrompterService.this);
                    // Keeps the scroll rate in step with the text size; for example, speed 40 with
                    // size going from 80 to 100 becomes round(40*100/80) = 50, clamped to 1..160.
                    int newSp = Math.max(1, Math.min(160, Math.round(sp * (float) newPx / oldPx)));
                    if (newSp != sp) {
                        Store.setSpeed(PrompterService.this, newSp);
                        pv.setSpeed(newSp);
                        // Set in code, so the speed listener sees user=false and does not store
                        // the value a second time.
                        sbSpeed.setProgress(newSp);
                        tSpeed.setText(newSp + "px/s");
                    }
                }
            }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {}
        });

        sbSpeed.setProgress(Store.getSpeed(this));
        tSpeed.setText(Store.getSpeed(this) + "px/s");
        sbSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean user) {
                if (!user) return;
                // The progress value is used directly as pixels per second, with no offset.
                pv.setSpeed(p);
                tSpeed.setText(p + "px/s");
                Store.setSpeed(PrompterService.this, p);
            }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {}
        });

        btnPlay.setOnClickListener(v -> {
            // The label is read from pv after toggling, so it always matches the actual play
            // state.
            pv.toggle();
            btnPlay.setText(pv.isPlaying() ? "暂停" : "开始");
        });
        btnMirror.setOnClickListener(v -> {
            // Store holds the mirror state; the new value is flipped from the stored one and then
            // pushed to the view.
            boolean next = !Store.getMirror(this);
            Store.setMirror(this, next);
            pv.setMirror(next);
        });
        TextView btnWake = controlBar.findViewById(R.id.btnWake);
        btnWake.setText(keepAwake ? "常亮开" : "常亮关");
        btnWake.setOnClickListener(v -> {
            keepAwake = !keepAwake;
            Store.setWake(this, keepAwake);
            btnWake.setText(keepAwake ? "常亮开" : "常亮关");
            // 重新应用窗口 flags（含/去 KEEP_SCREEN_ON）
            setControlMode(controlMode);
            Diag.log("录制屏常亮：" + keepAwake);
        });
        controlBar.findViewById(R.id.btnBack).setOnClickListener(v -> {
            pv.stopAndRewind();
            // 回顶不关面板。
        });
        controlBar.findViewById(R.id.btnHide).setOnClickListener(v -> setControlMode(false));
        // Stopping the service leads to onDestroy, which saves progress and removes the window.
        controlBar.findViewById(R.id.btnExit).setOnClickListener(v -> stopSelf());
        } catch (Throwable t) {
            Diag.err("绑定控件失败：" + t);
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first so a status reader stops treating the overlay as shown even if the cleanup
        // below fails.
        overlayShown = false;
        try {
            if (pv != null) {
                // Saves the scroll offset, and the text without its leading blank lines, so the
                // next buildOverlay adds exactly eight again.
                Store.setY(this, pv.getOffsetY());
                Store.setText(this, stripLeadBlanks(pv.getText()));
            }
        } catch (Throwable t) { Diag.err("保存进度失败：" + t); }
        try {
            if (root != null && wm != null) wm.removeView(root);
        } catch (Throwable t) { Diag.err("移除悬浮窗失败：" + t); }
        // Nulling these makes later setControlMode calls and playback actions no-ops.
        root = null; pv = null; controlBar = null;
        Diag.log("onDestroy");
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * Number of newline characters put before the text; withLeadBlanks sizes its buffer with it.
     */
    static final int LEAD_BLANKS = 8;

    /** 文首前置 LEAD_BLANKS 个空行；已以换行开头的文本不变。 */
    static String withLeadBlanks(String t) {
        // Null or empty text is returned unchanged, so the view may receive null.
        if (t == null || t.isEmpty()) return t;
        // Any text that already starts with a newline is left alone, so the padding is never added
        // twice.
        if (t.startsWith("\n")) return t;
        StringBuilder sb = new StringBuilder(t.length() + LEAD_BLANKS);
        for (int i = 0; i < LEAD_BLANKS; i++) sb.append('\n');
        sb.append(t);
        return sb.toString();
    }

    /** 去文首换行：保存时还原原文，避免累积。 */
    static String stripLeadBlanks(String t) {
        // A null text is saved as an empty string.
        if (t == null) return "";
        while (t.startsWith("\n")) t = t.substring(1);
        return t;
    }

    private static int clampSize(int px) {
        // For example, 30 becomes 50, 90 stays 90, and 200 becomes 122.
        return Math.max(SIZE_MIN, Math.min(SIZE_MAX, px));
    }

}
