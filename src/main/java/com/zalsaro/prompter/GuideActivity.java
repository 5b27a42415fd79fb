/*
 * Runs a three-page first-use guide on one layout, with render swapping title, body, dot indicator
 * and button label according to the page index. On page 0 the main button sends the user to the
 * overlay-permission settings, and onResume advances once the permission is granted. Skip, the
 * last page's button, or any exception during setup all go through finishGuide, which records
 * completion in Store and closes the Activity.
 */
package com.zalsaro.prompter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

/**
 * 引导页（3 页）：
 *  ① 先开悬浮窗权限（主动引导跳系统设置）
 *  ② 录第一条稿件
 *  ③ 云端同步
 *
 * 完成 / 跳过 → Store.setGuideDone(true) → 关闭引导页。
 * 初始化出任何异常也按"完成"处理，避免白屏卡死。
 */
public class GuideActivity extends Activity {

    private static final int PAGES = 3;
    /**
     * Current page, 0 to PAGES-1; render resets any out-of-range value to 0.
     */
    private int page = 0;

    private TextView tvTitle, tvBody, tvDots;
    private Button btnNext, btnSkip;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        try {
            setContentView(R.layout.activity_guide);
            tvTitle = findViewById(R.id.guideTitle);
            tvBody  = findViewById(R.id.guideBody);
            tvDots  = findViewById(R.id.guideDots);
            btnNext = findViewById(R.id.guideNext);
            btnSkip = findViewById(R.id.guideSkip);

            btnNext.setOnClickListener(v -> {
                // Page 0 does not advance on click; advancing happens in onResume after the
                // permission is granted, or in openOverlaySettings when the settings screen cannot
                // be opened.
                if (page == 0) {
                    openOverlaySettings();      // 第 1 页：按钮 = 去开启权限
                } else if (page < PAGES - 1) {
                    page++; render();
                } else {
                    finishGuide();              // 第 3 页：按钮 = 开始使用
                }
            });
            btnSkip.setOnClickListener(v -> finishGuide());
            render();
        } catch (Throwable e) {
            // 兜底：引导页出任何问题都直接结束引导，绝不卡白屏
            Diag.err("引导页异常，跳过：" + e);
            // A setup failure is treated as completion, so the user gets out of the guide instead
            // of being left on a blank screen.
            finishGuide();
        }
    }

    /** 从系统设置返回时（onResume）权限已开则自动推进到下一页 */
    @Override protected void onResume() {
        super.onResume();
        try {
            // onResume also runs right after onCreate, so if the permission is already granted on
            // first show the guide opens on page 1; only page 0 is ever moved here.
            if (page == 0 && Settings.canDrawOverlays(this)) {
                page = 1; render();
            }
        } catch (Throwable ignore) {}
    }

    private void render() {
        String[] titles = {
            "① 先开悬浮窗权限",
            "② 录第一条稿件",
            "③ 云端稿件同步"
        };
        String[] bodies = {
            "提词文字要浮在相机画面上，需要「显示在其他应用上层」权限。\n\n"
            + "点下方按钮，在系统设置里找到「盯叮当提词器」并打开开关，返回后会进入下一步。",
            "回到主界面粘贴稿件 → 点「开始提词」→ 切到相机 App，文字就浮在画面上了。\n\n"
            + "轻点文字出控制条（可暂停、调字号速度）；控制态下点文字某一行 = 直接跳到那一段。\n\n"
            + "快念完时手机会轻震一下提醒。",
            "「云端稿件」里设一个空间码，手机和电脑网页 cloud.example/tcq/ 的稿件就能互通。\n\n"
            + "勾选「已录制」自动记日期、沉底分组；长按稿件打「保险 / 业委会」标签，一眼看清录到哪。\n\n"
            + "现在开始，随时可在「帮助」里重看这份说明。"
        };

        if (page < 0 || page >= PAGES) page = 0;
        tvTitle.setText(titles[page]);
        tvBody.setText(bodies[page]);
        tvDots.setText(makeDots(page));
        // Labels follow the page: page 0 asks to open the permission, the last page starts the
        // app, and any middle page says next.
        btnNext.setText(page == 0 ? "去开启权限"
                : page == PAGES - 1 ? "开始使用" : "下一步");
    }

    /** 简易圆点指示（● ○ ○） */
    private String makeDots(int cur) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < PAGES; i++) {
            sb.append(i == cur ? "● " : "○ ");
        }
        // trim removes the trailing space, so cur 1 yields "○ ● ○".
        return sb.toString().trim();
    }

    /** 直接跳系统「显示在其他应用上层」页 */
    private void openOverlaySettings() {
        try {
            Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Throwable e) {
            Diag.err("跳悬浮窗权限设置失败：" + e);
            // If the settings screen cannot be opened, the guide moves on anyway, so the user is
            // never stuck on page 0.
            page = 1; render(); // 跳失败也允许用户继续
        }
    }

    /** 标记引导完成并关闭引导页 */
    private void finishGuide() {
        // A failure to save the flag is ignored, so finish always runs.
        try { Store.setGuideDone(this, true); } catch (Throwable ignore) {}
        finish();
    }
}
