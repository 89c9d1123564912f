package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

import java.lang.ref.WeakReference;

/**
 * Keeps a TextPaint and caches the width of the last measured text. d marks the cache stale.
 */
public class t_2 {
    private final TextPaint a;
    private TextAppearance f;
    private final TextAppearanceFontCallback b;
    private float c;
    private boolean d;
    /**
     * The delegate is held weakly, so it can disappear at any time and every use checks get() for
     * null.
     */
    private WeakReference e;

    public interface b_2 {
        void a();

        int[] getState();

        boolean onStateChange(int[] states);
    }

    public t_2(b_2 delegate) {
        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        this.a = new TextPaint(1);
        this.b = new TextAppearanceFontCallback() {
            @Override
            public void onFontRetrievalFailed(int i) {
                t_2.this.d = true;
                b_2 listener = (b_2) t_2.this.e.get();
                if (listener != null) {
                    listener.a();
                }
            }

            @Override
            public void onFontRetrieved(Typeface typeface, boolean synchronous) {
                // A synchronous result neither marks the width stale nor notifies the delegate.
                if (synchronous) return;
                t_2.this.d = true;
                b_2 listener = (b_2) t_2.this.e.get();
                if (listener != null) {
                    listener.a();
                }
            }
        };
        this.d = true;
        // An empty reference keeps e non-null, so get() never needs a null check on e itself.
        this.e = new WeakReference<>(null);
        this.g(delegate);
    }

    private float c(CharSequence charSequence) {
        return charSequence == null ? 0.0f : this.a.measureText(charSequence, 0, charSequence.length());
    }

    public TextAppearance d() {
        return this.f;
    }

    public TextPaint e() {
        return this.a;
    }

    /**
     * While d is false this returns the cached width even for different text. Callers must call
     * i(true) after the text changes.
     */
    public float f(String text) {
        if (!this.d) {
            return this.c;
        }
        this.c = this.c(text);
        this.d = false;
        return this.c;
    }

    public void g(b_2 delegate) {
        this.e = new WeakReference<>(delegate);
    }

    public void h(TextAppearance textStyle, Context context) {
        // Passing the current style again does nothing and sends no notification.
        if (this.f != textStyle) {
            this.f = textStyle;
            if (textStyle != null) {
                textStyle.updateMeasureState(context, this.a, this.b);
                b_2 delegate = (b_2) this.e.get();
                if (delegate != null) {
                    this.a.drawableState = delegate.getState();
                }
                textStyle.updateDrawState(context, this.a, this.b);
                this.d = true;
            }
            // The delegate is notified even when the style is cleared to null.
            b_2 delegate = (b_2) this.e.get();
            if (delegate != null) {
                delegate.a();
                delegate.onStateChange(delegate.getState());
            }
        }
    }

    public void i(boolean dirty) {
        this.d = dirty;
    }

    /**
     * Requires a style already set by h; with f null this throws NullPointerException.
     */
    public void j(Context context) {
        this.f.updateDrawState(context, this.a, this.b);
    }
}
