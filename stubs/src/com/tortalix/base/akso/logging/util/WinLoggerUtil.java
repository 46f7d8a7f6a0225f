// Stand-in for the logging helper of the application that the launcher loads; not the real one.
package com.tortalix.base.akso.logging.util;

public class WinLoggerUtil {

    public static void setLogLevel(String level, String loggerName) {
        System.out.println("log level of " + loggerName + " set to " + level);
    }
}
