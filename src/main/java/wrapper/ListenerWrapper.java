/*
 * Adapts an m0_2 to the n0_2.pgla interface by forwarding each of a, b and c to it with the same
 * arguments and returning its result unchanged.
 */
package wrapper;

import java.util.Map;

import ms.bz.bd.c.Pgl.m0_2;
import ms.bz.bd.c.Pgl.n0_2;

public final class ListenerWrapper implements n0_2.pgla
{
    public final n0_2.pgla listener;

    public ListenerWrapper(m0_2 listener)
    {
        this.listener = listener;
    }

    @Override
    public Map a(String str, byte[] bArr)
    {
        return listener.a(str, bArr);
    }

    @Override
    public void b(String str)
    {
        listener.b(str);
    }

    @Override
    public void c(String str)
    {
        listener.c(str);
    }
}
