/*
 * Checks a remote JSON manifest against the installed version code and downloads the advertised
 * APK into app-private storage, with resume and retries. check runs on its own thread, builds an
 * Info from the manifest and reports through CheckCb; the caller can then pass that Info to
 * download, which reports through ProgressCb on its own thread. download keeps three files in one
 * directory (a .part fragment, the finished .apk and a saved ETag), so a later call can resume or
 * reuse earlier work. The static cancelled flag is shared between cancelDownload and the running
 * download loop.
 */
package com.zalsaro.prompter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.PowerManager;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * 自更新：检查远端 version.json、断点续传下载 APK、大小与 sha256 校验。
 */
public class Update {

    /** 检查完成回调。 */
    public interface CheckCb {
        void onNew(Info info);     // 有新版本
        void onNone();             // 已是最新
        void onFail(String msg);   // 检查失败
    }

    /** 远端版本信息（来自 version.json）。 */
    public static class Info {
        public int code;
        public String name = "";
        public String url = "";
        public String notes = "";
        public String sha256 = ""; // APK 的 sha256，下载后校验用
        public long size = 0;      // APK 字节数，用于进度与完整性校验
    }

    /**
     * On API 28+ the long version code is cast to int; older releases read the versionCode field.
     * Any failure yields 0, so check then treats any positive remote code as newer.
     */
    public static int localCode(Context ctx) {
        try {
            PackageInfo p = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return (int) p.getLongVersionCode();
            return p.versionCode;
        } catch (Throwable t) { return 0; }
    }

    /** 当前已装版本名（versionName）；读不到 → "?"。 */
    public static String localName(Context ctx) {
        try {
            PackageInfo p = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return p.versionName != null ? p.versionName : "?";
        } catch (Throwable t) { return "?"; }
    }

    /** 在后台拉 version.json 对比本版本，回调在该后台线程上执行。 */
    public static void check(final Context ctx, final CheckCb cb) {
        new Thread(() -> {
            HttpURLConnection hc = null;
            try {
                String base = Store.getUpdateUrl(ctx);
                // Adds a timestamp parameter, joined with & when the URL already has a query, so
                // each request URL is unique and no cached manifest is served;
                // "a/version.json?ch=x" becomes "a/version.json?ch=x&t=<millis>".
                String url = base + (base.contains("?") ? "&" : "?") + "t=" + System.currentTimeMillis();
                hc = (HttpURLConnection) new URL(url).openConnection();
                hc.setConnectTimeout(6000); hc.setReadTimeout(8000); hc.setUseCaches(false);
                hc.setRequestProperty("Cache-Control", "no-cache"); hc.setRequestProperty("Pragma", "no-cache");
                int c = hc.getResponseCode();
                // A non-200 status ends the check with onFail; the finally block still
                // disconnects.
                if (c != HttpURLConnection.HTTP_OK) { cb.onFail("HTTP " + c); return; }
                InputStream in = hc.getInputStream();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[4096]; int n;
                while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
                in.close();
                // The body is decoded as UTF-8 and parsed whole. A parse error goes to the catch
                // and becomes onFail. Missing keys fall back to the opt* defaults, so a manifest
                // without versionCode gives 0.
                JSONObject j = new JSONObject(new String(bo.toByteArray(), "UTF-8"));
                Info info = new Info();
                info.code = j.optInt("versionCode", 0);
                info.name = j.optString("versionName", "");
                info.url = j.optString("url", "");
                info.notes = j.optString("notes", "");
                info.sha256 = j.optString("sha256", "");
                info.size = j.optLong("size", 0);   // 可选，缺省 0
                // Only a strictly greater code with a non-empty url counts as new; remote 12
                // against local 11 calls onNew, while an equal code or a blank url calls onNone.
                if (info.code > localCode(ctx) && !info.url.isEmpty()) cb.onNew(info);
                else cb.onNone();
            } catch (Throwable t) {
                // Exceptions without a message are reported by their toString instead.
                cb.onFail(t.getMessage() != null ? t.getMessage() : String.valueOf(t));
            } finally {
                if (hc != null) hc.disconnect();
            }
        }).start();
    }

