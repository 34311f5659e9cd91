/*
 * Runs stubs/server/StandInServer.java as a separate JVM. Only one such process is kept, and it is
 * restarted only when it has died or the requested options differ. A daemon thread copies every
 * output line, with stderr merged in, into the shared lines list and wakes all waiters. await and
 * awaitInOrder hold that list's monitor and rescan it from the start each time a line arrives,
 * until a match is found or the timeout passes. start blocks until a READY line appears. stop and
 * clear empty the list so that later waits cannot match earlier output.
 */
package taxi.step.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Starts stubs/server/StandInServer.java for the tests (once per set of options) and reads what it prints. */
public class StandIn {
    private static Process process;
    /**
     * These are the options the running process was started with. List.equals compares them in
     * order, so the same arguments in the same order reuse the process.
     */
    private static List<String> options;
    private static final List<String> lines = new ArrayList<>();

    /** Makes sure the stand-in runs with these options. */
    public static synchronized void start(String... args) throws Exception {
        List<String> wanted = Arrays.asList(args);
        if (process != null && process.isAlive() && wanted.equals(options))
            return;
        // Besides ending the old process, this clears the lines, so the old process's READY line
        // cannot satisfy the await below.
        stop();
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/server/StandInServer.java", "--keystore", "target/stub-keystore.p12"));
        command.addAll(wanted);
        // Merging stderr means the server's error output also reaches the lines list and the
        // assertion messages.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        options = wanted;
        // The reader and the shutdown hook keep this process even after the static field is
        // replaced by a later start.
        final Process p = process;
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // readLine returns null once the process exits, which ends the thread; read errors
                // are swallowed.
                while ((line = in.readLine()) != null) {
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (Exception ignored) {
            }
        });
        // As a daemon, the reader never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // If no READY line appears within 60 s, await throws an AssertionError that lists
        // everything printed.
        await("READY", 60000);
        // Each start adds its own hook, which destroys only the process it was made for.
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
    }

    public static synchronized void stop() throws InterruptedException {
        if (process != null) {
            process.destroy();
            // Waiting makes sure the old process has ended before a new one is started.
            process.waitFor();
            process = null;
        }
        synchronized (lines) {
            lines.clear();
        }
    }

    /** Waits for a printed line that matches the pattern and returns its first group (or the line). */
    public static String await(String regex, long timeoutMs) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (lines) {
            // Every wake rescans all lines, so the earliest matching line wins, even one printed
            // long ago, unless clear was called first.
            while (true) {
                for (String line : lines) {
                    Matcher m = pattern.matcher(line);
                    if (m.find())
                        return m.groupCount() > 0 ? m.group(1) : line;
                }
                long left = end - System.currentTimeMillis();
                // A timeout of 0 scans once and then throws at once.
                if (left <= 0)
                    throw new AssertionError("the stand-in printed no line matching " + regex + "; it printed " + lines);
                // wait releases the lock so the reader can append. A spurious wakeup only causes a
                // rescan.
                lines.wait(left);
            }
        }
    }

    /** Waits until lines matching the patterns were printed in this order. */
    public static void awaitInOrder(long timeoutMs, String... regexes) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (lines) {
            while (true) {
                int found = 0;
                // found is the index of the next pattern to match, and each line can advance it by
                // at most one. For patterns A,B over the lines [B, A, B], the first B is skipped,
                // A sets found to 1 and the last B sets it to 2.
                for (int i = 0; i < lines.size() && found < regexes.length; i++)
                    if (Pattern.compile(regexes[found]).matcher(lines.get(i)).find())
                        found++;
                if (found == regexes.length)
                    return;
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    throw new AssertionError("the stand-in printed no lines matching " + Arrays.asList(regexes) + " in order; it printed " + lines);
                lines.wait(left);
            }
        }
    }

    /** Forgets what was printed so far. */
    public static void clear() {
        synchronized (lines) {
            lines.clear();
        }
    }
}
