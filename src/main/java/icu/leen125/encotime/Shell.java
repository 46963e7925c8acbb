/*
 * Runs commands through su and caches whether root works. canRoot probes once with `su -c id` and
 * keeps the answer until reset(); run and runCode both consult it first, so without root they
 * return at once without starting a process. read drains a stream with a soft time limit.
 * dumpSaysPlaying is a static text scan of a media session dump, independent of the instance
 * state.
 */
package icu.leen125.encotime;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Shell {
    /**
     * Null means not probed yet; set by the first canRoot call.
     */
    private Boolean root;

    public boolean canRoot() {
        if (root == null) root = probe();
        return root;
    }

    public void reset() { root = null; }

    private boolean probe() {
        try {
            Process p = Runtime.getRuntime().exec(new String[]{"su", "-c", "id"});
            String out = read(p.getInputStream());
            p.waitFor();
            // Root counts as available only if the id output contains uid=0.
            return out != null && out.contains("uid=0");
        } catch (Throwable t) {
            return false;
        }
    }

    /** Output of `su -c`, or null on refusal / no root. */
    public String run(String command) {
        if (!canRoot()) return null;
        try {
            Process p = Runtime.getRuntime().exec(new String[]{"su", "-c", command});
            String out = read(p.getInputStream());
            p.waitFor();
            return out;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Run and report the exit code (-1 when root is not available or the command fails). */
    public int runCode(String command) {
        if (!canRoot()) return -1;
        try {
            Process p = Runtime.getRuntime().exec(new String[]{"su", "-c", command});
            // Both output and error streams are drained before waiting, so the exit code is
            // returned only after the command's output ends.
            read(p.getInputStream()); read(p.getErrorStream());
            return p.waitFor();
        } catch (Throwable t) { return -1; }
    }

    private String read(InputStream in) {
        StringBuilder sb = new StringBuilder();
        long deadline = System.currentTimeMillis() + 4000;
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = r.readLine()) != null) {
                sb.append(line).append('\n');
                // The 4000 ms deadline is checked only after a line arrives, so a readLine that
                // blocks is not cut short.
                if (System.currentTimeMillis() > deadline) break;
            }
        } catch (Throwable ignored) {
        } finally { try { if (r != null) r.close(); } catch (Throwable ignored) {} }
        // Failures leave whatever was read so far; this method never returns null.
        return sb.toString();
    }

    // -------- media play-state sniffing --------

    /** Does the media session dump report anything as playing? */
    public static boolean dumpSaysPlaying(String dump) {
        if (dump == null) return false;
        int i = 0;
        while ((i = dump.indexOf("state=PlaybackState", i)) >= 0) {
            int end = dump.indexOf("}", i);
            // The chunk runs to the next '}' after the match, or 200 characters when there is
            // none.
            String chunk = dump.substring(i, end > i ? end : Math.min(dump.length(), i + 200));
            if (chunk.contains("state=3,") || chunk.contains("state=3 ")
                    || chunk.contains("state=PLAYING") || chunk.contains("state=PLAYING(3)"))
                return true;
            // Advancing past the match start keeps indexOf from finding the same occurrence again.
            i += 10;
        }
        return false;
    }

}
