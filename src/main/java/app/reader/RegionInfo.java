/*
 * Serializable record of a region's bounds, its index and a DocumentState reference, with plain
 * getters and setters.
 */
package app.reader;

import java.io.Serializable;

import app.pdf.layout.DocumentState;

public class RegionInfo implements Serializable
{
  public int bottom;
  public int index;
  public int left;
  public DocumentState region;
  public int right;
  public int top;

  public int getBottom()
  {
    return bottom;
  }

  public int getIndex()
  {
    return index;
  }

  public int getLeft()
  {
    return left;
  }

  public DocumentState getRegion()
  {
    return region;
  }

  public int getRight()
  {
    return right;
  }

  public int getTop()
  {
    return top;
  }

  /**
   * Sets all four edges in one call and stores them unchecked, so left need not be below right.
   */
  public void setBounds(int left, int top, int right, int bottom)
  {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }

  public void setIndex(int index)
  {
    this.index = index;
  }

  public void setRegion(DocumentState region)
  {
    this.region = region;
  }
}
