package app.event;

/** Receives every BusEvent dispatched through app.reader.ListenerRegistry. */
public interface EventListener {
    void onEvent(BusEvent event);
}
