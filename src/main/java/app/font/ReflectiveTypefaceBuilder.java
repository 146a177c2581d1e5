/*
 * Builds a Typeface from one native font family by reaching Typeface's non-public
 * createFromFamiliesWithDefault through reflection, on top of the androidx API 26 helper. The
 * lookup override supplies the Method that the inherited field mCreateFromFamiliesWithDefault
 * holds. createFromFamiliesWithDefault then calls that method statically with a one-element family
 * array, wrapping any reflective failure in a RuntimeException.
 */
package app.font;

import android.graphics.Typeface;

import androidx.core.graphics.TypefaceCompatApi26Impl;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectiveTypefaceBuilder extends TypefaceCompatApi26Impl {

	@Override
	public Typeface createFromFamiliesWithDefault(Object fontFamily) {
		try {
			Object FontFamily_array2 = Array.newInstance(mFontFamily,1);
			Array.set(FontFamily_array2, 0,fontFamily);//将fontFamily复制到数组
			return (Typeface) mCreateFromFamiliesWithDefault.invoke(null, FontFamily_array2, "sans-serif", -1, -1);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public  Method obtainCreateFromFamiliesWithDefaultMethod(Class fontFamilyClass) throws NoSuchMethodException {
		Method createFromFamiliesWithDefaultMethod;
		Class typefaceClass = Typeface.class;

		// The family class is only known at runtime, so a throwaway one-element array supplies the
		// array type for the signature.
		Object FontFamily_array2 = Array.newInstance(fontFamilyClass, 1);

		createFromFamiliesWithDefaultMethod =
			typefaceClass.getDeclaredMethod(
				"createFromFamiliesWithDefault",
				new Class[] {
					FontFamily_array2.getClass(),
					String.class,
					Integer.TYPE,
					Integer.TYPE
				}
			);
		createFromFamiliesWithDefaultMethod.setAccessible(true);
		return createFromFamiliesWithDefaultMethod;
	}

}
