// Stand-in for the SIP/media engine's Log: prints each line to System.out and keeps the last lines as the engine's log collection.
package org.linphone.core.tools;

import java.util.ArrayDeque;
import java.util.Deque;

public final class Log {
    private static final int MAX_LINES = 1000;
    private static final Deque<String> LINES = new ArrayDeque<>();

    private Log() {
    }

    public static void i(Object... args) {
        write("INFO", args);
    }

    public static void d(Object... args) {
        write("DEBUG", args);
    }

    public static void w(Object... args) {
        write("WARNING", args);
    }

    public static void e(Object... args) {
        write("ERROR", args);
    }

    /** The collected log lines, oldest first, one per line; what the engine's log upload writes out. */
    public static String getCollectedLog() {
        StringBuilder sb = new StringBuilder();
        synchronized (LINES) {
            for (String line : LINES) {
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }

    private static void write(String level, Object[] args) {
        StringBuilder text = new StringBuilder();
        if (args != null) {
            for (Object arg : args) {
                if (text.length() > 0) {
                    text.append(' ');
                }
                text.append(arg);
            }
        }
        String line = level + ": " + text;
        System.out.println(line);
        synchronized (LINES) {
            LINES.addLast(line);
            while (LINES.size() > MAX_LINES) {
                LINES.removeFirst();
            }
        }
    }
}
