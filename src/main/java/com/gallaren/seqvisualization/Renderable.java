package com.gallaren.seqvisualization;

/**
 * Almost a {@link android.opengl.GLSurfaceView.Renderer} but with different behavior.
 * Using two specialized methods allows implementations to update internal
 * state separately from rendering.
 */
interface Renderable {
    /**
     * Updates the gains to be displayed.
     *
     * Having this method separated from {@link Renderable#render(double)} allows implementations
     * to update their internal states separately from rendering.
     *
     * @param gains The new gains
     */
    void updateGains(float[] gains);

    /**
     * Renders the current state.
     *
     * Having this method separated from {@link Renderable#updateGains(float[])} allows implementations
     * to update their internal states separately from rendering.
     *
     * @param time The current animation time
     */
    void render(double time);
}
