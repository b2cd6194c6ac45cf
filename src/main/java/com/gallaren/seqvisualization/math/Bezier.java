package com.gallaren.seqvisualization.math;

/*
 *
 * Giving a set of points p[i], solve for a set of control points that will
 * describe a Bezier spline that will pass through the points.
 * The curve, in singular form, is defined as 
 * P(t) = (1 - t)^3 * P0 + 3 * (1 - t)^2 * t * P1 + 3 * (1 - t) * t^2 * P2 + t^3 * P3,
 * where P1 and P2 are the two control points to be found.
 * 
 * Note that each axis is considered independently even though they share
 * common inputs, so, for example, the code may find control points where
 * X0=X1 but Y0 and Y1 differ.
 *
 */

public class Bezier  {
    
    /**
     * Forward sweep and back substitution of the tridiagonal system; diagonal 2 at the first row,
     * 4 inside and 3.5 at the last.
     */
    private static void getFirstControlPoints(float[] rhs, float[] x, int n) {
        int i = 0;
        float[] tmp = new float[n];
        float b = 2.0f;

        x[0] = rhs[0] / b;
        for (i = 1; i < n; i++) {
            tmp[i] = 1 / b;
            b = (i < n - 1 ? 4.0f : 3.5f) - tmp[i];
            x[i] = (rhs[i] - x[i - 1]) / b;
        }
        for (i = 1; i < n; i++)
            x[n-i-1] -= tmp[n-i] * x[n-i];  
    }

	/**
	 * knots must hold n+1 points and both control arrays n preallocated points; only x and y are
	 * solved, z is copied from the left knot.
	 */
	public static void getCurveControlPoints(Point3d[] knots, int n, Point3d[] controlPoints1, Point3d[] controlPoints2)
	{
		// For n == 1, z is not set on either control point.
		if (n == 1) // Special case: Bezier curve should be a straight line.
		{
			// 3P1 = 2P0 + P3
			controlPoints1[0].x = (2 * knots[0].x + knots[1].x) / 3.0f;
			controlPoints1[0].y = (2 * knots[0].y + knots[1].y) / 3.0f;

			// P2 = 2P1 – P0
			controlPoints2[0].x = 2 * controlPoints1[0].x - knots[0].x;
			controlPoints2[0].y = 2 * controlPoints1[0].y - knots[0].y;
			return;
		}
        
		// Otherwise, calculate the control points using the tridiagonal matrix algorithm
		int i = 0;
        float[] rhs = new float[n]; // Right hand side vector
        float[] x = new float[n]; // Solution vector

		// Set right hand side X values

		for (i = 1; i < n - 1; ++i)
			rhs[i] = 4 * knots[i].x + 2 * knots[i + 1].x;
		rhs[0] = knots[0].x + 2 * knots[1].x;
		// The last-row rhs matches the 3.5 diagonal used by getFirstControlPoints.
		rhs[n - 1] = (8 * knots[n-1].x + knots[n].x) / 2.0f;
		// Calculate first Bezier control points
		getFirstControlPoints(rhs, x, n);

		// Set right hand side Y values
		for (i = 1; i < n - 1; ++i)
			rhs[i] = 4 * knots[i].y + 2 * knots[i+ 1].y;		
		rhs[0] = knots[0].y + 2 * knots[1].y;
		rhs[n - 1] = (8 * knots[n-1].y + knots[n].y) / 2.0f;
		// Calculate first Bezier control points
        float[] y = new float[n];
		getFirstControlPoints(rhs, y, n);

		for (i=0; i< n; i++)
		{
     	        controlPoints1[i].x = x[i];
            controlPoints1[i].y = y[i];
            controlPoints1[i].z = knots[i].z;
            controlPoints2[i].z = knots[i].z;
			if (i < n - 1)
			{
				// Second control point mirrors the next segment's first control point through the
				// shared knot, keeping tangents continuous.
				controlPoints2[i].x = 2 * knots[i + 1].x - x[i + 1];
           		 controlPoints2[i].y = 2 * knots[i + 1].y - y[i + 1];
			}
			else
			{
				// The end segment's second control point is the midpoint of the last knot and its
				// first control point.
				controlPoints2[i].x = (knots[n].x + x[n - 1]) / 2.0f;
            		controlPoints2[i].y = (knots[n].y + y[n - 1]) / 2.0f;
			}
		}
	}	

    /**
     * Mutates all four input points; pass copies if they are reused. Result is p[0] itself.
     */
    public static Point3d evaluateBezierPosition(Point3d[] p, float t) {
        float tc = 1.0f - t;

        // Scales the given points in place and sums them into p[0]
        return p[0].scaleUniform(tc * tc * tc)
                .translate(p[1].scaleUniform(3.0f * t * tc * tc))
                .translate(p[2].scaleUniform(3.0f * t * t * tc))
                .translate(p[3].scaleUniform(t * t * t));
    }
}
