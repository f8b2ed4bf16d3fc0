/*
 * A LinearLayout that fades itself out and then becomes GONE, or reappears at once, each time
 * toggle is called. It keeps that hidden flag across view state save and restore. The constructor
 * reads a fade duration from layout attributes, loads the fade animation and attaches a listener
 * whose end callback sets the view GONE. On save the flag is packed into SavedState, and on
 * restore it is read back and applied as a plain visibility change.
 */
package com.velsatix.zackknightbomdiggy;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
    /**
     * Flipped by toggle at once, before any fade finishes, so it can read true while the panel is
     * still visible mid-fade.
     */
    private boolean hidden = false;
    private int fadeDuration = 300;
    private Animation fadeAnimation = null;

    /**
     * Setting GONE only when the fade ends lets the animation play on the laid-out view; without
     * it the panel would keep its place in the layout after the fade.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public void onAnimationEnd(Animation animation) { setVisibility(View.GONE); }
        public void onAnimationRepeat(Animation animation) { }
        public void onAnimationStart(Animation animation) { }
    };

    public SlidingPanel(Context context, AttributeSet attr){
        super(context,attr);
        TypedArray a = context.obtainStyledAttributes(attr, R.styleable.SlidingPanel, 0, 0);
        // 300 is used when the layout leaves it unset.
        fadeDuration = a.getInt(R.styleable.SlidingPanel_fadeDuration, 300);
        a.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeAnimation.setDuration(fadeDuration);
        fadeAnimation.setAnimationListener(animationListener);
    }

    /**
     * Fades a shown panel out, after which it is GONE, or shows a hidden one again.
     */
    public void toggle() {
        hidden = !hidden;
        if (hidden) {
            startAnimation(fadeAnimation);
        } else {
            // Visibility is set after clearing, so a fade cut short here still ends with the panel
            // visible.
            clearAnimation();
            setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        // Parcels carry the flag as an int: 1 for hidden, 0 for shown.
        state.value = hidden ? 1 : 0;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast expects state produced by onSaveInstanceState above.
        SavedState saved = (SavedState) state;
        super.onRestoreInstanceState(saved.getSuperState());
        hidden = saved.value != 0;
        // Restore skips the fade and jumps straight to the final visibility.
        setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    static class SavedState extends BaseSavedState {
        int value;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Read order must match writeToParcel: superclass data first, then the int.
            value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(value);
        }

        /**
         * The static CREATOR is what the Parcelable mechanism uses to rebuild SavedState from a
         * parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
