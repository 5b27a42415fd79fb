/*
 * Draws script text wrapped into lines, with an optional dark rounded plate or shadow behind each
 * line and fade masks at the top and bottom, and scrolls it by a pixel offset. Setters mark the
 * wrap cache dirty, and relayoutText rebuilds lines and lineWs lazily before drawing, touch
 * handling, jumping or starting playback. While playing, the tick runnable reposts itself every 16
 * ms, first counting down whole seconds and then advancing offsetY up to maxOffset. A drag pauses
 * scrolling and resumes it on release, and in control mode a tap jumps to the tapped line.
 */
package com.zalsaro.prompter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;

/**
 * 提词绘制视图：按行分好、自动换行，带深色半透明底板，
 * 上下渐变遮罩，底板透明度可调，左右镜像可开关，
 * 按偏移量平滑滚动，支持可调顶部偏移。
 */
public class PrompterView extends View {

    /**
     * textPaint holds the current text size; in plate mode 2 it also gets a shadow layer, which is
     * cleared again after each line is drawn.
     */
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Both mask paints get a new LinearGradient on every drawMask call, because the gradient bands
     * depend on viewH.
     */
    private final Paint maskTop = new Paint();
    private final Paint maskBot = new Paint();

    // —— 可调参数 ——
    private String text = "";
    private float sizePx = 40f;
    /**
     * relayoutText overwrites this with (int)(sizePx*0.18); for example, size 40 gives 7.
     */
    private int lineGapPx = 0;            // 行间距（按字号换算）
    private float speedPxPerSec = 40f;    // 自动滚动速度
    private int bgAlpha = 110;            // 文字底板透明度（0~255）
    /**
     * Only modes 1 and 2 add anything; any other value draws bare text.
     */
    private int plate = Store.PLATE_BAR;  // 0无 1黑色半透明底板（默认） 2文字投影
    private boolean mirror = false;       // 左右镜像翻转
    /**
     * Pixels scrolled from the top. Drags, ticks and clampOffset keep it within 0..maxOffset.
     */
    private float offsetY = 0;            // 滚动偏移
    private boolean playing = false;
    private int countdown = 0;            // >0 时显示倒计时秒数，0 不显示
    /**
     * Collects frame seconds while the countdown runs; each full second takes one off countdown.
     */
    private float countdownAcc = 0;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Wall-clock time of the previous tick, used to compute each frame's dt.
     */
    private long lastFrame = 0;

    private int viewH = 0;
    private int viewW = 0;
    private boolean controlModeActive = false; // 是否处于控制模式（此时点击可跳段）
    private boolean endVibrated = false;       // 快到结尾是否已震动提醒过（每次重置/重播恢复）
    /**
     * Pushes the first line down and also shrinks the visible height used by maxOffset.
     */
    private int safeTop = 0; // 提词文字的顶部初始偏移

    // 手动拖动
    private float downY = 0, downOffset = 0;
    /**
     * wasPlaying records whether scrolling was running at ACTION_DOWN, so that release can restart
     * it.
     */
    private boolean dragging = false, wasPlaying = false;
    private int touchSlop = 0;

