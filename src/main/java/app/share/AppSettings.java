/*
 * Holds one process-wide boolean flag in a static field.
 */
package app.share;

public abstract class AppSettings {

    public static boolean enabled;
}
