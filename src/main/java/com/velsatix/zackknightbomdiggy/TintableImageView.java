/*
 * Reads a tint from the view's tint attribute and applies it as a color filter, choosing the color
 * for the current drawable state and choosing again whenever that state changes. Both constructors
 * go through loadAttributes, which prefers a color resource id resolved through AppCompatResources
 * and otherwise reads the attribute as a color state list directly.
 */
package com.velsatix.zackknightbomdiggy;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that tints its image with a color state list.
 */
public class TintableImageView extends ImageView {

    private ColorStateList tint;
    /**
     * SRC_IN keeps the image's alpha and replaces its colors with the tint color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;


    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        // A null tint leaves any existing filter untouched; a state with no matching entry yields
        // 0, transparent, which under SRC_IN hides the image.
        if (tint != null)
            this.setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        try {

            if(context!=null) {
                TintTypedArray ta = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
                int colorId = ta.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A resource id goes through AppCompatResources; an inline color has id 0 and
                // takes the direct path.
                if (colorId != 0)
                    tint = AppCompatResources.getColorStateList(context, colorId);
                else {
                    tint = ta.getColorStateList(R.styleable.TintableImageView_tint);
                }
                ta.recycle();
                applyTint();
            }

        } catch (Resources.NotFoundException e) {
            //No color was found
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list has a single color already applied at load, so re-applying is
        // skipped.
        if (tint != null && tint.isStateful())
            applyTint();
    }
}
