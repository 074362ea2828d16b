package com.dorsaro.asmaul.husna.lengkap;

/**
 * Attribute sets of the app's own views.
 */
final class ViewAttrs {

    private ViewAttrs() {
    }

    static final class Styleable {
        /** dominantMeasurement, ratioAncestor, ratioWidth and ratioHeight, at indexes 0 to 3. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
