/*
 * Starts or resumes Kotlin coroutines through their intercepted continuation, so each one resumes
 * on its dispatcher, and routes any exception thrown while doing so to the caller's continuation
 * before rethrowing it.
 */
package coroutines;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

public abstract class CoroutineUtilsKt
{

    /**
     * Creates the coroutine from the suspending function with obj as receiver and prev as
     * completion, then resumes it with Unit; callback is passed through as the cancellation
     * handler argument of resumeCancellableWith.
     */
    public static final void startCoroutine(Function2 startContinuation, Object obj,
            Continuation prev, Function1 callback)
    {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(startContinuation, obj, prev));
            Result.Companion companion = Result.Companion;
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, callback);
        } catch (Throwable e) {
            resumeWithFailure(prev, e);
        }
    }

    // Variant used when the callback argument is omitted (bit 2 of the mask)
    public static void startCoroutine$default(Function2 startContinuation, Object obj,
            Continuation prev, Function1 callback, int mask, Object marker)
    {
        startCoroutine(startContinuation, obj, prev, (mask & 4) != 0 ? null : callback);
    }


    /**
     * Same dispatch path for a continuation that already exists, with no callback.
     */
    public static final void resumeCoroutine(Continuation continuation, Continuation prev)
    {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(continuation);
            Result.Companion companion = Result.Companion;
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, null);
        } catch (Throwable e) {
            resumeWithFailure(prev, e);
        }
    }


    // Resumes the continuation with the failure, then rethrows it unchecked
    public static final void resumeWithFailure(Continuation continuation, Throwable e)
    {
        Result.Companion companion = Result.Companion;
        continuation.resumeWith(ResultKt.createFailure(e));
        // sneakyThrow never returns; its RuntimeException return type only lets this line be
        // written as a throw statement.
        throw sneakyThrow(e);
    }

    /**
     * Erasure makes the cast to T unchecked at run time, so a checked exception can leave here
     * without being declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
