/*
 * Stand-in for the host's com.mojang.logging.LogUtils: hands out slf4j loggers.
 */
package com.mojang.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtils {
    private LogUtils() {}

    /** A logger named after the calling class. */
    public static Logger getLogger() {
        return LoggerFactory.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
    }
}
