/*
 * Runs a suspending block at once in the calling thread instead of dispatching it.
 * startUndispatched installs the completion's context on the thread while the block runs, restores
 * it afterwards, and resumes the completion with the outcome unless the block suspended.
 * undispatchedResult runs a block with a scope coroutine as its continuation and feeds any result
 * that is not a suspension into the coroutine's completion. It then turns the coroutine's state
 * into a return value, the suspension marker or a rethrown exception.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import kotlin.jvm.functions.Function2;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.CompletedExceptionally;
import kotlinx.coroutines.JobSupportKt;

import kotlin.jvm.internal.TypeIntrinsics;

import kotlinx.coroutines.internal.ScopeCoroutine;
import kotlinx.coroutines.internal.ThreadContextKt;

import kotlin.ResultKt;

import kotlin.coroutines.jvm.internal.DebugProbesKt;

public abstract class UndispatchedKt {
    public static final void startUndispatched(Function2 block, Object receiver, Continuation completion) {
        // The returned continuation replaces completion for the block and for every resume below.
        Continuation probed = DebugProbesKt.probeCoroutineCreated(completion);
        Object result;
        try {
            // Run the block in the caller's thread with the coroutine's context installed
            CoroutineContext context = completion.getContext();
            Object oldState = ThreadContextKt.updateThreadContext(context, null);
            try {
                result = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2)).invoke(receiver, probed);
            } finally {
                // Restoring in finally puts the thread's previous context back even when the block
                // throws, before the catch reports the failure.
                ThreadContextKt.restoreThreadContext(context, oldState);
            }
        } catch (Throwable e) {
            probed.resumeWith(ResultKt.createFailure(e));
            return;
        }
        // A suspended block resumes the continuation itself later, so resuming here as well would
        // complete it twice.
        if (result != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            probed.resumeWith(result);
        }
    }

    public static final Object undispatchedResult(ScopeCoroutine coroutine, Object receiver, Function2 block) {
        Object result;
        try {
            result = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2)).invoke(receiver, coroutine);
        } catch (Throwable e) {
            // A thrown exception becomes a CompletedExceptionally result, so it goes through the
            // same completion step as a normal result.
            result = new CompletedExceptionally(e, false);
        }
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return IntrinsicsKt.getCOROUTINE_SUSPENDED();
        }
        Object state = coroutine.makeCompletingOnce$kotlinx_coroutines_core(result);
        // The coroutine's own body is done but it still waits for children, so the caller suspends
        // until they finish.
        if (state == JobSupportKt.COMPLETING_WAITING_CHILDREN) {
            return IntrinsicsKt.getCOROUTINE_SUSPENDED();
        }
        if (!(state instanceof CompletedExceptionally)) {
            return JobSupportKt.unboxState(state);
        }
        // A failed state ends here by rethrowing its cause without declaring it.
        throw sneakyThrow(((CompletedExceptionally) state).cause);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