    // ---------- 自动下载 ----------

    public interface ProgressCb {
        void onProgress(int percent, long downloaded, long total);
        void onDone(File apk);
        void onFail(String msg);
    }

    /** 下载取消标志：主线程写、下载线程读。 */
    private static volatile boolean cancelled = false;
    /**
     * Failures 1 to 3 are retried and the fourth IOException is rethrown, so one download makes at
     * most four connection attempts.
     */
    private static final int MAX_RETRY = 3;                  // 下载失败重试上限
    /**
     * 15 * 60 * 1000 = 900000 ms; the lock is acquired with this timeout, so it lapses on its own
     * if the thread never reaches release.
     */
    private static final long WAKE_LOCK_MS = 15 * 60 * 1000; // 下载期间 wake lock 时长上限

    /** 取消当前下载。已下载部分保留在 .part，下次 download 会断点续。 */
    public static void cancelDownload() {
        // Only sets the flag; the download loop reads it before each connection attempt and after
        // each chunk it reads.
        cancelled = true;
    }

    /** 目录兜底：getExternalFilesDir 为 null 时退到 cache/update。 */
    private static File updateDir(Context ctx) {
        // Falls back to the internal cache directory when app-specific external storage is
        // unavailable and this returns null.
        File dir = ctx.getExternalFilesDir("update");
        if (dir == null) dir = new File(ctx.getCacheDir(), "update");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * 在后台下载 info.url 到应用私有目录：断点续传（Range + If-Range）、wake lock、失败重试、可取消。
     * 回调在下载线程上执行。
     */
    public static void download(final Context ctx, final Info info, final ProgressCb cb) {
        // Reset before the worker starts, so a cancel left over from an earlier download does not
        // stop this one.
        cancelled = false;
        new Thread(() -> {
            PowerManager.WakeLock wl = null;
            try {
                File dir = updateDir(ctx);
                final File part = new File(dir, "prompter-latest.apk.part");
                final File apk = new File(dir, "prompter-latest.apk");
                final File etagFile = new File(dir, "prompter-latest.etag");
                // Whether a hash was given decides three things: reuse of an existing apk, the
                // size tolerance in sizeOk, and the final digest check.
                final boolean hashed = info.sha256 != null && !info.sha256.isEmpty();
                // 已有完整 apk 且 sha256 校过 = 直接报完成，不重下；否则删掉重来。
                if (apk.exists() && apk.length() > 0) {
                    // An existing apk is reused only when a hash is given and matches; without a
                    // sha256 it is always deleted and downloaded again. A hashing error counts as
                    // a mismatch.
                    boolean same = false;
                    if (hashed) {
                        try { same = sha256(apk).equalsIgnoreCase(info.sha256); } catch (Throwable ignored) {}
                    }
                    if (same) {
                        cb.onProgress(100, apk.length(), info.size > 0 ? info.size : apk.length());
                        cb.onDone(apk);
                        return;
                    }
                    apk.delete();
                }

                // 存储空间预检：剩余 < APK大小+余量 → 失败提示清理。
                long need = (info.size > 0 ? info.size : 0) + 4L * 1024 * 1024; // +4MB 余量
                try {
                    // need is the manifest size plus 4 MB, or 4 MB alone; with size 30 MB and 20
                    // MB free, the message reports about 14 MB short. If StatFs fails, the check
                    // is skipped.
                    long free = new StatFs(dir.getAbsolutePath()).getAvailableBytes();
                    if (need > 0 && free < need) {
                        cb.onFail("手机存储空间不足（还差约 " + (need - free) / 1024 / 1024 + " MB），清理后再试");
                        return;
                    }
                } catch (Throwable ignored) {}

                // wake lock 防长下载息屏休眠中断（PARTIAL_WAKE_LOCK 只保 CPU 不亮屏）。
                try {
                    PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                    // Failures to create or acquire the lock are ignored, and the download
                    // continues without it.
                    if (pm != null) wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zalsaro:update-dl");
                    if (wl != null) wl.acquire(WAKE_LOCK_MS);
                } catch (Throwable ignored) {}

                // Starts from the manifest size; a Content-Range total from the server replaces it
                // below.
                long total = info.size; // 期望总大小（manifest 给），缺省 0
                int attempt = 0;
                while (true) {
                    if (cancelled) { cb.onFail("已取消（进度已保留，下次接着下）"); return; }
                    // Re-measured on every pass, so a retry resumes from whatever the failed
                    // attempt already wrote.
                    long existing = part.exists() ? part.length() : 0;
                    String ifRange = etagFile.exists() ? readText(etagFile) : "";
                    HttpURLConnection hc = null;
                    try {
                        hc = (HttpURLConnection) new URL(info.url).openConnection();
                        hc.setConnectTimeout(8000); hc.setReadTimeout(20000); hc.setUseCaches(false);
                        hc.setInstanceFollowRedirects(true); // 跟随重定向
                        if (existing > 0) {
                            // With 1048576 bytes on disk this sends "bytes=1048576-". If-Range
                            // with the saved ETag asks the server to send the whole file (200)
                            // instead of the tail if the file has changed.
                            hc.setRequestProperty("Range", "bytes=" + existing + "-");
                            if (ifRange != null && !ifRange.isEmpty()) hc.setRequestProperty("If-Range", ifRange);
                        }
                        int code = hc.getResponseCode();
                        // 416 means the requested start is past the end; the fragment is taken as
                        // complete and goes straight to verification.
                        if (code == 416) break; // 断点已到末尾：片段直接进收尾校验
                        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) throw new IOException("HTTP " + code);
                        boolean append = (code == HttpURLConnection.HTTP_PARTIAL);
                        // A 200 while a fragment exists means the server sent the full file, so
                        // the fragment and ETag are dropped and the stream opens in truncate mode.
                        if (code == HttpURLConnection.HTTP_OK && existing > 0) { part.delete(); etagFile.delete(); existing = 0; } // 服务端返回整包，从头写
                        // ETag 存盘供下次 If-Range。
                        String etag = hc.getHeaderField("ETag");
                        // Overwrites any earlier ETag; the next resume sends it as If-Range.
                        if (etag != null && !etag.isEmpty()) writeText(etagFile, etag);
                        // 总大小：Content-Range 优先，其次 manifest size，再次 Content-Length。
                        String crHdr = hc.getHeaderField("Content-Range");
                        if (crHdr != null && crHdr.contains("/")) {
                            // "bytes 1048576-5242879/5242880" gives total 5242880; a parse failure
                            // keeps the previous total.
                            try { total = Long.parseLong(crHdr.substring(crHdr.lastIndexOf('/') + 1).trim()); } catch (Throwable ignored) {}
                        }
                        // Content-Length is -1 when unknown, and then no progress is reported
                        // during the read.
                        if (total <= 0) total = hc.getContentLength(); // -1 = 未知
                        try (InputStream in = hc.getInputStream();
                             FileOutputStream fos = new FileOutputStream(part, append)) {
                            byte[] buf = new byte[8192]; int n; long downloaded = 0; // 本连接追加的字节（不含 existing）
                            while ((n = in.read(buf)) > 0) {
                                // The unchecked exception leaves the try-with-resources, which
                                // closes both streams, and keeps the bytes already written for the
                                // next resume.
                                if (cancelled) { throw new CancelledException(); }
                                fos.write(buf, 0, n); downloaded += n;
                                // Percent counts earlier bytes too: 2 MB existing plus 1 MB read
                                // of 10 MB reports 30.
                                if (total > 0) cb.onProgress((int) ((existing + downloaded) * 100 / total), existing + downloaded, total);
                            }
                            fos.flush();
                        }
                        // One read that runs to end of stream ends the retry loop.
                        break;
                    } catch (CancelledException ce) {
                        cb.onFail("已取消（进度已保留，下次接着下）");
                        return;
                    } catch (IOException ie) {
                        attempt++;
                        if (attempt > MAX_RETRY) throw ie;
                        // The backoff grows linearly: 1.5 s, 3 s, then 4.5 s. An interrupt during
                        // the sleep leaves the loop and goes on to verification.
                        try { Thread.sleep(attempt * 1500L); } catch (InterruptedException ie2) { break; }
                        // 重试（part 仍在 = Range 续传）
                    } finally {
                        if (hc != null) hc.disconnect();
                    }
                }

                // 完整性：part 大小 vs 期望总大小。
                long got = part.length();
                // Only checked when a total is known; a short fragment stays on disk, so the next
                // download resumes it.
                if (total > 0 && !sizeOk(got, total, hashed))
                    throw new IOException("包不完整（" + got + "/" + total + " 字节），点更新会接着下");
                if (apk.exists()) apk.delete();
                // If the rename fails, the bytes are copied and the fragment is then removed.
                if (!part.renameTo(apk)) { copy(part, apk); part.delete(); }
                // No fragment remains to resume, so the ETag has no further use.
                etagFile.delete();
                // sha256 校验：对不上 = 脏包 → 删掉。
                if (hashed && !sha256(apk).equalsIgnoreCase(info.sha256)) {
                    apk.delete();
                    throw new IOException("包校验失败（sha256 不一致，可能下载不完整）");
                }
                long len = apk.length();
                // With no total known, the file's own length serves for the final 100% report.
                if (total <= 0) total = apk.length();
                cb.onProgress(100, len, total);
                cb.onDone(apk);
            } catch (Throwable t) {
                cb.onFail(t.getMessage() != null ? t.getMessage() : String.valueOf(t));
            } finally {
                // Errors from release are ignored, so they cannot trigger a second callback after
                // onDone or onFail.
                try { if (wl != null) wl.release(); } catch (Throwable ignored) {}
            }
        }).start();
    }

