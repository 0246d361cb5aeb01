package com.bradavik.straykids.bayam;

/** Styled-attribute arrays of the app's own views, in aapt's (ascending attr id) order. */
final class Attrs {

    static final class Styleable {
        /** [0] adjust, [1] heightRatio, [2] parentId, [3] widthRatio (see AspectRatioImageView). */
        static final int[] AspectRatioImageView = {
                R.attr.adjust, R.attr.heightRatio, R.attr.parentId, R.attr.widthRatio
        };
    }
}
