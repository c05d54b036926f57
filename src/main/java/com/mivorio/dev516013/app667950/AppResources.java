package com.mivorio.dev516013.app667950;

/**
 * Resource tables the custom views read their layout attributes through.
 */
public final class AppResources {

    /**
     * The attribute arrays of the declare-styleable entries in attrs.xml. A view reads its values
     * by index, in the order the attributes are declared there.
     */
    public static final class Styleables {
        /**
         * 0 adjust flags (1 width, 2 height), 1 id of the capping ancestor, 2 width ratio, 3 height
         * ratio.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
        /**
         * 0 animation duration in milliseconds.
         */
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        /**
         * 0 tint: a colour or a colour state list reference.
         */
        public static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
