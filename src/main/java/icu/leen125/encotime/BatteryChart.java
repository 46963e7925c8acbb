/*
 * Draws a line chart of battery percentage over a time window. setData stores the points and the
 * from/to bounds, then invalidates. onDraw draws three horizontal gridlines. It then shows either
 * a placeholder message or, when there are at least two points, a filled area, a polyline and
 * dots, with both window edges labelled as a time or a date. Each point's timestamp is clamped
 * into the window and its percentage to 0–100. Points are joined in list order, so that order is
 * the drawing order.
 */
package icu.leen125.encotime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 耳机电量折线图：X=时间、Y=0–100%，面积填充 + 折线 + 数据点。
 */
public class BatteryChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path line = new Path();
    private final RectF rect = new RectF();
    private final float density;
    private final int ink3;
    private final int accent;

    /**
     * May be null and is kept by reference, so later changes to the caller's list show on the next
     * redraw.
     */
    private List<Db.BattPoint> data;
    private long from, to;
    /**
     * Both formatters use the default time zone. They are only reached through fmt during onDraw.
     */
    private final SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm", Locale.US);
    private final SimpleDateFormat dayFmt = new SimpleDateFormat("MM-dd", Locale.US);

    public BatteryChart(Context ctx, AttributeSet a) {
        super(ctx, a);
        density = ctx.getResources().getDisplayMetrics().density;
        ink3 = ctx.getColor(R.color.ink3);
        accent = Ui.accent;
    }

    public void setData(List<Db.BattPoint> pts, long from, long to) {
        this.data = pts;
        this.from = from;
        this.to = to;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        float pad = 4 * density;
        float top = 6 * density;
        float bottom = h - 14 * density;
        // pad is the horizontal margin on each side; chartW is the width left between the margins.
        float chartH = bottom - top, chartW = w - pad * 2;
        if (chartH <= 0 || chartW <= 0) return;

        // 网格 0/50/100%
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1 * density);
        paint.setColor(ink3);
        paint.setAlpha(60);
        paint.setTextSize(9 * density);
        paint.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i <= 2; i++) {
            // i = 0, 1, 2 draw the 100%, 50% and 0% lines, from top to bottom.
            float y = top + i * chartH / 2f;
            canvas.drawLine(pad, y, w - pad, y, paint);
        }
        paint.setAlpha(0xFF);

        // Fewer than two points cannot form a line, and an empty or inverted window would make to
        // - from a zero or negative divisor below, so the placeholder is drawn instead.
        if (data == null || data.size() < 2 || to <= from) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(ink3);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(11 * density);
            canvas.drawText("暂无电量记录（连着耳机放一会儿，或手动采样后才有）",
                    w / 2f, top + chartH / 2f, paint);
            return;
        }

        int n = data.size();
        float[] xs = new float[n], ys = new float[n];
        for (int i = 0; i < n; i++) {
            Db.BattPoint p = data.get(i);
            // Example: from = 0, to = 1000, ts = 250 gives fx = 0.25, so x = pad + 0.25·chartW.
            // Points outside the window are pinned to an edge.
            float fx = Math.max(0f, Math.min(1f, (p.ts - from) / (float) (to - from)));
            xs[i] = pad + fx * chartW;
            int pct = Math.max(0, Math.min(100, p.pct));
            // 100% maps to top and 0% to bottom. For example, 75% sits a quarter of chartH below
            // top.
            ys[i] = top + (1f - pct / 100f) * chartH;
        }

        // 柔和面积填充
        line.reset();
        // The area path starts and ends on the baseline under the first and last points, so
        // closing it fills down to the 0% line.
        line.moveTo(xs[0], bottom);
        for (int i = 0; i < n; i++) line.lineTo(xs[i], ys[i]);
        line.lineTo(xs[n - 1], bottom);
        line.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(accent);
        // Alpha is set after setColor, which would otherwise reset it.
        paint.setAlpha(30);
        canvas.drawPath(line, paint);

        // 实线(不平滑，贴近原始点)
        line.reset();
        line.moveTo(xs[0], ys[0]);
        for (int i = 1; i < n; i++) line.lineTo(xs[i], ys[i]);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setAlpha(0xFF);
        paint.setColor(accent);
        canvas.drawPath(line, paint);

        // 点
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(accent);
        float dr = 2.5f * density;
        for (int i = 0; i < n; i++) canvas.drawCircle(xs[i], ys[i], dr, paint);

        // X 轴两端标签
        paint.setColor(ink3);
        paint.setTextSize(9 * density);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(fmt(from), pad, h - 2 * density, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(fmt(to), w - pad, h - 2 * density, paint);
    }

    private String fmt(long ts) {
        Date d = new Date(ts);
        // Times within the last 24 hours, and future times, show as HH:mm; older ones show as
        // MM-dd. Example: at 10:00 today, 11:00 yesterday (23 h ago) shows as a time, while 09:00
        // yesterday (25 h ago) shows as a date.
        return ts > System.currentTimeMillis() - 86400000L ? timeFmt.format(d) : dayFmt.format(d);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int hSpec = MeasureSpec.getSize(heightMeasureSpec);
        // A zero height size falls back to 110 dp; the width is used as the spec gives it.
        int h = (hSpec == 0) ? (int) (110 * density) : hSpec;
        setMeasuredDimension(w, h);
    }
}
