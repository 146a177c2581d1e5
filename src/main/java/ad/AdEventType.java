/*
 * Ad event kinds with NO_VALUE as the unset default; lowerName turns AD_UNION_FEED into
 * "ad_union_feed".
 */
package ad;

public enum AdEventType {
    NO_VALUE,
    AD_UNION_EXCITATION,
    AD_UNION_INSERT,
    AD_UNION_FEED,
    AD_UNION_DRAW;


    public String lowerName() {
        return this.name().toLowerCase();
    }
}
