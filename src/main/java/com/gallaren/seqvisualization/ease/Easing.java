/*
 * Easing curve contract; EaseOutCubic maps v in 0..r onto y1..y1+y2.
 */
package com.gallaren.seqvisualization.ease;

public interface Easing {

    float ease(float v, float y1, float y2, float r);
}
