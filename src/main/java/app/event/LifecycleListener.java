package app.event;

/**
 * Told by app.reader.ListenerRegistry when the handwriting keyboard is shown (onResume) and
 * hidden (onPause).
 */
public interface LifecycleListener {
    void onResume();

    void onPause();
}
