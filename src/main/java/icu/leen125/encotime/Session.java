package icu.leen125.encotime;

/**
 * One device connection span, with connected time derived from start and end.
 */
public class Session {
    public long id;
    public String mac;
    public String name;
    public long start;
    public long end;
    public long play;
    public long other;
    public boolean open;
    public int src;         // 1 = calibration import, see calib()

    public long connected() { return Math.max(0, end - start); }
    /**
     * True when play covers at least half the span, e.g. 30 of 60; a zero span gives false.
     */
    public boolean mostlyPlaying() { long c = connected(); return c > 0 && play * 2 >= c; }
    public boolean calib() { return src == 1; }
}
