/*
 * Holds one app's listening time and how many segments it was counted in; pct turns ms into a
 * share of a total the caller supplies.
 */
package icu.leen125.encotime;

/** 一个应用的使用时长。 */
public class AppUsage {
    public String pkg;
    public String label;
    public long ms;
    public int segs;
    public String kind;
    public boolean guessed; // true = 标"推测"

    /**
     * A total of zero or less returns 0. For example, 1500 ms of 4000 is 37.5, which rounds to 38.
     */
    public int pct(long total) {
        return total <= 0 ? 0 : (int) Math.round(ms * 100.0 / total);
    }
}