    // 行缓存（按给定字号换行后）
    private final ArrayList<String> lines = new ArrayList<>();
    private final ArrayList<Float> lineWs = new ArrayList<>();
    private float lineH = 0;
    /**
     * The wrap width is viewW minus padX on both sides.
     */
    private float padX = 24f, padY = 20f;
    private boolean layoutDirty = true;   // 标记需要把文本重新按当前字号换行

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!playing) return;
            long now = System.currentTimeMillis();
            // dt is capped at 0.05 s, so a stalled frame cannot make the text jump. A 200 ms gap
            // at 40 px/s moves only 2 px instead of 8.
            float dt = Math.min(0.05f, (now - lastFrame) / 1000f);
            lastFrame = now;
            if (countdown > 0) {
                countdownAcc += dt;
                // With countdown 3, about three seconds of ticks bring it to 0, and scrolling
                // starts on the next tick.
                if (countdownAcc >= 1f) { countdownAcc -= 1f; countdown--; }
                invalidate();
            } else {
                countdownAcc = 0;
                offsetY += speedPxPerSec * dt;
                // Reaching the end pins the offset and clears playing, so the repost below is
                // skipped.
                if (offsetY >= maxOffset()) {       // 自动滚到最底后自动停止
                    offsetY = maxOffset();
                    playing = false;
                }
                maybeVibrateNearEnd();             // 快念完时震动提醒
                invalidate();
            }
            if (playing) handler.postDelayed(this, 16);
        }
    };

    public PrompterView(Context c) { super(c); init(); }
    public PrompterView(Context c, AttributeSet a) { super(c, a); init(); }

    private void init() {
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        setFocusable(false);
        setClickable(true);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /** 上下拖动台词位置；控制模式下轻点跳到所点行；其余轻点交给点击事件 */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Relayout comes first so that maxOffset and jumpToTapY use the current lines.
        if (layoutDirty) relayoutText();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = e.getY(); downOffset = offsetY; dragging = false;
                wasPlaying = playing;
                // Scrolling stops at touch down so the text does not move under the finger.
                if (playing) { playing = false; handler.removeCallbacks(tick); }
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dy = e.getY() - downY;
                if (!dragging) {
                    // Moves within the slop are not treated as a drag, so release still counts as
                    // a tap.
                    if (Math.abs(dy) <= touchSlop) return true;
                    dragging = true;
                }
                // The text follows the finger. With downOffset 300 and dy +50, the offset becomes
                // 250, clamped to 0..maxOffset.
                offsetY = Math.max(0, Math.min(downOffset - dy, maxOffset()));
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    clampOffset();
                    invalidate();
                    if (wasPlaying) resumePlay();   // 拖完继续念
                } else if (e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    // A cancelled gesture is no tap: nothing is jumped to or clicked, and
                    // playback stopped at touch down goes on.
                    if (wasPlaying) resumePlay();
                } else if (controlModeActive && jumpToTapY(downY)) {
                    // 控制模式下：点屏幕任意行 → 跳到那行开始处，并从该处继续念
                    Diag.log("段落跳转 → 从所点位置继续");
                    if (wasPlaying) resumePlay();
                } else {
                    // A plain tap outside control mode goes to the view's click listener.
                    performClick();
                }
                // Cleared so that a later gesture never inherits this resume decision.
                wasPlaying = false;
                return true;
        }
        return super.onTouchEvent(e);
    }

    /** 快到结尾时震动一次提醒（单次，每次重置/重播后恢复） */
    private void maybeVibrateNearEnd() {
        // The speed guard keeps the next division from dividing by zero.
        if (endVibrated || speedPxPerSec <= 0) return;
        // For example, maxOffset 3000, offset 1800 and speed 40 give 30 s, which is within the
        // window, so it vibrates.
        float remainSec = (maxOffset() - offsetY) / speedPxPerSec;
        if (remainSec > 30f) return;            // 最后 30 秒内才震一次
        // Set before fetching the vibrator, so a missing service or an exception does not trigger
        // a retry on every frame.
        endVibrated = true;
        try {
            Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null) return;
            // A one-shot pulse of 320 ms at amplitude 160 on the 1–255 scale.
            v.vibrate(VibrationEffect.createOneShot(320, 160));
            Diag.log("快念完提醒：震动一次（剩余 " + Math.round(remainSec) + " 秒）");
        } catch (Throwable t) { Diag.err("震动提醒失败（忽略）：" + t); }
    }

    // —— 外部控制 ——
    public void setText(String t) { text = t == null ? "" : t; layoutDirty = true; offsetY = 0; endVibrated = false; invalidate(); }
    /**
     * Sizes below 12 px are raised to 12.
     */
    public void setSizePx(float px) { sizePx = Math.max(12, px); layoutDirty = true; invalidate(); }
    /**
     * Speeds below 5 px/s are raised to 5, which also keeps maybeVibrateNearEnd's division
     * positive.
     */
    public void setSpeed(float pxPerSec) { speedPxPerSec = Math.max(5, pxPerSec); }
    public void setBgAlpha(int alpha) { bgAlpha = Math.max(0, Math.min(255, alpha)); invalidate(); }
    public void setPlate(int mode) { plate = mode; invalidate(); }
    public void setMirror(boolean m) { mirror = m; invalidate(); }
    /**
     * Only the lower bound is applied here; the upper bound is applied later by a relayout, a drag
     * or a tick.
     */
    public void setOffsetY(float y) { offsetY = Math.max(0, y); invalidate(); }
    public void setSafeTop(int px) { if (safeTop == px) return; safeTop = Math.max(0, px); invalidate(); }
    /** 按点击的 y 坐标定位到所在行的开头（从那一行继续），供控制模式使用 */
    private boolean jumpToTapY(float tapY) {
        if (lines.isEmpty()) return false;
        if (layoutDirty) relayoutText();
        // Checked again because wrapping can produce no lines when the view has no usable width.
        if (lines.isEmpty()) return false;
        float lh = lineH + lineGapPx;
        int idx = (int) ((tapY + offsetY - padY - safeTop) / lh);
        idx = Math.max(0, Math.min(idx, lines.size() - 1));
        offsetY = Math.max(0, Math.min(idx * lh, maxOffset()));
        endVibrated = false;
        invalidate();
        return true;
    }
    /** 设置倒计时秒数（0=关闭） */
    public void setCountdown(int sec) { countdown = Math.max(0, sec); countdownAcc = 0; invalidate(); }

    /** 按当前字号与视图宽度重新换行 */
    public void relayoutText() {
        // The flag is cleared first, so a call to clampOffset from inside this method cannot start
        // another relayout.
        layoutDirty = false;
        lines.clear();
        // The size must be set before any measureText call below.
        textPaint.setTextSize(sizePx);
        // 行高=字号×1.55，行间距=字号×0.18
        lineH = sizePx * 1.55f;
        // For example, size 86 gives lineH 133.3 and gap 15, a pitch of 148.3 px.
        lineGapPx = (int) (sizePx * 0.18f);
        float maxW = viewW - padX * 2;
        // Before the first layout, viewW is 0, so lines stay empty; maxOffset is then 0 and the
        // offset is pulled back to 0.
        if (maxW <= 0) { clampOffset(); return; }
        // 优先按"\n"分行，空行也保留（段落间留白）
        String[] segments = text.split("\n", -1);
        for (String seg0 : segments) {
            String seg = seg0.trim();
            if (seg.isEmpty()) { lines.add(""); continue; }   // 空行保留
            StringBuilder line = new StringBuilder();
            float lw = 0;
            int i = 0;
            while (i < seg.length()) {
                // Code points are measured whole, so a surrogate pair is never split across lines.
                int cp = seg.codePointAt(i);
                String ch = new String(Character.toChars(cp));
                float w = textPaint.measureText(ch);
                // Greedy wrap. The empty-line test always places at least one character, so a
                // glyph wider than maxW still advances i.
                if (lw + w <= maxW || line.length() == 0) {
                    line.append(ch);
                    lw += w;
                    i += Character.charCount(cp);
                } else {
                    // The overflowing character becomes the start of the next line.
                    lines.add(line.toString());
                    line.setLength(0);
                    line.append(ch);
                    i += Character.charCount(cp);
                    lw = w;
                }
            }
            if (line.length() > 0) lines.add(line.toString());
        }
        // 预先测量每行宽度，绘制时复用
        lineWs.clear();
        // lineWs stays index-aligned with lines; blank lines get width 0 and are not measured.
        for (String l : lines) lineWs.add(l.isEmpty() ? 0f : textPaint.measureText(l));
        clampOffset();
    }

    private float contentHeight() { return lines.size() * (lineH + lineGapPx); }
    private float maxOffset() {
        // With viewH 1000, padY 20 and safeTop 55, the visible height is 905; 20 lines at 69 px
        // give 1380, so the maximum offset is 475.
        return Math.max(0, contentHeight() - (viewH - padY * 2 - safeTop));
    }
    private void clampOffset() { offsetY = Math.max(0, Math.min(offsetY, maxOffset())); }
    public float getMaxOffset() { return maxOffset(); }

    public void resumePlay() { startTicking(false); }

    public void play() { startTicking(true); }

    /** fromStart=true 从头重念（已到底时重置位置）；false 从当前位置继续（如刚拖动完） */
    private void startTicking(boolean fromStart) {
        // Ignored while playing, so tick is never posted twice.
        if (playing) return;
        if (layoutDirty) relayoutText();
        // play() from the end restarts at the top; resumePlay keeps the current position.
        if (fromStart && offsetY >= maxOffset()) offsetY = 0;
        if (fromStart) endVibrated = false;     // 重播后允许再震一次
        playing = true;
        // Resetting lastFrame keeps the first dt near zero instead of counting the idle time.
        lastFrame = System.currentTimeMillis();
        handler.post(tick);
    }
    public void pause() { playing = false; handler.removeCallbacks(tick); }
    public void toggle() { if (playing) pause(); else play(); }
    public void stopAndRewind() { pause(); offsetY = 0; endVibrated = false; invalidate(); }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        viewW = w; viewH = h;
        // Wrapping is deferred to the next draw or touch, which reads the new width.
        layoutDirty = true;
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        // Nothing is drawn until onSizeChanged has supplied the dimensions.
        if (viewW == 0 || viewH == 0) return;
        if (layoutDirty) relayoutText();

        // 左右镜像：以中线水平翻转整块文字画面
        if (mirror) {
            c.save();
            // Scaling by -1 around the centre flips both the text and the masks horizontally.
            c.scale(-1, 1, viewW / 2f, viewH / 2f);
        }
        drawLines(c);
        drawMask(c);
        if (mirror) c.restore();

        // 倒计时大数字不镜像（保证方向对）
        if (countdown > 0) {
            // A new Paint is built on every frame while the countdown is visible.
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(Color.WHITE);
            p.setTextSize(sizePx * 1.6f);
            p.setTextAlign(Paint.Align.CENTER);
            p.setShadowLayer(8, 0, 0, Color.BLACK);
            // Drawn after restore, so the digits stay readable even when mirroring is on.
            c.drawText(String.valueOf(countdown), viewW / 2f, viewH / 2f, p);
        }
    }

    /**
     * 逐行左对齐绘制：
     * 背景底板用带圆角的 RoundRect，宽度随文字内容走（不铺整行宽）
     */
    private void drawLines(Canvas c) {
        if (lines.isEmpty()) return;
        float lh = lineH + lineGapPx;
        // y is the top of the line's text box plus lineH. With padY 20, lineH 62, offset 0 and
        // safeTop 0, y is 82 and the baseline is 102.
        float y = padY + safeTop + lineH - offsetY;
        float baselineAdj = sizePx * 0.5f;
        for (int i = 0; i < lines.size(); i++) {
            // Off-screen lines are skipped but still advance y, so the positions of later lines
            // stay correct.
            if (y < -lineH || y > viewH + lineH) { y += lh; continue; }
            String line = lines.get(i);
            // 空白行（段落间留白）不画文字、不给底板，直接跳过位置累加
            if (line.isEmpty()) { y += lh; continue; }
            float baseline = y + baselineAdj;
            // Falls back to measuring the line if lineWs is shorter than lines.
            float drawW = i < lineWs.size() ? lineWs.get(i) : textPaint.measureText(line);
            if (plate == Store.PLATE_BAR) {
                // 深色半透明底板（自适应宽度，带圆角，紧贴文字）
                bgPaint.setColor(Color.argb(bgAlpha, 0, 0, 0));
                // The plate runs from 0.86×size above the baseline to 0.30×size below it, with 10
                // px beyond the text on each side and an 8 px corner radius.
                c.drawRoundRect(padX - 10, baseline - sizePx * 0.86f,
                        padX + drawW + 10, baseline + sizePx * 0.30f,
                        8, 8, bgPaint);
            } else if (plate == Store.PLATE_SHADOW) {
                // 文字投影
                textPaint.setShadowLayer(6, 0, 2, Color.argb(230, 0, 0, 0));
            }
            // 居左对齐（保证新行起点固定），底板紧贴文字
            c.drawText(line, padX, baseline, textPaint);
            // Cleared after every line so the shadow never carries over to another plate mode.
            textPaint.clearShadowLayer();
            y += lh;
        }
    }

    private void drawMask(Canvas c) {
        // 顶部渐变遮罩，高度取 60 与视图高 1/6 的较小值
        int topY = Math.min(60, viewH / 6);
        maskTop.setShader(new LinearGradient(0, 0, 0, topY,
                Color.argb(255, 0, 0, 0), Color.argb(0, 0, 0, 0), Shader.TileMode.CLAMP));
        c.drawRect(0, 0, viewW, topY, maskTop);
        // 底部渐变
        maskBot.setShader(new LinearGradient(0, viewH - topY, 0, viewH,
                Color.argb(0, 0, 0, 0), Color.argb(255, 0, 0, 0), Shader.TileMode.CLAMP));
        c.drawRect(0, viewH - topY, viewW, viewH, maskBot);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pauses once the view leaves its window, so that play or resumePlay can start it again.
        playing = false;
        handler.removeCallbacks(tick);
    }

    public float getOffsetY() { return offsetY; }
    public String getText() { return text; }
    public boolean isPlaying() { return playing; }
    /** 控制模式下才让点击跳转生效 */
    public void setControlModeActive(boolean active) { this.controlModeActive = active; }
}
