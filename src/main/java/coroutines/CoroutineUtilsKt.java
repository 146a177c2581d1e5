package coroutines;

import c3.p_2;

import kotlinx.coroutines.internal.g_2;

import r2.l_2;
import r2.m_2;
import r2.s_2;

import u2.d_2;

public abstract class CoroutineUtilsKt
{

    public static final void startCoroutine(p_2 startContinuation, Object obj,
            d_2 prev, c3.l_2 callback)
    {
        // If creating, intercepting or dispatching throws, prev receives the failure and the
        // throwable still propagates.
        try {
            d_2 intercepted = v2.b.b(v2.b.a(startContinuation, obj, prev));
            l_2.a_2 companion = l_2.a;
            g_2.b(intercepted, l_2.a(s_2.a), callback);
        } catch (Throwable e) {
            resumeWithFailure(prev, e);
        }
    }

    // Variant used when the callback argument is omitted (bit 2 of the mask)
    public static void startCoroutine$default(p_2 startContinuation, Object obj,
            d_2 prev, c3.l_2 callback, int mask, Object marker)
    {
        startCoroutine(startContinuation, obj, prev, (mask & 4) != 0 ? null : callback);
    }


    public static final void resumeCoroutine(d_2 continuation, d_2 prev)
    {
        try {
            d_2 intercepted = v2.b.b(continuation);
            l_2.a_2 companion = l_2.a;
            g_2.c(intercepted, l_2.a(s_2.a), null, 2, null);
        } catch (Throwable e) {
            resumeWithFailure(prev, e);
        }
    }


    // Resumes the continuation with the failure, then rethrows it unchecked
    public static final void resumeWithFailure(d_2 continuation, Throwable e)
    {
        l_2.a_2 companion = l_2.a;
        continuation.resumeWith(l_2.a(m_2.a(e)));
        // sneakyThrow never returns. Its return type only lets the call site be written as a
        // throw.
        throw sneakyThrow(e);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast is erased at runtime, so the original throwable, checked or not, escapes
        // undeclared.
        throw (T) thrown;
    }
}
