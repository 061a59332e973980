package com.torvara.songs.zahrahits;

/**
 * Attribute sets of the app's custom views, as declared in res/values/attrs.xml.
 */
final class Styleables {
    private Styleables() {
    }

    static final class AspectRatioStyleable {
        /** Indexes: 0 drivers, 1 heightRatio, 2 referenceView, 3 widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
