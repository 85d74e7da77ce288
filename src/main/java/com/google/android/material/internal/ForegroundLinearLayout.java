/*
 * Draws one foreground drawable on top of a LinearLayoutCompat's children and background. The
 * drawable comes from the XML attributes or from setForeground, and draw paints it after
 * super.draw so it always lies on top. onLayout and onSizeChanged only raise boundsChanged. The
 * next draw then works out the drawable's bounds from the view size, the padding setting and the
 * gravity, so placement runs once per change and not on every frame. State, hotspot and
 * jump-to-state calls are passed on so a stateful foreground follows the view's pressed and
 * focused state.
 */
package com.google.android.material.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.material.R;

public class ForegroundLinearLayout extends LinearLayoutCompat {
    /**
     * Pending flag for recomputing the foreground bounds: onSizeChanged and onLayout set it, and
     * draw clears it after setting new bounds.
     */
    boolean boundsChanged;
    private Drawable foreground;
    /**
     * Gravity that places the drawable inside selfBounds; FILL, the default, stretches it over the
     * whole rectangle.
     */
    private int foregroundGravity;
    /**
     * When true, draw uses the full view rectangle, padding included; when false it uses the
     * rectangle inside the padding.
     */
    protected boolean foregroundInsidePadding;
    /**
     * Reused output rectangle for Gravity.apply, so draw allocates nothing.
     */
    private final Rect overlayBounds;
    /**
     * Reused container rectangle that the gravity is applied within.
     */
    private final Rect selfBounds;

    public ForegroundLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ForegroundLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.selfBounds = new Rect();
        this.overlayBounds = new Rect();
        this.foregroundGravity = Gravity.FILL;
        this.foregroundInsidePadding = true;
        this.boundsChanged = false;
        // The defaults assigned above are the fallbacks for any attribute missing from the XML or
        // the style.
        TypedArray a = ThemeEnforcement.obtainStyledAttributes(context, attrs, R.styleable.ForegroundLinearLayout, defStyleAttr, 0);
        this.foregroundGravity = a.getInt(R.styleable.ForegroundLinearLayout_android_foregroundGravity, this.foregroundGravity);
        Drawable d = a.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
        if (d != null) {
            // Goes through setForeground so a drawable from XML gets the same callback, state and
            // willNotDraw setup as one set at runtime.
            setForeground(d);
        }
        this.foregroundInsidePadding = a.getBoolean(R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
        // Recycled only after the last attribute is read, since a TypedArray can't be used after
        // recycle.
        a.recycle();
    }

    @Override
    public void draw(Canvas canvas) {
        // Children and background are drawn first, which leaves the foreground on top of them.
        super.draw(canvas);
        Drawable foreground = this.foreground;
        if (foreground != null) {
            if (this.boundsChanged) {
                this.boundsChanged = false;
                Rect selfBounds = this.selfBounds;
                Rect overlayBounds = this.overlayBounds;
                // Width and height come from the view's own edges, because the canvas here is in
                // local coordinates that start at 0,0.
                int w = getRight() - getLeft();
                int h = getBottom() - getTop();
                if (this.foregroundInsidePadding) {
                    selfBounds.set(0, 0, w, h);
                } else {
                    selfBounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
                }
                // Example: gravity CENTER with a 40x40 drawable in a 100x80 rectangle gives
                // overlayBounds (30, 20, 70, 60); with FILL the rectangle is used whole.
                Gravity.apply(this.foregroundGravity, foreground.getIntrinsicWidth(), foreground.getIntrinsicHeight(), selfBounds, overlayBounds);
                foreground.setBounds(overlayBounds);
            }
            foreground.draw(canvas);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void drawableHotspotChanged(float x, float y) {
        // Passes the touch point on so the foreground's hotspot effect starts where the user
        // touched.
        super.drawableHotspotChanged(x, y);
        Drawable foreground = this.foreground;
        if (foreground != null) {
            foreground.setHotspot(x, y);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable foreground = this.foreground;
        // Only stateful drawables react to a state set, so others are skipped.
        if (foreground != null && foreground.isStateful()) {
            this.foreground.setState(getDrawableState());
        }
    }

    @Override
    public Drawable getForeground() {
        return this.foreground;
    }

    @Override
    public int getForegroundGravity() {
        return this.foregroundGravity;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        Drawable foreground = this.foreground;
        if (foreground != null) {
            foreground.jumpToCurrentState();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // OR-ing keeps a flag that onSizeChanged already raised, so a later layout pass with
        // changed false can't clear it before draw.
        this.boundsChanged = changed | this.boundsChanged;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size always needs new foreground bounds.
        this.boundsChanged = true;
    }

    @Override
    public void setForeground(Drawable drawable) {
        Drawable oldForeground = this.foreground;
        // Setting the same drawable again does nothing at all.
        if (oldForeground != drawable) {
            if (oldForeground != null) {
                // The old drawable is detached and its scheduled callbacks are removed, so it can
                // no longer invalidate or animate this view.
                oldForeground.setCallback(null);
                unscheduleDrawable(this.foreground);
            }
            this.foreground = drawable;
            if (drawable != null) {
                // A view with willNotDraw set may skip its draw, so this is cleared whenever there
                // is a foreground to paint.
                setWillNotDraw(false);
                drawable.setCallback(this);
                if (drawable.isStateful()) {
                    // Brings the new drawable to the view's current state right away instead of
                    // waiting for the next state change.
                    drawable.setState(getDrawableState());
                }
                if (this.foregroundGravity == Gravity.FILL) {
                    drawable.getPadding(new Rect());
                }
            } else {
                setWillNotDraw(true);
            }
            // Asks for a new layout pass and a redraw so the change shows.
            requestLayout();
            invalidate();
        }
    }

    @Override
    public void setForegroundGravity(int foregroundGravity) {
        if (this.foregroundGravity != foregroundGravity) {
            // Fall back to start / top when no horizontal / vertical gravity is given
            if ((foregroundGravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
                foregroundGravity |= Gravity.START;
            }
            if ((foregroundGravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                foregroundGravity |= Gravity.TOP;
            }
            // Example: Gravity.CENTER_VERTICAL alone has no horizontal bits, so START is OR-ed in;
            // FILL already has both, so it is stored unchanged.
            this.foregroundGravity = foregroundGravity;
            if (foregroundGravity == Gravity.FILL) {
                Drawable drawable = this.foreground;
                if (drawable != null) {
                    Rect padding = new Rect();
                    drawable.getPadding(padding);
                }
            }
            // Only requests a layout here; invalidate is not called.
            requestLayout();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // The foreground counts as this view's own drawable, so its invalidate and scheduling
        // callbacks are accepted.
        return super.verifyDrawable(who) || who == this.foreground;
    }
}
