/*
 * Holds one annotation's drawing settings (color, alpha, line width, style), its bounds as left,
 * top, right and bottom, and its timing and naming data. These are plain public fields with
 * matching getters and setters. The setters store values unchecked, so no range or ordering
 * between the bounds is enforced. Because it implements Serializable, every field is written, so
 * the List in items must hold serializable elements for serialization to succeed.
 */
package app.reader;

import java.io.Serializable;
import java.util.List;

public class AnnotationStyle implements Serializable
{
  /**
   * Starts at 0, as color starts at -65536, lineWidth at 1 and style at -1, until a setter or a
   * direct write replaces them.
   */
  public int alpha = 0;
  public int bottom;
  public int color = -65536;
  public long duration;
  public List items;
  public String label;
  public int left;
  public int lineWidth = 1;
  public String name;
  public long offset;
  public int right;
  public int style = -1;
  public long timestamp;
  public int top;

  public int getColor()
  {
    return color;
  }

  public long getDuration()
  {
    return duration;
  }

  public int getRight()
  {
    return right;
  }

  public int getBottom()
  {
    return bottom;
  }

  public int getAlpha()
  {
    return alpha;
  }

  public int getStyle()
  {
    return style;
  }

  public List getItems()
  {
    return items;
  }

  public String getName()
  {
    return name;
  }

  public long getTimestamp()
  {
    return timestamp;
  }

  public int getLeft()
  {
    return left;
  }

  public int getTop()
  {
    return top;
  }

  public String getLabel()
  {
    return label;
  }

  public long getOffset()
  {
    return offset;
  }

  public int getLineWidth()
  {
    return lineWidth;
  }

  public void setColor(int color)
  {
    this.color = color;
  }

  public void setDuration(long duration)
  {
    this.duration = duration;
  }

  public void setRight(int right)
  {
    this.right = right;
  }

  public void setBottom(int bottom)
  {
    this.bottom = bottom;
  }

  public void setAlpha(int alpha)
  {
    this.alpha = alpha;
  }

  public void setStyle(int style)
  {
    this.style = style;
  }

  public void setItems(List items)
  {
    this.items = items;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public void setTimestamp(long timestamp)
  {
    this.timestamp = timestamp;
  }

  public void setLeft(int left)
  {
    this.left = left;
  }

  public void setTop(int top)
  {
    this.top = top;
  }

  public void setLabel(String label)
  {
    this.label = label;
  }

  public void setOffset(long offset)
  {
    this.offset = offset;
  }

  public void setLineWidth(int lineWidth)
  {
    this.lineWidth = lineWidth;
  }
}
