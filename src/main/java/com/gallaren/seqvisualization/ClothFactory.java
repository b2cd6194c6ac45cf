package com.gallaren.seqvisualization;

import com.gallaren.seqvisualization.ease.EaseOutCubic;

/**
 * Use this factory to create a {@link Cloth} and avoid a long list
 * of parameters in the constructor, especially because we don't want
 * most of the parameters to be mutable once the {@link Cloth} is created.
 */
class ClothFactory {

    // How detailed is each cloth
    private static int RESOLUTION = 40;

    // Non-instantiable
    private ClothFactory() {

    }

    /**
     * Create a fully ready to use {@link Cloth} element. From color is the elevated gradient one
     * and altColor is the one showing at the bottom. The offset specifies how much that altColor is
     * shown.
     *
     * @param program The program, with its shaders, to be used for this {@link Cloth}
     * @param fromColor 32bit ARGB color showing, At the top fully and at the bottom partially
     * @param toColor 32bit ARGB color showing fully at the bottom of the Cloth
     * @param offset A number between {@code 0} and {@code 1 - 0.2} representing how much altColor will show at the bottom
     *               a low number means altColor will dominate
     *               a high number means fromColor will dominate
     * @param bands Number of subdivisions in the drawing
     * @param level A number between {@code 0} and {@code bands-1} representing the filtering divisions of the model
     * @param initialDelay Initial delay of the reaction inflation in seconds
     * @param initialFriction Initial factor to increase delay of every inflated band that is out of the chart
     * @return A new {@link Cloth} instance that is ready to render and accept gains update
     */
    static Cloth create(final Program program, int fromColor, int toColor, float offset, int bands, int level, double initialDelay, double initialFriction) {
        // Every Cloth gets EaseOutCubic and RESOLUTION 40, which is 1600 vertices. All
        // configuration fields are final, so the settings are fixed once created. bands must be at
        // least 2, because face spacing divides by animationBands - 1.
        return new Cloth(
            program,
            new ClothConfiguration(fromColor, toColor, new EaseOutCubic(), offset, bands, level, initialDelay, initialFriction, RESOLUTION));
    }
}