    // ---- 续传内部异常 / 大小校验 / 小 IO 工具 ----
    private static class CancelledException extends RuntimeException {}

    /** 有 sha256 把关时 part 大小落在 ±5% 视为完整；没有则须一字不差。 */
    private static boolean sizeOk(long actual, long expected, boolean hashed) {
        if (expected <= 0) return true; // 无期望大小不比对
        // With a hash, expected 10000000 gives a tolerance of 500000, so 9600000 passes; without
        // one, the sizes must be equal.
        long tol = hashed ? expected / 20 : 0; // 5%
        return Math.abs(actual - expected) <= tol;
    }

    /**
     * Reads at most 512 bytes and trims them; any error returns "", and then no If-Range header is
     * sent.
     */
    private static String readText(File f) {
        try { FileInputStream in = new FileInputStream(f); byte[] b = new byte[(int) Math.min(f.length(), 512)];
            int n = in.read(b); in.close(); return n > 0 ? new String(b, 0, n, "UTF-8").trim() : ""; }
        catch (Throwable t) { return ""; }
    }

    /**
     * Overwrites the file; write failures are ignored and only cost the If-Range check on the next
     * resume.
     */
    private static void writeText(File f, String s) {
        try { FileOutputStream out = new FileOutputStream(f); out.write(s.getBytes("UTF-8")); out.close(); } catch (Throwable ignored) {}
    }

    /**
     * Byte copy used when renaming the finished fragment fails.
     */
    private static void copy(File src, File dst) throws IOException {
        FileInputStream in = new FileInputStream(src); FileOutputStream out = new FileOutputStream(dst);
        byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        out.close(); in.close();
    }

    /** 计算文件 sha256 hex（小写）。 */
    private static String sha256(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        FileInputStream in = new FileInputStream(f);
        byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        in.close();
        StringBuilder sb = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits; callers compare with
        // equalsIgnoreCase, so an uppercase manifest hash still matches.
        for (byte b : md.digest()) sb.append(String.format("%02x", b));
        return sb.toString();
    }

}
