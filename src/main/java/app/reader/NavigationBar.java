/*
 * Inflates a bar with previous and next buttons and forwards each click to every registered
 * NavigationListener, passing along the CharBox given at construction. createView must run before
 * any click can arrive, since it finds both buttons and attaches this object as their click
 * listener.
 */
package app.reader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.idle.IdRes;
import app.idle.LayoutIds;

import app.pdf.core.CharBox;

public class NavigationBar implements
    View.OnClickListener
{
  public Context context;

  public List listeners = new ArrayList();

  public View nextButton;

  public View prevButton;

  public CharBox region;

  public NavigationBar(Context context, CharBox region)
  {
    this.context = context;
    this.region = region;
  }

  public View createView()
  {
    View view = LayoutInflater.from(context).inflate(
        LayoutIds.navigationBar, null);
    prevButton = view.findViewById(IdRes.prevButton);
    nextButton = view.findViewById(IdRes.nextButton);
    prevButton.setOnClickListener(this);
    nextButton.setOnClickListener(this);
    return view;
  }

  @Override
  public void onClick(View v)
  {
    // Buttons are told apart by identity with the views found in createView. A click from any
    // other view is ignored, and listeners run in the order they were added.
    if (v == prevButton)
    {
      for (Iterator iter = listeners.iterator(); iter.hasNext();)
      {
        NavigationListener listener = (NavigationListener)iter.next();
        listener.onPrev(region);
      }
    } else if (v == nextButton)
    {
      for (Iterator iter = listeners.iterator(); iter.hasNext();)
      {
        NavigationListener listener = (NavigationListener)iter.next();
        listener.onNext(region);
      }
    }
  }

  public void addListener(NavigationListener listener)
  {
    listeners.add(listener);
  }

  public static interface NavigationListener
  {
    void onPrev(CharBox region);

    void onNext(CharBox region);
  }
}
