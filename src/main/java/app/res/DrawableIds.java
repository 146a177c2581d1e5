/*
 * Collects 42 int identifiers as public static fields of an abstract class, reached by class name.
 * Because none is final, each read takes the field's current value at run time rather than a
 * constant inlined at compile time. A reassignment from any code is seen by all later readers. The
 * same lack of finality keeps them out of switch case labels.
 */
package app.res;

/**
 * The values increase from the first field to the last and are all distinct, though many are not
 * consecutive.
 */
public abstract class DrawableIds {
    public static int drawableId1 = 2131230772;
    public static int drawableId2 = 2131230773;
    public static int drawableId3 = 2131230774;
    public static int drawableId4 = 2131230777;
    public static int drawableId5 = 2131230778;
    public static int drawableId6 = 2131230780;
    public static int drawableId7 = 2131230784;
    public static int drawableId8 = 2131230786;
    public static int drawableId9 = 2131230787;
    public static int drawableId10 = 2131230797;
    public static int drawableId11 = 2131230846;
    public static int drawableId12 = 2131230910;
    public static int drawableId13 = 2131230911;
    public static int drawableId14 = 2131230922;
    public static int drawableId15 = 2131230923;
    public static int drawableId16 = 2131230931;
    public static int drawableId17 = 2131230965;
    public static int drawableId18 = 2131231009;
    public static int drawableId19 = 2131231126;
    public static int drawableId20 = 2131231243;
    public static int drawableId21 = 2131231346;
    public static int drawableId22 = 2131231347;
    public static int drawableId23 = 2131231348;
    public static int drawableId24 = 2131231353;
    public static int drawableId25 = 2131231354;
    public static int drawableId26 = 2131231355;
    public static int drawableId27 = 2131231356;
    public static int drawableId28 = 2131231357;
    public static int drawableId29 = 2131231358;
    public static int drawableId30 = 2131231359;
    public static int drawableId31 = 2131231360;
    public static int drawableId32 = 2131231369;
    public static int drawableId33 = 2131231394;
    public static int drawableId34 = 2131231400;
    public static int drawableId35 = 2131231423;
    public static int drawableId36 = 2131231424;
    public static int drawableId37 = 2131231449;
    public static int drawableId38 = 2131231450;
    public static int drawableId39 = 2131231477;
    public static int drawableId40 = 2131231478;
    public static int drawableId41 = 2131231480;
    public static int drawableId42 = 2131231486;
}
