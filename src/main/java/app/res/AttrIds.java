/*
 * Groups 38 int identifiers as public static fields of an abstract class, read through the class
 * name. The fields are not final, so they are not compile-time constants. Callers read their
 * current value at run time and cannot use them as switch case labels. Any code can reassign one,
 * and every later reader sees the new value.
 */
package app.res;

/**
 * Values rise strictly from the first field to the last with gaps between them, and no two fields
 * share a value.
 */
public abstract class AttrIds {
    public static int attrId1 = 2130903045;
    public static int attrId2 = 2130903046;
    public static int attrId3 = 2130903048;
    public static int attrId4 = 2130903052;
    public static int attrId5 = 2130903053;
    public static int attrId6 = 2130903067;
    public static int attrId7 = 2130903071;
    public static int attrId8 = 2130903074;
    public static int attrId9 = 2130903075;
    public static int attrId10 = 2130903083;
    public static int attrId11 = 2130903084;
    public static int attrId12 = 2130903085;
    public static int attrId13 = 2130903106;
    public static int attrId14 = 2130903176;
    public static int attrId15 = 2130903203;
    public static int attrId16 = 2130903212;
    public static int attrId17 = 2130903267;
    public static int attrId18 = 2130903269;
    public static int attrId19 = 2130903271;
    public static int attrId20 = 2130903272;
    public static int attrId21 = 2130903273;
    public static int attrId22 = 2130903291;
    public static int attrId23 = 2130903303;
    public static int attrId24 = 2130903379;
    public static int attrId25 = 2130903406;
    public static int attrId26 = 2130903412;
    public static int attrId27 = 2130903551;
    public static int attrId28 = 2130903692;
    public static int attrId29 = 2130903693;
    public static int attrId30 = 2130903828;
    public static int attrId31 = 2130903872;
    public static int attrId32 = 2130903874;
    public static int attrId33 = 2130903900;
    public static int attrId34 = 2130903903;
    public static int attrId35 = 2130903935;
    public static int attrId36 = 2130904063;
    public static int attrId37 = 2130904121;
    public static int attrId38 = 2130904122;
}
