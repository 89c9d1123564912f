/*
 * Starts coroutines by passing a continuation through its context's interceptor and resuming it
 * with Unit on the cancellable dispatch path. startCoroutine first creates that continuation from
 * the block, receiver and completion; startCoroutineCancellable takes one that already exists. If
 * creating, intercepting or resuming throws, the given completion is resumed with a failure result
 * and the same throwable is then rethrown to the caller. startCoroutine$default clears the
 * cancellation callback when the mask asks for it, then delegates.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

import kotlin.ResultKt;
import kotlin.Unit;

public abstract class CoroutineStartKt {
    public static final void startCoroutine(Function2 block, Object receiver, Continuation completion, Function1 onCancellation) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, onCancellation);
        } catch (Throwable e) {
            resumeWithException(completion, e);
        }
    }

    /**
     * When the mask has the bit with value 4 set, onCancellation becomes null, so mask 4 or 6
     * drops it while mask 3 keeps the passed value; other bits are ignored here.
     */
    public static void startCoroutine$default(Function2 block, Object receiver, Continuation completion, Function1 onCancellation, int mask, Object unused) {
        if ((mask & 4) != 0) {
            onCancellation = null;
        }
        startCoroutine(block, receiver, completion, onCancellation);
    }

    public static final void startCoroutineCancellable(Continuation continuation, Continuation fatalCompletion) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(continuation);
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, null);
        } catch (Throwable e) {
            resumeWithException(fatalCompletion, e);
        }
    }

    private static final void resumeWithException(Continuation completion, Throwable e) {
        // The completion learns of the failure first, and the rethrow below still surfaces the
        // same error to the caller, so both see it.
        completion.resumeWith(ResultKt.createFailure(e));
        throw sneakyThrow(e);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
