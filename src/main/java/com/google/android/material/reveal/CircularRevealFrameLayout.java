/*
 * A FrameLayout that takes part in circular reveals by passing every CircularRevealWidget call to
 * a CircularRevealHelper held in delegate. Only draw and isOpaque check for a null delegate and
 * fall back to FrameLayout's behavior. The reveal setters, getters and the start and end callbacks
 * call delegate directly, so they need it to be set.
 */
package com.google.android.material.reveal;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;

public class CircularRevealFrameLayout extends FrameLayout implements CircularRevealWidget {
    /**
     * Helper that receives all reveal calls; when null, drawing and opacity behave like a plain
     * FrameLayout.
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
    @SuppressLint({"MissingSuperCall"})
    public void draw(Canvas canvas) {
        CircularRevealHelper circularRevealHelper = this.delegate;
        if (circularRevealHelper != null) {
            circularRevealHelper.draw(canvas);
        } else {
            // Without a helper the view draws normally.
            super.draw(canvas);
        }
    }

    @Override
    public boolean isOpaque() {
        CircularRevealHelper circularRevealHelper = this.delegate;
        // Opacity comes from the helper while one exists, since it decides what ends up drawn.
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
     * Only subclasses can use this constructor; it passes a null Context to FrameLayout.
     */
    protected CircularRevealFrameLayout() {
        super(null);
    }
}
