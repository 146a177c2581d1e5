/*
 * Holds 13 mutable static int identifiers for lookup by name; being non-final, they are read at
 * run time and cannot serve as switch case labels.
 */
package app.res;

public abstract class ColorIds {
    public static int colorId1 = 2131099670;
    public static int colorId2 = 2131099671;
    public static int colorId3 = 2131099689;
    public static int colorId4 = 2131099690;
    public static int colorId5 = 2131099702;
    public static int colorId6 = 2131099703;
    public static int colorId7 = 2131099707;
    public static int colorId8 = 2131099708;
    public static int colorId9 = 2131099709;
    public static int colorId10 = 2131100240;
    public static int colorId11 = 2131100241;
    public static int colorId12 = 2131100244;
    public static int colorId13 = 2131100245;
}
