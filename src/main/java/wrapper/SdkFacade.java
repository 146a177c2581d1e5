/*
 * Static entry points to n0_2, each synchronized on the class so only one runs at a time. init
 * passes the configuration held inside PglConfig, and findInstance wraps a non-null lookup result
 * in a new ListenerWrapper on every call, returning null when nothing is found.
 */
package wrapper;

import android.content.Context;

import ms.bz.bd.c.Pgl.m0_2;
import ms.bz.bd.c.Pgl.n0_2;

public abstract class SdkFacade {
    public static synchronized boolean init(Context context, PglConfig config) {
        return n0_2.e(context, config.getConfig());
    }

    public static synchronized void remove(String str) {
        n0_2.d(str);
    }

    public static synchronized ListenerWrapper findInstance(String str) {
        m0_2 upstream = n0_2.a(str);
        if (upstream != null) {
            return new ListenerWrapper(upstream);
        }
        return null;
    }
}
