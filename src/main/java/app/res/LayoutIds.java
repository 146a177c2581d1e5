package app.res;

/**
 * Holds 20 non-final static int identifiers, increasing and all distinct. Callers read them by
 * class name at run time, and any code may reassign them.
 */
public abstract class LayoutIds {
    public static int layoutId1 = 2131427328;
    public static int layoutId2 = 2131427330;
    public static int layoutId3 = 2131427331;
    public static int layoutId4 = 2131427333;
    public static int layoutId5 = 2131427339;
    public static int layoutId6 = 2131427340;
    public static int layoutId7 = 2131427341;
    public static int layoutId8 = 2131427342;
    public static int layoutId9 = 2131427343;
    public static int layoutId10 = 2131427344;
    public static int layoutId11 = 2131427345;
    public static int layoutId12 = 2131427346;
    public static int layoutId13 = 2131427347;
    public static int layoutId14 = 2131427349;
    public static int layoutId15 = 2131427350;
    public static int layoutId16 = 2131427351;
    public static int layoutId17 = 2131427352;
    public static int layoutId18 = 2131427353;
    public static int layoutId19 = 2131427355;
    public static int layoutId20 = 2131427482;
}
