/*
 * Wraps a TextPaint for a text-drawing delegate. setTextAppearance applies a style's measure and
 * draw state to the paint, marks the cached width stale and tells the delegate that its size and
 * state changed. The font callback marks the width stale the same way when a font arrives late or
 * fails, so the next getTextWidth measures again. The delegate is held weakly, so every
 * notification first checks for a cleared reference.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

import java.lang.ref.WeakReference;

/**
 * Keeps a TextPaint and caches the width of the last measured text. textWidthDirty marks the
 * cache stale.
 */
public class TextPaintHelper {
    private final TextPaint textPaint;
    private TextAppearance textAppearance;
    private final TextAppearanceFontCallback fontCallback;
    private float textWidth;
    private boolean textWidthDirty;
    /**
     * Weak, so this helper does not keep the delegate alive; once the reference is cleared,
     * notifications are simply skipped.
     */
    private WeakReference<TextDrawableDelegate> delegate;

    /**
     * onTextSizeChange is called each time the cached width goes stale, and getState supplies the
     * drawable state that is copied into the paint.
     */
    public interface TextDrawableDelegate {
        void onTextSizeChange();

        int[] getState();

        boolean onStateChange(int[] states);
    }

    public TextPaintHelper(TextDrawableDelegate delegate) {
        this.textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        this.fontCallback = new TextAppearanceFontCallback() {
            @Override
            public void onFontRetrievalFailed(int i) {
                // The width is marked dirty even on failure, so the delegate measures again with
                // whatever typeface the paint holds now.
                TextPaintHelper.this.textWidthDirty = true;
                TextDrawableDelegate listener = TextPaintHelper.this.delegate.get();
                if (listener != null) {
                    listener.onTextSizeChange();
                }
            }

            @Override
            public void onFontRetrieved(Typeface typeface, boolean synchronous) {
                // A synchronous result is ignored here, because setTextAppearance itself marks the
                // width dirty and notifies the delegate after it applies the style.
                if (synchronous) return;
                TextPaintHelper.this.textWidthDirty = true;
                TextDrawableDelegate listener = TextPaintHelper.this.delegate.get();
                if (listener != null) {
                    listener.onTextSizeChange();
                }
            }
        };
        // Starts dirty, so the first getTextWidth measures the text instead of returning the
        // initial 0.
        this.textWidthDirty = true;
        // An empty reference keeps delegate non-null, so get() never needs a null check on delegate
        // itself.
        this.delegate = new WeakReference<>(null);
        this.setDelegate(delegate);
    }

    private float calculateTextWidth(CharSequence charSequence) {
        // Null text counts as 0 width; otherwise the whole sequence is measured, so "abc" covers
        // indices 0 to 3.
        return charSequence == null ? 0.0f : this.textPaint.measureText(charSequence, 0, charSequence.length());
    }

    public TextAppearance getTextAppearance() {
        return this.textAppearance;
    }

    public TextPaint getTextPaint() {
        return this.textPaint;
    }

    /**
     * While textWidthDirty is false this returns the cached width even for different text.
     * Callers must call setTextWidthDirty(true) after the text changes.
     */
    public float getTextWidth(String text) {
        if (!this.textWidthDirty) {
            return this.textWidth;
        }
        this.textWidth = this.calculateTextWidth(text);
        this.textWidthDirty = false;
        return this.textWidth;
    }

    public void setDelegate(TextDrawableDelegate delegate) {
        this.delegate = new WeakReference<>(delegate);
    }

    public void setTextAppearance(TextAppearance textStyle, Context context) {
        // Passing the same instance again does nothing: no remeasure and no notification, even if
        // that style's contents changed.
        if (this.textAppearance != textStyle) {
            this.textAppearance = textStyle;
            if (textStyle != null) {
                textStyle.updateMeasureState(context, this.textPaint, this.fontCallback);
                // The delegate's drawable state is copied into the paint between the measure and
                // draw updates, so updateDrawState sees the current state.
                TextDrawableDelegate delegate = this.delegate.get();
                if (delegate != null) {
                    this.textPaint.drawableState = delegate.getState();
                }
                textStyle.updateDrawState(context, this.textPaint, this.fontCallback);
                this.textWidthDirty = true;
            }
            // The delegate is notified even when the new style is null; the width is then not
            // marked dirty, so the old cached width stays.
            TextDrawableDelegate delegate = this.delegate.get();
            if (delegate != null) {
                delegate.onTextSizeChange();
                delegate.onStateChange(delegate.getState());
            }
        }
    }

    public void setTextWidthDirty(boolean dirty) {
        this.textWidthDirty = dirty;
    }

    /**
     * Requires a style already set by setTextAppearance; with none set this throws
     * NullPointerException.
     */
    public void updateTextPaintDrawState(Context context) {
        this.textAppearance.updateDrawState(context, this.textPaint, this.fontCallback);
    }
}
