package app.coroutine;

import continuation.Continuation;

import functions.Function1;
import functions.Function2;

import intrinsics.CoroutineIntrinsics;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

import lang.Result;
import lang.Results;
import lang.Unit;

public abstract class CoroutineStartKt {
    /**
     * Starts the block on the intercepted continuation by resuming it with Unit. A throwable
     * raised while creating or dispatching it is passed to completion and then rethrown.
     */
    public static final void startCoroutine(Function2 block, Object receiver, Continuation completion, Function1 onCancellation) {
        try {
            Continuation intercepted = CoroutineIntrinsics.intercepted(CoroutineIntrinsics.createCoroutineUnintercepted(block, receiver, completion));
            Result.Companion companion = Result.Companion;
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Result.of(Unit.INSTANCE), onCancellation);
        } catch (Throwable e) {
            resumeWithException(completion, e);
        }
    }

    public static void startCoroutine$default(Function2 block, Object receiver, Continuation completion, Function1 onCancellation, int mask, Object unused) {
        // Bit 4 of the mask marks onCancellation as defaulted, so a null handler is passed on.
        if ((mask & 4) != 0) {
            onCancellation = null;
        }
        startCoroutine(block, receiver, completion, onCancellation);
    }

    public static final void startCoroutineCancellable(Continuation continuation, Continuation fatalCompletion) {
        try {
            Continuation intercepted = CoroutineIntrinsics.intercepted(continuation);
            Result.Companion companion = Result.Companion;
            DispatchedContinuationKt.resumeCancellableWith$default(intercepted, Result.of(Unit.INSTANCE), null, 2, null);
        } catch (Throwable e) {
            resumeWithException(fatalCompletion, e);
        }
    }

    /**
     * Completion is resumed with the failure first, so it always learns the outcome. The throwable
     * is then rethrown so the caller still sees it.
     */
    private static final void resumeWithException(Continuation completion, Throwable e) {
        Result.Companion companion = Result.Companion;
        completion.resumeWith(Result.of(Results.createFailure(e)));
        throw sneakyThrow(e);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
