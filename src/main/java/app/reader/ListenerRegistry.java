/*
 * Keeps one process-wide registry, created lazily by getInstance with double-checked locking, that
 * holds two listener lists. Page events go to EventListener objects, and resume or pause calls go
 * to LifecycleListener objects, each in the order they were added. The static dispatch methods
 * always go through getInstance, so they create the registry if none exists.
 */
package app.reader;

import app.event.LifecycleListener;
import app.event.BusEvent;
import app.event.EventListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ListenerRegistry
{
  public static ListenerRegistry instance;
  public List lifecycleListeners = new ArrayList();
  public List pageListeners = new ArrayList();

  public static void dispatchPageEvent(BusEvent event)
  {
    List listeners = getInstance().pageListeners;
    for (Iterator iter = listeners.iterator();iter.hasNext();) {
      EventListener listener = (EventListener)iter.next();
      listener.onEvent(event);
    }
  }

  public static void notifyResume()
  {
    List listeners = getInstance().lifecycleListeners;
    for (Iterator iter = listeners.iterator();iter.hasNext();) {
      LifecycleListener listener = (LifecycleListener)iter.next();
      listener.onResume();
    }
  }
  
  public static void notifyPause()
  {
    List listeners = getInstance().lifecycleListeners;
    for (Iterator iter = listeners.iterator();iter.hasNext();) {
      LifecycleListener listener = (LifecycleListener)iter.next();
      listener.onPause();
    }
  }

  public static ListenerRegistry getInstance()
  {
    if (instance == null) {
      synchronized (ListenerRegistry.class) {
        if (instance == null) {
          instance = new ListenerRegistry();
        }
      }
    }
    return instance;
  }

  public void clear()
  {
    // Drops listeners from both lists but keeps the singleton instance itself.
    lifecycleListeners.clear();
    pageListeners.clear();
  }

  public void addPageListener(EventListener listener)
  {
    pageListeners.add(listener);
  }

  public void addLifecycleListener(LifecycleListener listener)
  {
    lifecycleListeners.add(listener);
  }

  /**
   * Adds the object to each list whose listener type it implements.
   */
  public void register(Object listener)
  {
    if (listener instanceof EventListener) {
      addPageListener((EventListener) listener);
    }
    if (listener instanceof LifecycleListener) {
      addLifecycleListener((LifecycleListener) listener);
    }
  }

  public void unregister(Object listener)
  {
    // Removes only the first occurrence from each list, so an object registered twice stays once
    // in each list it was in.
    pageListeners.remove(listener);
    lifecycleListeners.remove(listener);
  }
}
