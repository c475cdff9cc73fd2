package com.zenbetra.obsthesecond.TouchPortal;

import com.zenbetra.obsthesecond.Main;

/**
 * Writes the plugin's log lines to standard output, tagged with Main.TAG.
 */
public class Logger {
    private static final Logger instance = new Logger();
    private volatile boolean extensiveLogging = false;

    public static Logger get() {
        return instance;
    }

    public void setExtensiveLogging(boolean extensiveLogging) {
        this.extensiveLogging = extensiveLogging;
    }

    public void log(String message) {
        write("INFO", message);
    }

    /**
     * @param extendedOnly true for a line that is written only while extended logging is on
     */
    public void log(String message, boolean extendedOnly) {
        if (!extendedOnly || extensiveLogging) {
            write("INFO", message);
        }
    }

    public void logWarn(String message) {
        write("WARN", message);
    }

    public void logError(String message) {
        write("ERROR", message);
    }

    private void write(String level, String message) {
        System.out.println("[" + Main.TAG + "] " + level + " " + message);
    }
}
