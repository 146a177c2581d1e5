/*
 * Renders an exception's full stack trace into a String, as printStackTrace would print it.
 */
package app.note;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class ExceptionFormatter {
    public static String toStackString(Exception exc) {
        StringBuffer stringBuffer = new StringBuffer();
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        exc.printStackTrace(printWriter);
        // Closing flushes the PrintWriter, so the whole trace is in the StringWriter before it is
        // read.
        printWriter.close();
        stringBuffer.append(stringWriter.toString());
        return stringBuffer.toString();
    }
}
