package app.coroutine;

import continuation.Continuation;
import continuation.CoroutineContext;

import functions.Function2;

import intrinsics.CoroutineIntrinsics;

import jobs.CompletedExceptionally;
import jobs.JobStates;

import jvm.TypeIntrinsics;

import kotlinx.coroutines.internal.ScopeCoroutine;
import kotlinx.coroutines.internal.ThreadContextKt;

import lang.Result;
import lang.Results;

import probes.DebugProbes;

public abstract class UndispatchedKt {
    /**
     * Runs the block at once in the caller's thread instead of dispatching it. Completion is
     * resumed here only when the block finishes without suspending.
     */
    public static final void startUndispatched(Function2 block, Object receiver, Continuation completion) {
        Continuation probed = DebugProbes.probeCoroutineCreated(completion);
        Object result;
        try {
            // Run the block in the caller's thread with the coroutine's context installed
            CoroutineContext context = completion.getContext();
            Object oldState = ThreadContextKt.updateThreadContext(context, null);
            try {
                result = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2)).invoke(receiver, probed);
            } finally {
                // Runs in finally, so the thread context is reset even when the block throws.
                ThreadContextKt.restoreThreadContext(context, oldState);
            }
        } catch (Throwable e) {
            Result.Companion companion = Result.Companion;
            probed.resumeWith(Result.of(Results.createFailure(e)));
            // Returns here so completion is not resumed a second time below.
            return;
        }
        // A suspended block resumes completion itself later, so nothing is done here.
        if (result != CoroutineIntrinsics.coroutineSuspended()) {
            probed.resumeWith(Result.of(result));
        }
    }

    /**
     * Runs the block directly against the scope coroutine. The result is the block's value, the
     * suspension marker, or the thrown cause.
     */
    public static final Object undispatchedResult(ScopeCoroutine coroutine, Object receiver, Function2 block) {
        Object result;
        try {
            result = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2)).invoke(receiver, coroutine);
        } catch (Throwable e) {
            // A throw is wrapped so that it goes through the same completion path as a normal
            // result.
            result = new CompletedExceptionally(e, false, 2, null);
        }
        if (result == CoroutineIntrinsics.coroutineSuspended()) {
            return CoroutineIntrinsics.coroutineSuspended();
        }
        Object state = coroutine.makeCompletingOnce$kotlinx_coroutines_core(result);
        // Children are still running, so the caller suspends until they finish.
        if (state == JobStates.COMPLETING_WAITING_CHILDREN) {
            return CoroutineIntrinsics.coroutineSuspended();
        }
        if (!(state instanceof CompletedExceptionally)) {
            return JobStates.unboxState(state);
        }
        throw sneakyThrow(((CompletedExceptionally) state).cause);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
