/*
 * Collects diagnostics for the app in one static place: log and err stamp each line with the time
 * and send it to Logcat and, once bind has supplied a Context, to run_log.txt in the app's files
 * directory. install chains a default uncaught-exception handler that logs the crash and then
 * overwrites that file with the stack trace. readLog, envInfo and selfCheck build plain text from
 * the file, device facts and a series of independent checks. showLogDialog and showSelfCheck put
 * that text in a scrollable dialog whose buttons copy it or rebuild it. Call bind early, because
 * file logging stays off until then.
 */
package com.zalsaro.prompter;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/*
 * 诊断器：
 *   1) install() —— 接管全局未捕获异常，把"异常类 + 全堆栈"落盘 run_log.txt。
 *   2) 日志 API（log / err）—— 每条带时间戳，同步 Log.i("PrompterDiag") 并追加到文件；
 *      "运行日志"弹窗展示最近 400 行，并附带应用版本 / Android 版本 / 机型。
 *   3) 一键自检 —— 逐条报"悬浮窗权限/通知权限/WindowManager/服务启动/已存稿件"状态。
 */
public final class Diag {

    /**
     * Line cap applied by readLog when building dialog text; a truncation marker line counts
     * toward it like any other line.
     */
    private static final int MAX_KEEP = 400; // 展示最新行数

    private static volatile boolean installed = false;
    /**
     * Set only by err and reset by clearLastError; the empty string means no error, and both
     * selfCheck and showLogDialog print a placeholder in that case.
     */
    private static volatile String lastError = ""; // 最近一次错误摘要（用于自检/弹窗顶部）

    private Diag() {}

