/*
 * Checks that startUndispatched runs a block with the given receiver and passes the block's return
 * value, or its thrown exception, to the completion continuation.
 */
package app.coroutine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;

import org.junit.Test;

public class UndispatchedKtTest {
    /**
     * Holds whatever the completion last received through resumeWith.
     */
    private Object resumed;

    private final Continuation<Object> completion = new Continuation<Object>() {
        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        @Override
        public void resumeWith(Object result) {
            resumed = result;
        }
    };

    @Test
    public void completionGetsTheBlockValue() {
        // The block ignores its continuation and returns at once, so the result reaches completion
        // before startUndispatched returns.
        Function2<Object, Object, Object> block = (receiver, continuation) -> receiver + "!";
        UndispatchedKt.startUndispatched(block, "done", completion);
        assertEquals("done!", resumed);
    }

    @Test
    public void completionGetsTheBlockFailure() {
        Function2<Object, Object, Object> block = (receiver, continuation) -> {
            throw new IllegalStateException("boom");
        };
        UndispatchedKt.startUndispatched(block, null, completion);
        // The thrown exception arrives wrapped as a failure result, which throwOnFailure rethrows.
        assertThrows(IllegalStateException.class, () -> ResultKt.throwOnFailure(resumed));
    }
}
