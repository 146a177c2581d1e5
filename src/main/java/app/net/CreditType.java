/*
 * Credit transaction kinds, each pairing a numeric wire code with a display label.
 */
package app.net;

// 0:每日签到 1:广告奖励 3:赠送 4:导入消耗 5:云端重排
public enum CreditType {
    CHECK_IN(0,"每日签到"),
    AD_REWARD(1,"广告奖励"),
    GIFT(3,"赠送"),
    IMPORT(4,"导入消耗"),
    CLOUD_TYPESET(5,"云端重排");
    /**
     * Returns a new array of all five kinds in declaration order; codes skip 2, so match on type,
     * not ordinal.
     */
    public static CreditType[] getAll(){
        return new CreditType[]{CHECK_IN,AD_REWARD,GIFT,IMPORT,CLOUD_TYPESET};
    }
    public int type;
    public String label;

    CreditType(int type, String label) {
        this.type = type;
        this.label = label;
    }

    public int getType() {
        return type;
    }
}
