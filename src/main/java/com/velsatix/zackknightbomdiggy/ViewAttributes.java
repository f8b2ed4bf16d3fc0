package com.velsatix.zackknightbomdiggy;

/**
 * The attributes that the app's views read from a layout, in the order that each view reads them.
 */
public final class ViewAttributes {
    private ViewAttributes() {
    }

    public static final class Styleable {
        private Styleable() {
        }

        public static final int[] SlidingPanel = { R.attr.fadeDuration };
        public static final int[] TintableImageView = { R.attr.tint };
    }
}
