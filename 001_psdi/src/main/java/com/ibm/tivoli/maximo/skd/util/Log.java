package com.ibm.tivoli.maximo.skd.util;

import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * The scheduler's logger, "maximo.skd". Messages take "{}" placeholders that are filled from the
 * arguments in order; an argument left over that is a Throwable is logged with its stack trace.
 */
public class Log {

    private static final MXLogger logger = MXLoggerFactory.getLogger("maximo.skd");

    public static boolean isDebug() {
        return logger.isDebugEnabled();
    }

    public static void debug(String msg, Object... args) {
        if (logger.isDebugEnabled()) {
            // The message is built only when the level is on, so the arguments' toString costs
            // nothing otherwise.
            logger.debug(format(msg, args), throwable(msg, args));
        }
    }

    public static void info(String msg, Object... args) {
        if (logger.isInfoEnabled()) {
            logger.info(format(msg, args), throwable(msg, args));
        }
    }

    public static void warn(String msg, Object... args) {
        if (logger.isWarnEnabled()) {
            logger.warn(format(msg, args), throwable(msg, args));
        }
    }

    public static void error(String msg, Object... args) {
        if (logger.isErrorEnabled()) {
            logger.error(format(msg, args), throwable(msg, args));
        }
    }

    /**
     * Fills each "{}" with the next argument; the text of an array argument lists its elements.
     */
    static String format(String msg, Object[] args) {
        if (msg == null || args == null || args.length == 0) {
            return msg;
        }
        StringBuilder sb = new StringBuilder();
        int arg = 0;
        int from = 0;
        int at;
        // Filling stops at whichever runs out first. With fewer arguments, the remaining "{}" stay
        // as text: "a {} b {}" with one argument 7 gives "a 7 b {}".
        while ((at = msg.indexOf("{}", from)) >= 0 && arg < args.length) {
            sb.append(msg, from, at);
            Object a = args[arg++];
            // Only Object arrays list their elements. A primitive array such as int[] prints as
            // String.valueOf gives it.
            sb.append(a instanceof Object[] ? java.util.Arrays.toString((Object[]) a) : String.valueOf(a));
            from = at + 2;
        }
        // Appends the text after the last filled placeholder.
        sb.append(msg.substring(from));
        return sb.toString();
    }

    /**
     * The last argument when it is a Throwable that no placeholder took, else null.
     */
    static Throwable throwable(String msg, Object[] args) {
        // Only the last argument is looked at.
        if (args == null || args.length == 0 || !(args[args.length - 1] instanceof Throwable)) {
            return null;
        }
        int holders = 0;
        for (int at = msg == null ? -1 : msg.indexOf("{}"); at >= 0; at = msg.indexOf("{}", at + 2)) {
            holders++;
        }
        // The throwable goes to the logger only when there are more arguments than placeholders.
        // In debug("x {}", e), e fills the placeholder and no stack trace is logged.
        return holders < args.length ? (Throwable) args[args.length - 1] : null;
    }
}
