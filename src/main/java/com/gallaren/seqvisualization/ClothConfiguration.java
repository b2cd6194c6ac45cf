/*
 * Holds the immutable settings of a Cloth and derives its sizes from the band count. Each pair of
 * adjacent input bands gets one interpolated band between them, and each span between animation
 * bands gets two Bezier control points, which sets the side of the control grid.
 */
package com.gallaren.seqvisualization;

import com.gallaren.seqvisualization.ease.Easing;

class ClothConfiguration {
    // Default delay
    static final float DEFAULT_DELAY = 1f;

    final int fromColor;
    final int toColor;
    final Easing easing;
    final float gradientOffset;
    final int bands;
    final int animationBands;
    final int level;
    final int gridLength;
    final int gridSize;
    final double delay;
    final double friction;
    final int resolution;

    ClothConfiguration(int fromColor, int toColor, Easing easing, float gradientOffset, int bands, int level, double delay, double friction, int resolution) {
        this.fromColor = fromColor;
        this.toColor = toColor;
        this.easing = easing;
        this.gradientOffset = gradientOffset;
        this.bands = bands;
        // For example, 4 bands give 7 animation bands.
        this.animationBands = bands * 2 - 1;
        this.level = level;
        // With 7 animation bands the grid is 19 points per side, so gridSize is 361.
        this.gridLength = (this.animationBands - 1) * 3 + 1;
        this.gridSize = this.gridLength * this.gridLength;
        this.delay = delay;
        this.friction = friction;
        this.resolution = resolution;
    }
}
