/*
 * Mutable 3D point. scaleUniform and translate change this object in place and return it for
 * chaining, so Bezier.evaluateBezierPosition overwrites the points passed to it.
 */
package com.gallaren.seqvisualization.math;

public class Point3d {
    public float x = 0.0f;
    public float y = 0.0f;
    public float z = 0.0f;

    

    public void update(Point3d point3d) {
        this.x = point3d.x;
        this.y = point3d.y;
        this.z = point3d.z;
    }

    public Point3d scaleUniform(float s) {
        this.x = this.x * s;
        this.y = this.y * s;
        this.z = this.z * s;
        return this;
    }

    public Point3d translate(Point3d p) {
        this.x = this.x + p.x;
        this.y = this.y + p.y;
        this.z = this.z + p.z;
        return this;
    }
    
}
