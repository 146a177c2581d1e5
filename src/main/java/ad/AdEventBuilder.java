/*
 * Collects AdEvent fields through chainable setters, each returning this, and build then passes
 * the current values to the AdEvent constructor. Fields that were never set keep their defaults: 0
 * for id and time, empty strings for tag and source, NO_VALUE for type and status, and CLICK for
 * action.
 */
package ad;

public class AdEventBuilder {
    public long id = 0;
    public String tag = "";
    public String source = "";
    public AdEventType type = AdEventType.NO_VALUE;
    public ScreenUtils status = ScreenUtils.NO_VALUE;
    public Stroke action = Stroke.CLICK;
    public long time = 0;

    public AdEventBuilder setAction(Stroke stroke) {
        this.action = stroke;
        return this;
    }

    public AdEventBuilder setTag(String string) {
        this.tag = string;
        return this;
    }

    /**
     * The builder is not reset after building, so a second call makes a new AdEvent with the same
     * values.
     */
    public AdEvent build() {
        return new AdEvent(this.id, this.tag, this.source, this.type, this.status, this.action, this.time);
    }

    public AdEventBuilder setTime(long l) {
        this.time = l;
        return this;
    }

    public AdEventBuilder setType(AdEventType adEventType) {
        this.type = adEventType;
        return this;
    }

    public AdEventBuilder setStatus(ScreenUtils screenUtils) {
        this.status = screenUtils;
        return this;
    }

    public AdEventBuilder setSource(String string) {
        this.source = string;
        return this;
    }

    public AdEventBuilder setId(long l) {
        this.id = l;
        return this;
    }
}
