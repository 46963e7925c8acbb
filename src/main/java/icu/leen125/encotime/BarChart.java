/*
 * Draws a bar chart view with one bar per value. setData stores the values, optional labels and a
 * highlighted index, then invalidates the view. onDraw splits the width into equal slots and
 * scales each bar against the largest value. Every slot gets a faint full-height backing plate, a
 * solid bar whose opacity marks the highlight, and a label; labels are thinned out when there are
 * many bars. onMeasure falls back to a fixed height when the parent gives none.
 */
package icu.leen125.encotime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Android 原生柱状图:每天一根竖条 + 日期标签 + 浅色满高背板(Material 风)。
 * 不依赖任何图表库。
 */
public class BarChart extends View {

    private long[] data = new long[0];
    private String[] labels = new String[0];
    /**
     * Index of the bar drawn fully opaque. -1, or any index outside the data, matches no bar.
     */
    private int highlight = -1;

    /**
     * One paint is reused for plates, bars and labels, so each draw step sets the colour and alpha
     * it needs itself.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float density;
    private final int ink3;

    public BarChart(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        density = ctx.getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.FILL);
        ink3 = ctx.getColor(R.color.ink3);
    }

    public void setData(long[] values, String[] labelTexts, int highlightIndex) {
        // Null inputs become empty arrays, so onDraw never dereferences null. Labels may be
        // shorter than values; the extra bars simply get no label.
        this.data = values != null ? values : new long[0];
        this.labels = labelTexts != null ? labelTexts : new String[0];
        this.highlight = highlightIndex;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        int n = data.length;
        if (w <= 0 || h <= 0 || n == 0) return;

        float top = 4 * density;
        float bottom = h - 16 * density;     // 给 X 轴留空间
        float chartH = bottom - top;

        float slot = w / (float) n;           // 每根“槽位”宽度
        float barW = Math.min(slot * 0.58f, 22 * density);
        // Example: 30 bars on a 600 px wide view give 20 px slots, so each bar is min(12.4 px, 13
        // dp) wide.
        if (n > 14) barW = Math.min(slot * 0.62f, 13 * density);  // 条数多时更细更挤

        // 最大值（至少为 1，避免除零）
        long max = 1;
        // Starting at 1 keeps the divisor positive, so an all-zero series draws only the backing
        // plates.
        for (long v : data) if (v > max) max = v;
        int step;
        // Example: 30 bars give step = round(4.29) = 4. Indices 0, 4, …, 28 are labelled, plus the
        // last one, 29, which the check below always adds.
        if (n > 14) step = Math.max(1, Math.round(n / 7f));   // 条数多时:最多 ~7 个标签
        else step = 1;

        float pad = barW / 2f;
        final float corner = Math.min(pad, 5 * density);
        float labelSize = (n > 14 ? 9 : 10) * density;

        for (int i = 0; i < n; i++) {
            float cx = slot * i + slot / 2f;
            long v = data[i];

            float barH = (v / (float) max) * chartH;
            // Any positive value shows at least 4 dp, even when it is tiny next to the maximum.
            // Zero or negative values give barH <= 0 and draw no bar.
            if (v > 0 && barH < 4 * density) barH = 4 * density;

            // 底层淡色背板,表达"满刻度"
            paint.setColor(Ui.accent);
            // setColor also replaces alpha, so the alpha must be set after the colour.
            paint.setAlpha(18);
            rect.set(cx - pad, top, cx + pad, bottom);
            canvas.drawRoundRect(rect, corner, corner, paint);

            // 前景实条
            if (barH > 0) {
                paint.setAlpha(highlight == i ? 0xFF : 0x69);
                rect.set(cx - pad, bottom - barH, cx + pad, bottom);
                canvas.drawRoundRect(rect, corner, corner, paint);
            }

            // X 轴日期
            if (i < labels.length) {
                if (i % step == 0 || i == n - 1) {
                    paint.setAlpha(0xFF);
                    paint.setColor(ink3);
                    paint.setTextSize(labelSize);
                    paint.setTextAlign(Paint.Align.CENTER);
                    // The text baseline sits 4 dp above the view bottom, inside the 16 dp strip
                    // reserved below the bars.
                    canvas.drawText(labels[i], cx, h - 4 * density, paint);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int hSpec = MeasureSpec.getSize(heightMeasureSpec);
        // A zero height size falls back to 130 dp; the width is used exactly as the spec gives it.
        int h = (hSpec == 0) ? (int) (130 * density) : hSpec;
        setMeasuredDimension(w, h);
    }
}