    // ============================================================
    // 全局异常捕获（任何线程的未捕获异常都会到这，并落盘）
    // ============================================================
    public static void install(final Activity activity) {
        // A repeat call returns here, so the handler is never wrapped around itself a second time.
        if (installed) return;
        installed = true;
        // The previous default handler is kept so that, after logging, the crash still reaches it
        // and the platform's normal crash handling runs.
        final Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Only the application context is kept, so no Activity outlives its screen in the handler.
        final Context app = activity.getApplicationContext();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                log("!! 崩溃线程=" + t.getName() + " :: " + describe(e));
                String trace = stackOf(e);
                // dumpFile opens run_log.txt with append off, so after a crash the file holds only
                // this stack trace and the lines appendLine wrote earlier are gone.
                dumpFile(app, trace); // 同步落盘（进程可能马上死）
            } catch (Throwable ignore) {}
            // Logging failures are swallowed above, so delegation always happens; with no earlier
            // handler the process ends itself here.
            if (old != null) old.uncaughtException(t, e);
            else android.os.Process.killProcess(android.os.Process.myPid());
        });
    }

    private static String stackOf(Throwable e) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(bo);
        // Printing into an in-memory stream captures the full trace, including any cause chains,
        // as a single string.
        e.printStackTrace(ps);
        ps.flush();
        return bo.toString();
    }

    private static String describe(Throwable e) {
        String m = e.getMessage();
        // For example "java.lang.IllegalStateException : boom"; with a null message only the class
        // name is returned.
        return e.getClass().getName() + (m == null ? "" : " : " + m);
    }

    // ============================================================
    // 文件落盘（filesDir/run_log.txt）
    // ============================================================
    private static File logFile(Context ctx) {
        File dir = ctx.getFilesDir();
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, "run_log.txt");
    }

    /** 把一段文本落盘（覆盖写，用于异常堆栈） */
    private static void dumpFile(Context ctx, String text) {
        try {
            FileOutputStream fos =
                new FileOutputStream(logFile(ctx), false);
            fos.write(text.getBytes("UTF-8"));
            fos.close();
        } catch (Throwable ignore) {}
    }

    // ============================================================
    // 日志 API
    // ============================================================
    /** 写一行中文诊断（带时间戳）。自动追加到文件 + Logcat */
    public static void log(String m) {
        // A new SimpleDateFormat is made per call because that class keeps mutable state, and log
        // can run on any thread, the crash handler's included.
        String line = new SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                .format(new Date()) + "  " + m;
        // A Logcat failure is swallowed so that the file append below still runs.
        try { Log.i("PrompterDiag", line); } catch (Throwable ignore) {}
        appendLine(line);
    }

    /** 记一条错误（作为"最近一次错误"显示在自检和弹窗顶部） */
    public static void err(String m) {
        lastError = m;
        log("!! " + m);
    }

    /**
     * Synchronized on the class so concurrent log calls cannot interleave the size check with the
     * write.
     */
    private static synchronized void appendLine(String line) {
        try {
            Context ctx = appContext;
            // appContext is set only by bind, so every line logged before bind reaches Logcat
            // alone.
            if (ctx == null) return; // 未绑定 Context 前，仅走 Logcat
            File f = logFile(ctx);
            // 日志过长时（>200KB）清空重写，避免无限增长
            StringBuilder sb = new StringBuilder();
            // Threshold is 204800 bytes, checked before writing: a file of 204801 bytes is
            // reopened with append off and replaced by the marker plus this one line, while at
            // 204800 or less the line is simply appended.
            boolean tooLong = f.exists() && f.length() > 200 * 1024;
            if (tooLong) {
                sb.append("(日志过长已截断)\n");
            }
            sb.append(line).append('\n');
            FileOutputStream fos =
                new FileOutputStream(f, !tooLong);
            fos.write(sb.toString().getBytes("UTF-8"));
            fos.close();
        } catch (Throwable ignore) {}
    }

    private static volatile Context appContext;

    /** 绑定 Context 以便 appendLine 写文件 */
    public static void bind(Context ctx) {
        if (ctx == null) return;
        // Storing the application context rather than the caller's keeps this static field from
        // holding an Activity.
        appContext = ctx.getApplicationContext();
    }

    // ============================================================
    // 读取展示（弹窗用）
    // ============================================================
    public static String readLog(Context ctx) {
        try {
            File f = logFile(ctx);
            if (!f.exists()) return "（暂无日志）";
            // The buffer is sized to the file length; the loop reads until it is full or read
            // returns nothing more, and n records the bytes actually read, so only those are
            // decoded.
            byte[] buf = new byte[(int) f.length()];
            FileInputStream fis =
                new FileInputStream(f);
            int n = 0, r;
            while (n < buf.length && (r = fis.read(buf, n, buf.length - n)) > 0) n += r;
            fis.close();
            String text = new String(buf, 0, n, "UTF-8");
            // 只展示最新 MAX_KEEP 行（避免弹窗过长卡顿）
            String[] lines = text.split("\n");
            if (lines.length <= MAX_KEEP) return text;
            StringBuilder sb = new StringBuilder("（仅显示最后 " + MAX_KEEP + " 行）\n");
            for (int i = lines.length - MAX_KEEP; i < lines.length; i++) {
                sb.append(lines[i]);
                sb.append('\n');
            }
            return sb.toString();
        } catch (Throwable e) {
            // Any failure becomes a message string, so the dialogs still open with something to
            // show.
            return "（读取失败：" + e + "）";
        }
    }

    // ============================================================
    // 环境信息（贴在日志/自检头部）
    // ============================================================
    public static String envInfo(Context ctx) {
        StringBuilder sb = new StringBuilder();
        sb.append("版本: ").append(Store.getVer(ctx)).append('\n');
        sb.append("系统: ").append(Build.MANUFACTURER)
          .append(' ').append(Build.MODEL).append('\n');
        sb.append("Android: ").append(Build.VERSION.RELEASE)
          .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        // The overlay query is wrapped so a failure is written into the text instead of aborting
        // envInfo.
        try {
            sb.append("可以悬浮: ").append(canDrawText(ctx)).append('\n');
        } catch (Throwable e) {
            sb.append("可以悬浮: 查询失败 ").append(e).append('\n');
        }
        return sb.toString();
    }

    private static String canDrawText(Context ctx) {
        return String.valueOf(Settings.canDrawOverlays(ctx));
    }

    // ============================================================
    // 一键自检 —— 逐条报结果
    // ============================================================
    public static String selfCheck(final Context ctx) {
        // Each numbered check sits in its own try, so one failure becomes a single line of the
        // report and the remaining checks still run.
        StringBuilder sb = new StringBuilder();
        sb.append("=== 悬浮提词器 自检 ===\n");
        sb.append(envInfo(ctx)).append('\n');

        // ① 悬浮窗权限
        try {
            boolean can = Settings.canDrawOverlays(ctx);
            sb.append("① 悬浮窗权限: ").append(can ? "OK" : "未开启（去设置里开）").append('\n');
        } catch (Throwable e) {
            sb.append("① 悬浮窗权限: 查询异常 ").append(e).append('\n');
        }

        // ② 通知权限（Android 13+ 才有）
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                boolean n = ctx.checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
                sb.append("② 通知权限: ").append(n ? "OK" : "未开启（不影响悬浮窗）").append('\n');
            } else {
                sb.append("② 通知权限: 本版本无需\n");
            }
        } catch (Throwable e) {
            sb.append("② 通知权限: 检查异常 ").append(e).append('\n');
        }

        // ③ WindowManager
        try {
            WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            sb.append("③ WindowManager: ").append(wm == null ? "为 null（异常）" : "OK").append('\n');
        } catch (Throwable e) {
            sb.append("③ WindowManager: 获取失败 ").append(e).append('\n');
        }

        // ④ 提词服务能否启动
        try {
            // The self-check is not read-only: it really asks the service to start, and whether
            // that worked shows up only in later log lines.
            PrompterService.start(ctx);
            sb.append("④ 启动服务: 已发出指令（结果见运行日志）\n");
        } catch (Throwable e) {
            sb.append("④ 启动服务: 失败 ").append(e).append('\n');
        }

        // ⑤ 稿件存储
        try {
            // Counts characters after trimming whitespace; if getText returns null, trim throws
            // and check ⑤ reports a read failure instead.
            int len = Store.getText(ctx).trim().length();
            sb.append("⑤ 已存稿件: ").append(len).append(" 字\n");
        } catch (Throwable e) {
            sb.append("⑤ 已存稿件: 读取失败 ").append(e).append('\n');
        }

        sb.append("\n=== 最近错误 ===\n").append(lastError.isEmpty() ? "（无）" : lastError).append('\n');
        return sb.toString();
    }

    // ============================================================
    // 弹窗工具：显示文本 + 复制到剪贴板 + 刷新
    // ============================================================
    public static void showLogDialog(final Activity a) {
        // Combines device info, the last error and the visible tail of the log file into one body.
        String body = envInfo(a) + "\n===== 最近错误 =====\n"
                + (lastError.isEmpty() ? "（无）" : lastError) + "\n\n===== 运行日志 =====\n"
                + readLog(a);
        showTextDialog(a, "运行日志", body);
    }

    public static void showSelfCheck(final Activity a) {
        String body;
        try {
            // A failure outside selfCheck's per-check tries still produces a dialog, with the
            // error in place of the report.
            body = selfCheck(a);
        } catch (Throwable e) {
            body = "自检本身失败：" + e;
        }
        showTextDialog(a, "自检结果", body + "\n\n===== 运行日志 =====\n" + readLog(a));
    }

    private static void showTextDialog(final Activity a, String title, final String body) {
        TextView tv = new TextView(a);
        tv.setText(body);
        tv.setTextSize(11);
        tv.setPadding(36, 36, 36, 36);
        // Selectable text lets the user copy part of the report; the Copy button copies all of it.
        tv.setTextIsSelectable(true);
        ScrollView sv = new ScrollView(a);
        sv.addView(tv);

        new AlertDialog.Builder(a)
            .setTitle(title)
            .setView(sv)
            .setPositiveButton("复制", (d, w) -> {
                try {
                    ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the body captured when this dialog was built, not the current file
                    // contents.
                    cm.setPrimaryClip(ClipData.newPlainText("prompter_log", body));
                    Toast.makeText(a, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
                } catch (Throwable ignore) {}
            })
            .setNeutralButton("刷新", (d, w) -> {
                // Refresh chooses what to rebuild by matching the title against the self-check
                // title literal, so that text must stay identical to the one passed in
                // showSelfCheck; any other title rebuilds the log dialog as a new dialog.
                if ("自检结果".equals(title)) showSelfCheck(a);
                else showLogDialog(a);
            })
            .setNegativeButton("关闭", null)
            .show();
    }

    /** 清掉最近错误 */
    public static void clearLastError() { lastError = ""; }

    /** 取最近一次错误摘要 */
    public static String getLastError() { return lastError; }
}
