/*
 * Talks to one cloud endpoint over form-encoded POST to keep documents in a shared space:
 * registering or joining a space, then listing, fetching, saving and deleting documents and
 * setting their done, pin and tag flags. Each public method builds an action string and hands it
 * to run, which starts a thread, adds the stored token and space secret, posts to the stored URL
 * and returns the raw body through a RawCb. Each RawCb parses the JSON on that background thread,
 * checks the ok flag, and posts success or failure to the main thread through MAIN. Later requests
 * carry a space field only after ensureSpace or join has stored a secret, and run wipes the stored
 * code and secret when a response asks for a space.
 */
package com.zalsaro.prompter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 云端对接——手机 ↔ 服务器的 JSON 接口。
 *
 * 用法：首次使用先 ensureSpace()，申请到一个 8 位空间码；之后的请求自动带上“空间秘钥”。
 *
 * 所有网络操作在后台线程执行，回调切回主线程。
 */
public final class Cloud {

    /**
     * Bound to the main looper, so every public callback below runs on the UI thread, including
     * failures raised on the background thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private Cloud() { }

    /** 一篇云端稿件。content 仅在“取全文”时填充。 */
    public static class Doc {
        /**
         * Stays 0 when the server omits an id; save treats any id not above 0 as a new document.
         */
        public int id;
        public String title = "";
        /**
         * Only get fills this; items from list keep the empty default.
         */
        public String content = "";
        public String updated = "";
        public boolean done;     // 是否已录制完毕
        public boolean pinned;   // 是否置顶
        public String doneDay = "";   // 标记录制完毕的日期
        public String tag = "";       // 标签，空=无标签
    }

    /**
     * Each callback interface gets exactly one of onOk or onFail per call, always posted through
     * MAIN.
     */
    public interface ListCb { void onOk(List<Doc> items); void onFail(String err); }
    public interface DocCb  { void onOk(Doc doc);        void onFail(String err); }
    public interface Cb     { void onOk(String msg);     void onFail(String err); }
    public interface SpaceCb{ void onOk(String space);   void onFail(String err); }

    /** 原始接口回包回调 + 出错回调。 */
    private interface RawCb { void onRaw(String body); void onErr(String err); }

    /** 确保本机有空间码；没有就向服务器申请一个。 */
    public static void ensureSpace(final Context c, final SpaceCb cb) {
        // The network is skipped only when both code and secret are stored; if either one is
        // blank, a new space is registered. The result is posted rather than called directly, so
        // the callback is asynchronous either way.
        if (!Store.getSpaceSecret(c).isEmpty() && !Store.getSpaceCode(c).isEmpty()) {
            MAIN.post(new Runnable() { public void run() { cb.onOk(Store.getSpaceCode(c)); } });
            return;
        }
        run(c, "action=register", true, new RawCb() {
            public void onRaw(String body) {
                try {
                    JSONObject o = new JSONObject(body);
                    if (!o.optBoolean("ok")) { failSpace(cb, o.optString("error", "申请空间失败")); return; }
                    final String code = o.optString("code", "");
                    final String secret = o.optString("secret", "");
                    // A reply with ok true but a missing code or secret is still a failure, and
                    // nothing is stored in that case.
                    if (code.isEmpty() || secret.isEmpty()) { failSpace(cb, "服务器没返回空间码"); return; }
                    // Both values are stored before onOk is posted, so later requests made from
                    // the callback already carry the new secret.
                    Store.setSpaceCode(c, code);
                    Store.setSpaceSecret(c, secret);
                    MAIN.post(new Runnable() { public void run() { cb.onOk(code); } });
                } catch (Exception e) { failSpace(cb, "解析空间信息失败：" + e); }
            }
            public void onErr(String err) { failSpace(cb, err); }
        });
    }

