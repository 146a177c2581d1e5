/*
 * Groups the attribute id arrays styleAttrs, tabAttrs, textAttrs, gridAttrs and viewAttrs with
 * index fields whose names tie them to an array and whose values are positions within it.
 */
package app.res2;

// Attribute arrays and the indexes of their entries.
public abstract class ResourceIds {
	/**
	 * Has eleven entries, so valid positions run from 0 to 10, matching styleAttrsIndex0 through
	 * styleAttrsIndex10.
	 */
	public static int[] styleAttrs = { 16842960, 2130903376, 2130903428,
			2130903436, 2130903605, 2130903849, 2130903850, 2130903851,
			2130903852, 2130903853, 2130903886 };
	public static int styleAttrsIndex9 = 9;
	public static int styleAttrsIndex1 = 1;
	public static int tabAttrsIndex3 = 3;
	public static int viewAttrsIndex2 = 2;
	public static int textAttrsIndex2 = 2;
	public static int tabAttrsIndex2 = 2;
	public static int viewAttrsIndex1 = 1;
	public static int viewAttrsIndex3 = 3;
	public static int styleAttrsIndex4 = 4;
	/**
	 * Index fields without an initializer, such as this one, default to 0 and so name the first
	 * entry of their array.
	 */
	public static int viewAttrsIndex0;
	public static int[] tabAttrs = { 16844014, 2130903042, 2130903755,
			2130904152 };
	public static int tabAttrsIndex1 = 1;
	public static int styleAttrsIndex0;
	public static int[] textAttrs = { 16842753, 16842960, 2130903892 };
	public static int styleAttrsIndex3 = 3;
	public static int styleAttrsIndex2 = 2;
	public static int[] gridAttrs = { 2130903949 };
	public static int textAttrsIndex0;
	public static int styleAttrsIndex10 = 10;
	public static int gridAttrsIndex0;
	public static int[] viewAttrs = { 16842755, 16843245, 2130903097, 2130903807 };
	public static int textAttrsIndex1 = 1;
	public static int styleAttrsIndex8 = 8;
	public static int styleAttrsIndex6 = 6;
	public static int styleAttrsIndex7 = 7;
	public static int styleAttrsIndex5 = 5;
}
