/*
 * Renders an exception's full stack trace, including its causes, into a string by printing it to
 * an in-memory writer.
 */
package app.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class ExceptionUtil {
    public static String getStackTraceString(Exception exception) {
        StringBuffer buffer = new StringBuffer();
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        exception.printStackTrace(printWriter);

        // Closing flushes the PrintWriter, so the whole trace is in the StringWriter before it is
        // read.
        printWriter.close();
        String trace = writer.toString();
        return buffer.append(trace).toString();
    }
}
