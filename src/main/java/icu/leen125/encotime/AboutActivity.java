/*
 * Builds the about screen. onCreate calls Ui.init, inflates the layout and applies edge-to-edge
 * insets to the root view, then wires the rows. Each row either closes the screen, opens a web
 * address through openUrl, or shows one of the three text constants in a dialog built by
 * Ui.dialog. The version label is read from the installed package info by versionName. No state is
 * shared between the handlers beyond these constants.
 */
package icu.leen125.encotime;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class AboutActivity extends Activity {

    private static final String SITE = "https://www.encotime.example";
    private static final String BEIAN = "https://beian.miit.gov.cn/";

    /**
     * LOG, TECH and SCOPE are passed unchanged as dialog messages, so any edit to them changes
     * only the text the user reads.
     */
    private static final String LOG =
        "2.6　新增 CSV 备份还原：可扫描「下载」里的备份或文件管理器自选，按表头识别，支持追加 / 覆盖；导出补上「推测」列；"
        + "设置页按「权限与后台 / 数据与备份 / 关于」分组；可选接入 OPPO View 无缝过渡、ObrainKit 状态监测与系统资源服务高负载降级\n\n"
        + "2.5　适配 Android 17（targetSdk 37）；edge-to-edge 与挖孔屏适配；页签支持左右滑动；"
        + "概览新增「本机在听」占比条；统计环比带涨跌配色\n\n"
        + "2.4　五页签重新排版；新增统计页（周 / 月 / 年、日均、最高、较上期同期）；"
        + "被系统杀掉后用 usagestats 补录空洞（标「补录」）；root 一键配置权限\n\n"
        + "2.3　界面拆页签，新增总数据（周 / 月 / 年，平均与环比）\n\n"
        + "2.2　接入系统使用记录（使用情况访问），没给通知权限时用它兜底，标「推测」\n\n"
        + "2.1　主辅机合并成一个总数，新增总账（累计 / 日均 / 最长一次 / 连续天数）\n\n"
        + "2.0　按 App 归因、耳机电量（BLE）、副机识别\n\n"
        + "1.0　佩戴与播放时长、按天与周统计、CSV 导出、前台常驻";

    private static final String TECH =
        "架构　原生 View + Canvas 手绘，Activity 直接继承 android.app.Activity\n"
        + "依赖　默认零；OPPO 无缝动画 / ObrainKit / 系统资源服务为可选 AAR，缺则自动降级\n"
        + "动效　支持机型走 ColorOS View 无缝过渡；低电量或系统高负载时自动关闭\n"
        + "补录　熄屏 + 前台是音视频类才补，其它情况不改数\n"
        + "体积　几十 KB\n"
        + "兼容　Android 8.0 起（minSdk 26），targetSdk 37 / Android 17\n"
        + "界面　edge-to-edge，适配状态栏、手势栏与挖孔屏；随系统切换深色模式\n"
        + "数据　本机 SQLite，三张表：会话 / 按 App / 电量\n"
        + "备份　三份 CSV 可导出；还原时可扫描「下载」里的备份，也能用文件管理器自选"
        + "（追加 / 覆盖）\n"
        + "编译　标准 Gradle 工程（AGP 9.4.0 / Gradle 9.6.0），Android Studio 直接打开";

    private static final String SCOPE =
        "使用　耳机处于连接状态的时间，不分主辅机。戴上开始算，断开就停。\n\n"
        + "本机在听　使用期间这台手机确实在放音的部分。有通知使用权时，按 App 分开记。\n\n"
        + "其余　使用减去本机在听。戴着没放，或者声音在另一台设备上——一台手机只能看到自己这一侧，所以不拆，一起算进总时长。\n\n"
        + "电量　优先读系统已知的耳机电量（ColorOS 状态栏同源），读不到再走标准 BLE Battery Service；都读不到就留空。\n\n"
        + "息屏被系统冻结、关机期间不统计，也不事后补。连着耳机外放会被算成在听。\n\n"
        + "归因顺序　通知使用权（MediaSession，准）→ 系统使用记录里的前台 App（推测，标「推测」）→ 未知。"
        + "「健康使用手机」这类系统应用本身就是 usagestats 的一层壳，读到的和它一样。";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.init(this);
        setContentView(R.layout.activity_about);
        // The layout must contain a view with id root_about, because the insets are applied to
        // that view.
        Ui.applyEdgeToEdge(this, findViewById(R.id.root_about));

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.row_site).setOnClickListener(v -> openSite());
        findViewById(R.id.tv_beian).setOnClickListener(v -> openUrl(BEIAN));

        TextView ver = findViewById(R.id.tv_version);
        // The fixed note is always appended after the version name, whatever versionName returns.
        ver.setText("版本 " + versionName() + " · 不含任何第三方库");

        // Each dialog's positive button has a null listener, so tapping it only dismisses the
        // dialog.
        findViewById(R.id.row_scope).setOnClickListener(v ->
            Ui.dialog(this).setTitle("统计口径").setMessage(SCOPE)
                .setPositiveButton("知道了", null).show());
        findViewById(R.id.row_tech).setOnClickListener(v ->
            Ui.dialog(this).setTitle("技术说明").setMessage(TECH)
                .setPositiveButton("知道了", null).show());
        findViewById(R.id.row_log).setOnClickListener(v ->
            Ui.dialog(this).setTitle("更新日志").setMessage(LOG)
                .setPositiveButton("知道了", null).show());

        // Runs after setContentView, so the window background is set once the layout is already in
        // place.
        getWindow().setBackgroundDrawableResource(R.color.bg);
    }

    private String versionName() {
        // Any Throwable from the package lookup falls back to the fixed string, so building the
        // version label never throws.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Throwable t) { return "2.6"; }
    }

    private void openSite() { openUrl(SITE); }

    private void openUrl(String url) {
        try {
            // ACTION_VIEW with the parsed address lets the system pick the handler. If no activity
            // can handle it or the launch fails, the catch shows a long toast that still displays
            // the address.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Throwable t) {
            Toast.makeText(this, "没有可用的浏览器。地址：" + url, Toast.LENGTH_LONG).show();
        }
    }
}
