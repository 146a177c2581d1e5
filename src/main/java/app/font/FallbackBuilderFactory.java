/*
 * Starts a Typeface.CustomFallbackBuilder whose first family is the given FontFamily; nothing else
 * is set.
 */
package app.font;

import android.graphics.Typeface;
import android.graphics.fonts.FontFamily;

public abstract class FallbackBuilderFactory {
   public static Typeface.CustomFallbackBuilder createFallbackBuilder
     (FontFamily family) {
      return new Typeface.CustomFallbackBuilder (family);
   }
}
