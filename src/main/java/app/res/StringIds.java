package app.res;

/**
 * Five mutable static int identifiers, read at run time rather than inlined.
 */
public abstract class StringIds {
    public static int stringId1 = 2131886086;
    public static int stringId2 = 2131886499;
    public static int stringId3 = 2131886570;
    public static int stringId4 = 2131886582;
    public static int stringId5 = 2131886583;
}