    /** 用 8 位空间码加入该空间，拿到秘钥。 */
    public static void join(final Context c, String inputCode, final SpaceCb cb) {
        // Everything except ASCII letters and digits is dropped and the rest is upper-cased; for
        // example "ab12-cd34" becomes "AB12CD34", which has 8 characters and passes. Because only
        // alphanumerics remain, the code can be appended to the form below without URL encoding.
        final String code = inputCode == null ? "" : inputCode.replaceAll("[^0-9A-Za-z]", "").toUpperCase();
        if (code.length() != 8) {
            MAIN.post(new Runnable() { public void run() { cb.onFail("空间码是 8 位（字母+数字），请再检查一下"); } });
            return;
        }
        run(c, "action=join&code=" + code, true, new RawCb() {
            public void onRaw(String body) {
                try {
                    JSONObject o = new JSONObject(body);
                    if (!o.optBoolean("ok")) { failSpace(cb, o.optString("error", "加入失败")); return; }
                    final String secret = o.optString("secret", "");
                    if (secret.isEmpty()) { failSpace(cb, "服务器没返回空间密钥"); return; }
                    // The normalized code is stored, not the raw input, and it is stored only
                    // after the server has returned a secret.
                    Store.setSpaceCode(c, code);
                    Store.setSpaceSecret(c, secret);
                    MAIN.post(new Runnable() { public void run() { cb.onOk(code); } });
                } catch (Exception e) { failSpace(cb, "解析结果失败：" + e); }
            }
            public void onErr(String err) { failSpace(cb, err); }
        });
    }

