package app.event;

/**
 * One message on the in-app event bus (app.reader.ListenerRegistry): a type code and an
 * optional payload.
 */
public class BusEvent {
    public final int type;
    public final Object data;

    public BusEvent(int type) {
        this(type, null);
    }

    public BusEvent(int type, Object data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public Object getData() {
        return data;
    }
}
