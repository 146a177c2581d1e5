/*
 * Holds one ad event: id, tag, source, AdEventType, ScreenUtils status, Stroke action and time.
 * The constructor sets all seven fields at once and getters read them back, but the fields stay
 * public and can be changed at any time. AdEventBuilder supplies defaults for this constructor.
 */
package ad;

public class AdEvent {
    public long id;
    public String tag;
    public String source;
    public AdEventType type;
    public ScreenUtils status;
    public Stroke action;
    public long time;

    /**
     * Arguments map to fields in declaration order, so the two longs are the id first and the time
     * last.
     */
    public AdEvent(long l, String string, String string2, AdEventType adEventType, ScreenUtils screenUtils, Stroke stroke, long l2) {
        this.id = l;
        this.tag = string;
        this.source = string2;
        this.type = adEventType;
        this.status = screenUtils;
        this.action = stroke;
        this.time = l2;
    }

    public Stroke getAction() {
        return this.action;
    }

    public String getTag() {
        return this.tag;
    }

    public long getTime() {
        return this.time;
    }

    public AdEventType getType() {
        return this.type;
    }

    public ScreenUtils getStatus() {
        return this.status;
    }

    public String getSource() {
        return this.source;
    }

    public long getId() {
        return this.id;
    }
}