    /** 取云端稿件列表。 */
    public static void list(Context c, final ListCb cb) {
        run(c, "action=list", false, new RawCb() {
            public void onRaw(String body) {
                try {
                    JSONObject o = new JSONObject(body);
                    if (!o.optBoolean("ok")) { fail(cb, o.optString("error", "接口返回失败")); return; }
                    final List<Doc> out = new ArrayList<>();
                    // A reply without a docs array yields an empty list rather than a failure.
                    JSONArray arr = o.optJSONArray("docs");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject d = arr.optJSONObject(i);
                            // Entries that are not JSON objects are skipped silently, so the list
                            // may be shorter than the array.
                            if (d == null) continue;
                            Doc doc = new Doc();
                            doc.id = d.optInt("id");
                            doc.title = d.optString("title", "");
                            doc.updated = d.optString("updated", "");
                            // Only the integer 1 counts as true; a missing field or any other
                            // number leaves the flag false.
                            doc.done = d.optInt("done", 0) == 1;
                            doc.pinned = d.optInt("pinned", 0) == 1;
                            doc.doneDay = d.optString("done_day", "");
                            doc.tag = d.optString("tag", "");
                            out.add(doc);
                        }
                    }
                    MAIN.post(new Runnable() { public void run() { cb.onOk(out); } });
                } catch (Exception e) { fail(cb, "解析列表失败：" + e); }
            }
            public void onErr(String err) { fail(cb, err); }
        });
    }

    /** 取指定编号稿件的全文。 */
    public static void get(Context c, int id, final DocCb cb) {
        run(c, "action=get&id=" + id, false, new RawCb() {
            public void onRaw(String body) {
                try {
                    JSONObject o = new JSONObject(body);
                    if (!o.optBoolean("ok")) { fail(cb, o.optString("error", "接口返回失败")); return; }
                    JSONObject d = o.optJSONObject("doc");
                    if (d == null) { fail(cb, "稿件不存在"); return; }
                    // Only id, title and content are filled here; done, pinned, tag and the dates
                    // keep their defaults.
                    final Doc doc = new Doc();
                    doc.id = d.optInt("id");
                    doc.title = d.optString("title", "");
                    doc.content = d.optString("content", "");
                    MAIN.post(new Runnable() { public void run() { cb.onOk(doc); } });
                } catch (Exception e) { fail(cb, "解析稿件失败：" + e); }
            }
            public void onErr(String err) { fail(cb, err); }
        });
    }

    /** 保存（新建或更新）。id 不大于 0 时不带编号。 */
    public static void save(Context c, final int id, String title, String content, final Cb cb) {
        try {
            StringBuilder sb = new StringBuilder("action=save");
            // With an id of 0 or less, no id is sent, and the server is left to create a new
            // document.
            if (id > 0) sb.append("&id=").append(id);
            sb.append("&title=").append(URLEncoder.encode(title, "UTF-8"));
            sb.append("&content=").append(URLEncoder.encode(content, "UTF-8"));
            run(c, sb.toString(), true, new RawCb() {
            public void onRaw(String body) {
                try {
                    JSONObject o = new JSONObject(body);
                    if (!o.optBoolean("ok")) { failCb(cb, o.optString("error", "保存失败")); return; }
                    // Falls back to the id that was passed in when the reply has none. For
                    // example, saving with id 0 when the server answers id 17 reports "编号 17", but
                    // a reply without an id reports 0.
                    final int newId = o.optInt("id", id);
                    MAIN.post(new Runnable() { public void run() { cb.onOk("已保存到云端（编号 " + newId + "）"); } });
                } catch (Exception e) { failCb(cb, "解析保存结果失败：" + e); }
            }
            public void onErr(String err) { failCb(cb, err); }
        });
        } catch (Exception e) { failCb(cb, "编码失败：" + e); }
    }

    /** 删除指定编号的稿件。 */
    public static void delete(Context c, int id, final Cb cb) {
        // No check is made on id here; any value is sent as is and the server's ok flag decides
        // the outcome.
        run(c, "action=delete&id=" + id, true, new RawCb() {
            public void onRaw(String body) {
                try {
                    JSONObject o = new JSONObject(body);
                    if (!o.optBoolean("ok")) { failCb(cb, o.optString("error", "删除失败")); return; }
                    MAIN.post(new Runnable() { public void run() { cb.onOk("已删除"); } });
                } catch (Exception e) { failCb(cb, "解析删除结果失败：" + e); }
            }
            public void onErr(String err) { failCb(cb, err); }
        });
    }

    /** 标记/取消该云端稿件已录制完毕。 */
    public static void toggleDone(Context c, int id, final boolean val, final Cb cb) {
        // The boolean is sent as 1 or 0, and the success message is chosen from the requested val,
        // not from the reply.
        run(c, "action=done&id=" + id + "&val=" + (val ? 1 : 0), true, new RawCb() {
            public void onRaw(String body) {
                try {
                    JSONObject o = new JSONObject(body);
                    if (!o.optBoolean("ok")) { failCb(cb, o.optString("error", "标记失败")); return; }
                    MAIN.post(new Runnable() { public void run() { cb.onOk(val ? "已标记录制完毕" : "已取消标记"); } });
                } catch (Exception e) { failCb(cb, "解析标记结果失败：" + e); }
            }
            public void onErr(String err) { failCb(cb, err); }
        });
    }

    /** 置顶/取消置顶云端稿件。 */
    public static void togglePin(Context c, int id, final boolean val, final Cb cb) {
        run(c, "action=pin&id=" + id + "&val=" + (val ? 1 : 0), true, new RawCb() {
            public void onRaw(String body) {
                try {
                    JSONObject o = new JSONObject(body);
                    if (!o.optBoolean("ok")) { failCb(cb, o.optString("error", "置顶失败")); return; }
                    MAIN.post(new Runnable() { public void run() { cb.onOk(val ? "已置顶" : "已取消置顶"); } });
                } catch (Exception e) { failCb(cb, "解析置顶结果失败：" + e); }
            }
            public void onErr(String err) { failCb(cb, err); }
        });
    }

    /** 给云端稿件设/清标签，传空串=清空。 */
    public static void setTag(Context c, int id, final String val, final Cb cb) {
        try {
            // A null tag is sent as an empty value, the same as an explicit clear, and the message
            // below distinguishes the two cases in the same way.
            run(c, "action=tag&id=" + id + "&val=" + URLEncoder.encode(val == null ? "" : val, "UTF-8"), true, new RawCb() {
                public void onRaw(String body) {
                    try {
                        JSONObject o = new JSONObject(body);
                        if (!o.optBoolean("ok")) { failCb(cb, o.optString("error", "设置标签失败")); return; }
                        MAIN.post(new Runnable() { public void run() {
                            cb.onOk(val == null || val.isEmpty() ? "已清空标签" : "标签已设为「" + val + "」");
                        } });
                    } catch (Exception e) { failCb(cb, "解析标签结果失败：" + e); }
                }
                public void onErr(String err) { failCb(cb, err); }
            });
        } catch (Exception e) { failCb(cb, "编码失败：" + e); }
    }

    private static void fail(final ListCb cb, final String err) { MAIN.post(new Runnable() { public void run() { cb.onFail(err); } }); }
    private static void fail(final DocCb cb, final String err)  { MAIN.post(new Runnable() { public void run() { cb.onFail(err); } }); }
    private static void failCb(final Cb cb, final String err)   { MAIN.post(new Runnable() { public void run() { cb.onFail(err); } }); }
    private static void failSpace(final SpaceCb cb, final String err) { MAIN.post(new Runnable() { public void run() { cb.onFail(err); } }); }

    /**
     * 发一次 POST 请求，自动带上 token 和空间秘钥，原样回传服务器响应体。
     * 服务器提示需要空间时，自动清掉本地空间码和秘钥。
     */
    private static void run(final Context c, final String fields, final boolean needToken, final RawCb cb) {
        // Called on the caller's thread before the worker thread starts.
        Diag.bind(c);
        new Thread("cloud") {
            @Override public void run() {
                HttpURLConnection conn = null;
                try {
                    String url = Store.getCloudUrl(c).trim();
                    // Returns before any connection is opened, so conn stays null and finally has
                    // nothing to disconnect. Like every error path in run, this calls onErr on the
                    // worker thread, and the RawCb implementations post it on to the main thread.
                    if (url.isEmpty()) { cb.onErr("云端地址为空，请先在「云端稿件」里填地址"); return; }
                    String token = Store.getCloudToken(c).trim();
                    String space = Store.getSpaceSecret(c).trim();
                    StringBuilder sb = new StringBuilder(fields);
                    // The token field is always appended, even when empty, while space is added
                    // only once a secret is stored; a join sent while an old secret is still
                    // stored carries that old secret too.
                    sb.append("&token=").append(URLEncoder.encode(token, "UTF-8"));
                    if (!space.isEmpty()) sb.append("&space=").append(URLEncoder.encode(space, "UTF-8"));

                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    // Connecting may take up to 8 seconds and each read may wait up to 15 seconds;
                    // a timeout surfaces as an exception in the catch below.
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(15000);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    byte[] data = sb.toString().getBytes(StandardCharsets.UTF_8);
                    // The declared length is the UTF-8 byte count, not the string length, so
                    // multi-byte titles and content are sent with the right length and without
                    // chunked encoding.
                    conn.setFixedLengthStreamingMode(data.length);
                    OutputStream os = conn.getOutputStream();
                    os.write(data);
                    os.close();

                    int state = conn.getResponseCode();
                    // Any status other than 200 is reported as a failure without reading the body,
                    // so error pages never reach onRaw.
                    if (state != HttpURLConnection.HTTP_OK) { cb.onErr("服务器返回 HTTP " + state); return; }

                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
                    in.close();
                    // The full body is read into memory and decoded as UTF-8 before any check,
                    // because both the space test and the JSON parsing need the whole text.
                    String body = bos.toString("UTF-8");
                    // 服务器提示需要空间时，清掉本地空间码和秘钥。
                    if (body.contains("\"need\":\"space\"")) {
                        // Blanking both values makes the next ensureSpace call register a new
                        // space instead of returning the stored code. The test is a plain
                        // substring match on the raw text, made before parsing, so it applies to
                        // every action's response.
                        Store.setSpaceSecret(c, "");
                        Store.setSpaceCode(c, "");
                    }
                    // The body is handed on even after the space has been cleared, so the caller
                    // still sees the server's ok flag and error text.
                    cb.onRaw(body);
                } catch (Exception e) {
                    Diag.err("云端请求失败：" + e);
                    // The exception is also logged through Diag before the message is passed on.
                    // Exceptions thrown while building the request, connecting or reading all end
                    // here.
                    cb.onErr("网络请求失败：" + e.getMessage() + "（检查手机能否上网、地址是否正确、服务器是否开启 HTTPS）");
                } finally {
                    if (conn != null) {
                        // The connection is always released, whether the request succeeded,
                        // returned early or threw, and any error while disconnecting is ignored.
                        try { conn.disconnect(); } catch (Throwable ignored) { }
                    }
                }
            }
        }.start();
    }
}
