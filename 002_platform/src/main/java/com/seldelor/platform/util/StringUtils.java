package com.seldelor.platform.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StringUtils {

    /**
     * @return the exception with its stack trace, as text for a message
     */
    public static String toString(Throwable t) {
        StringWriter out = new StringWriter();
        // Causes and their traces are included, as printStackTrace writes them.
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
