/*
 * Cubic ease-out going from y1 at v = 0 to y1 + y2 at v = r.
 */
package com.gallaren.seqvisualization.ease;

public class EaseOutCubic implements Easing {

    @Override
    public float ease(float v, float y1, float y2, float r) {
        float temp = v / r - 1.0f;
        return y2 * (temp * temp * temp + 1.0f) + y1;
    }
}
