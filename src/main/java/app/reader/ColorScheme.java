/*
 * Maps a background color to a pair of text and background colors, with three pairs registered in
 * the static block and keyed by boxed Integer.
 */
package app.reader;

import java.util.HashMap;
import java.util.Map;

public class ColorScheme {
  public static Map colorSchemes = new HashMap();
  public int backgroundColor;
  public int textColor;

  static
  {
    ColorScheme scheme = new ColorScheme();
    scheme.textColor = -5592406;
    scheme.backgroundColor = -3355444;
    colorSchemes.put(Integer.valueOf(-1), scheme);
    ColorScheme scheme1 = new ColorScheme();
    scheme1.textColor = -16250872;
    scheme1.backgroundColor = -15395563;
    colorSchemes.put(Integer.valueOf(-16777216), scheme1);
    ColorScheme scheme2 = new ColorScheme();
    scheme2.textColor = -15395563;
    scheme2.backgroundColor = -14342875;
    colorSchemes.put(Integer.valueOf(-14803426), scheme2);
  }

  public static ColorScheme getScheme(Integer bgColor)
  {
    // An unregistered key gets a new, unstored scheme carrying the same two values as the entry
    // for -1.
    if (colorSchemes.containsKey(bgColor))
    {
      return (ColorScheme)colorSchemes.get(bgColor);
    }
    ColorScheme scheme2 = new ColorScheme();
    scheme2.textColor = -5592406;
    scheme2.backgroundColor = -3355444;
    return scheme2;
  }

  public int getBackgroundColor()
  {
    return backgroundColor;
  }

  public int getTextColor()
  {
    return textColor;
  }
}
