/*
 * A CardView that takes part in circular reveals, handing every CircularRevealWidget call to a
 * CircularRevealHelper stored in delegate. draw and isOpaque fall back to CardView's own behavior
 * when delegate is null. The remaining reveal methods call the helper without a null check and
 * need it present. It matches the FrameLayout variant, so the two can be driven by the same reveal
 * code.
 */
package com.google.android.material.reveal.cardview;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.cardview.widget.CardView;

import com.google.android.material.reveal.CircularRevealHelper;
import com.google.android.material.reveal.CircularRevealWidget;

public class CircularRevealCardView extends CardView implements CircularRevealWidget {
    /**
     * Helper that every reveal call goes to; null means the card draws as a plain CardView.
     */
    private CircularRevealHelper delegate;

    @Override
    public void onRevealStart() {
        this.delegate.onRevealStart();
    }

    @Override
    public void onRevealEnd() {
        this.delegate.onRevealEnd();
    }

    @Override
    public void draw(Canvas canvas) {
        CircularRevealHelper circularRevealHelper = this.delegate;
        if (circularRevealHelper != null) {
            // When a helper exists it draws the whole card in place of CardView's own draw.
            circularRevealHelper.draw(canvas);
        } else {
            super.draw(canvas);
        }
    }

    @Override
    public boolean isOpaque() {
        CircularRevealHelper circularRevealHelper = this.delegate;
        // Opacity comes from the helper while one exists, because it controls what gets painted.
        return circularRevealHelper != null ? circularRevealHelper.isOpaque() : super.isOpaque();
    }

    @Override
    public void setRevealInfo(CircularRevealWidget.RevealInfo revealInfo) {
        this.delegate.setRevealInfo(revealInfo);
    }

    @Override
    public CircularRevealWidget.RevealInfo getRevealInfo() {
        return this.delegate.getRevealInfo();
    }

    @Override
    public void setCircularRevealScrimColor(int color) {
        this.delegate.setCircularRevealScrimColor(color);
    }

    @Override
    public int getCircularRevealScrimColor() {
        return this.delegate.getCircularRevealScrimColor();
    }

    @Override
    public void setCircularRevealOverlayDrawable(Drawable drawable) {
        this.delegate.setCircularRevealOverlayDrawable(drawable);
    }

    public Drawable getCircularRevealOverlayDrawable() {
        return this.delegate.getCircularRevealOverlayDrawable();
    }

    /**
     * Protected, so only subclasses construct it; a null Context is passed to CardView.
     */
    protected CircularRevealCardView() {
        super(null);
    }
}
