/*
 * Animates a surface driven by frequency-band gains and draws it with OpenGL ES 2.0.
 * createVertices builds, once, a flat resolution-by-resolution mesh with a vertical color
 * gradient, plus a square matrix of face points with animationBands on each side. updateGains
 * doubles the band count by inserting a Bezier-interpolated gain between each pair of inputs,
 * snapshots the current face as the easing start and stamps the time. render eases each face
 * point's height toward its target, expands the face into a gridLength-square matrix of Bezier
 * control points and uploads it as a uniform before drawing the mesh. The scratch arrays are
 * reused on every call.
 */
package com.gallaren.seqvisualization;

import android.graphics.Color;
import android.opengl.GLES20;
import android.os.SystemClock;
import android.util.Log;

import com.gallaren.seqvisualization.math.Bezier;
import com.gallaren.seqvisualization.math.Point3d;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.concurrent.ThreadLocalRandom;

public class Cloth implements Renderable {

    private final Program program;
    private final ClothConfiguration configuration;

    // Cache variables, do not use beyond their declared scope
    private Point3d[] stride;
    /**
     * firstControl and secondControl receive the two inner control points of each segment from
     * Bezier.getCurveControlPoints, sized animationBands for fits through animationBands points.
     */
    private Point3d[] firstControl;
    private Point3d[] secondControl;
    private float[] resultGains;
    /**
     * One point per input band: x and z from row 0 of the face at the matching even column, y the
     * band's gain.
     */
    private Point3d[] artificialGains;
    private Point3d[] artificialFirstControl;
    private Point3d[] artificialSecondControl;
    /**
     * Four points forming one cubic segment (start, two controls, end), evaluated at its midpoint.
     */
    private Point3d[] artificialGainSegmentVectors;
    /**
     * Target height per face column: even slots hold input gains, odd slots the interpolated ones.
     */
    private float[] gains;
    /**
     * Per-column random extra seconds added to the easing duration of every row except the last.
     */
    private float[] animationDuration;

    private FloatBuffer bufferVertices;
    private FloatBuffer bufferColor;
    private ShortBuffer bufferIndices;
    /**
     * Face heights captured at the latest gain change; easing starts from these.
     */
    private Point3d[][] sourceFaceVertices;
    /**
     * Face points as currently displayed, indexed by row z then column x.
     */
    private Point3d[][] faceVertices;
    private int indicesCount;
    private int verticesCount;

    // Used to ease the gains
    private double gainUpdateTime = 0f;

    // Bezier control point grid of the surface
    private Point3d[][] grid;
    /**
     * The grid flattened row by row into x, y, z triples for glUniform3fv.
     */
    private float[] gridPoints;

    /**
     * Allocates every scratch array once so render and updateGains create no objects per frame,
     * then builds the fixed mesh. With resolution 40 that is 1600 vertices and 39 * 39 * 6 = 9126
     * indices.
     */
    Cloth(Program program, ClothConfiguration configuration) {
        this.program = program;
        this.configuration = configuration;
        gains = new float[configuration.animationBands];
        animationDuration = new float[configuration.animationBands];
        resultGains = new float[configuration.animationBands];
        stride = new Point3d[configuration.animationBands];
        firstControl = new Point3d[configuration.animationBands];
        secondControl = new Point3d[configuration.animationBands];

        // These need to be established at creation time
        artificialGains = new Point3d[configuration.bands];
        artificialFirstControl = new Point3d[configuration.bands];
        artificialSecondControl = new Point3d[configuration.bands];

        for (int i = 0; i < configuration.bands; ++i) {
            artificialGains[i] = new Point3d();
            artificialFirstControl[i] = new Point3d();
            artificialSecondControl[i] = new Point3d();
        }

        artificialGainSegmentVectors = new Point3d[4];
        for (int i = 0; i < 4; ++i) {
            artificialGainSegmentVectors[i] = new Point3d();
        }

        for (int i = 0; i < configuration.animationBands; ++i) {
            gains[0] = 0f;
            resultGains[0] = 0f;
            firstControl[i] = new Point3d();
            secondControl[i] = new Point3d();
            stride[i] = new Point3d();
        }

        // Rows and columns whose index is divisible by 3 hold face points; the two slots between
        // them hold Bezier control points.
        grid = new Point3d[configuration.gridLength][configuration.gridLength];
        for (int r = 0; r < configuration.gridLength; ++r) {
            for (int c = 0; c < configuration.gridLength; ++c) {
                grid[r][c] = new Point3d();
            }
        }
        gridPoints = new float[configuration.gridSize * 3];
        for (int i = 0; i < gridPoints.length; ++i) {
            gridPoints[i] = 0f;
        }

        verticesCount = configuration.resolution * configuration.resolution;
        indicesCount = (configuration.resolution - 1) * 6 * (configuration.resolution - 1);
        Log.d("Cloth", "Init with vertices " + verticesCount + " and indices " + indicesCount);
        createVertices();
    }


    private void createVertices() {
        // Each vertex takes two floats (8 bytes) and each color four floats (16 bytes);
        // glVertexAttribPointer reads these direct buffers in native byte order.
        ByteBuffer byteBufferVertices = ByteBuffer.allocateDirect(verticesCount * 2 * 4);
        ByteBuffer byteBufferColor = ByteBuffer.allocateDirect(verticesCount * 4 * 4);
        bufferVertices = byteBufferVertices.order(ByteOrder.nativeOrder()).asFloatBuffer();
        bufferColor = byteBufferColor.order(ByteOrder.nativeOrder()).asFloatBuffer();

        float colorR = Color.red(configuration.fromColor);
        float colorG = Color.green(configuration.fromColor);
        float colorB = Color.blue(configuration.fromColor);
        float colorA = Color.alpha(configuration.fromColor);

        float altColorR = Color.red(configuration.toColor);
        float altColorG = Color.green(configuration.toColor);
        float altColorB = Color.blue(configuration.toColor);
        float altColorA = Color.alpha(configuration.toColor);

        for (int i = 0; i < configuration.resolution; ++i) {
            // x and y span 0 to 1 inclusive; a resolution of 1 would divide by zero here.
            float y = (float) i / (configuration.resolution - 1);
            for (int j = 0; j < configuration.resolution; ++j) {
                float x = (float) j / (configuration.resolution - 1);

                float colorValue = (float) i / (configuration.resolution - 1);
                float r;
                float g;
                float b;
                float a;

                // Adjust colors for each vertex
                if ((1 - colorValue) <= configuration.gradientOffset) {
                    r = colorR;
                    g = colorG;
                    b = colorB;
                    a = colorA;
                } else if (colorValue <= 0.2f) {
                    r = altColorR;
                    g = altColorG;
                    b = altColorB;
                    a = altColorA;
                } else {
                    // This color is in the middle, needs interpolation
                    float colorDelta = (colorValue - 0.2f) / (1f - configuration.gradientOffset - 0.2f);
                    r = altColorR + (colorR - altColorR) * colorDelta;
                    g = altColorG + (colorG - altColorG) * colorDelta;
                    b = altColorB + (colorB - altColorB) * colorDelta;
                    a = altColorA + (colorA - altColorA) * colorDelta;
                }

                // Force the last row to have alpha 0
                if (colorValue == 1f) {
                    a = 0f;
                }

                bufferVertices.put(x).put(y);
                // Channels from android.graphics.Color lie in 0 to 255 and are scaled to 0 to 1
                // here.
                bufferColor.put(r / 255f).put(g / 255f).put(b / 255f).put(a / 255f);
            }
        }

        // Rewind so OpenGL reads from the first element, not from the write position.
        bufferVertices.position(0);
        bufferColor.position(0);

        ByteBuffer byteBufferIndices = ByteBuffer.allocateDirect(indicesCount * 2);
        bufferIndices = byteBufferIndices.order(ByteOrder.nativeOrder()).asShortBuffer();

        for (int i = 0; i < (configuration.resolution - 1); ++i) {
            for (int j = 0; j < (configuration.resolution - 1); ++j) {
                // Indices are unsigned shorts, so verticesCount must stay below 65536. Each cell
                // emits two triangles, (c, c+res, c+1) and (c+res, c+res+1, c+1).
                short cornerTopLeft = (short) ((j * configuration.resolution) + i);
                bufferIndices
                        .put(cornerTopLeft)
                        .put((short) (cornerTopLeft + configuration.resolution))
                        .put((short) (cornerTopLeft + 1));

                bufferIndices
                        .put((short) (cornerTopLeft + configuration.resolution))
                        .put((short) (cornerTopLeft + configuration.resolution + 1))
                        .put((short) (cornerTopLeft + 1));
            }
        }
        bufferIndices.position(0);

        faceVertices = new Point3d[configuration.animationBands][configuration.animationBands];
        sourceFaceVertices = new Point3d[configuration.animationBands][configuration.animationBands];

        // Face points are spread evenly: x from 0 to 1 across columns, z from 1 at row 0 down to 0
        // at the last row, with heights starting at 0.
        float delta3D = 1f / (configuration.animationBands - 1f);
        for (int i = 0; i < configuration.animationBands; ++i) {
            for (int j = 0; j < configuration.animationBands; ++j) {
                sourceFaceVertices[i][j] = new Point3d();
                faceVertices[i][j] = new Point3d();
                sourceFaceVertices[i][j].x = faceVertices[i][j].x = j * delta3D;
                sourceFaceVertices[i][j].y = faceVertices[i][j].y = 0f;
                sourceFaceVertices[i][j].z = faceVertices[i][j].z = 1f - i * delta3D;
            }
        }
    }

    /**
     * The input must hold at least bands values. Even slots of this.gains store the raw input, so
     * comparing slot i with gains[i / 2] detects an unchanged set and avoids restarting the
     * animation.
     */
    @Override
    public void updateGains(float[] gains) {
        // Test for changes
        boolean repeated = true;
        for (int i = 0; i < configuration.animationBands; i += 2) {
            if (this.gains[i] != gains[i / 2]) {
                repeated = false;
                break;
            }
        }
        if (repeated) {
            // Do nothing
            return;
        }

        // Copy the current 3D face in the base status
        // That'll be the base for the easing
        for (int z = 0; z < configuration.animationBands; ++z) {
            for (int x = 0; x < configuration.animationBands; ++x) {
                sourceFaceVertices[z][x].update(faceVertices[z][x]);
            }
        }

        // Each input gain is placed at the x and z of row 0's matching even column, so the fitted
        // curve runs through the real band positions.
        for (int i = 0; i < configuration.bands; ++i) {
            artificialGains[i].x = faceVertices[0][i * 2].x;
            artificialGains[i].y = gains[i];
            artificialGains[i].z = faceVertices[0][i * 2].z;

            // Save the base gain; the odd slots get the interpolated points
            resultGains[i * 2] = gains[i];
        }
        // Fits a curve through the bands - 1 segments between consecutive input gains.
        Bezier.getCurveControlPoints(artificialGains, configuration.bands - 1, artificialFirstControl, artificialSecondControl);
        for (int i = 0; i < (configuration.bands - 1); ++i) {
            artificialGainSegmentVectors[0].update(artificialGains[i]);
            artificialGainSegmentVectors[1].update(artificialFirstControl[i]);
            artificialGainSegmentVectors[2].update(artificialSecondControl[i]);
            artificialGainSegmentVectors[3].update(artificialGains[i + 1]);
            // The odd slot gets the curve height at the middle of the segment, t = 0.5.
            Point3d interpolatedPoint = Bezier.evaluateBezierPosition(artificialGainSegmentVectors, 0.5f);
            resultGains[i * 2 + 1] = interpolatedPoint.y;
        }

        // Interpolated columns get random durations from 0 to 2.1 seconds and real ones from 0 to
        // 3.1, so columns settle at different times.
        for (int i = 0; i < configuration.animationBands; ++i) {
            if (i % 2 == 1) {
                // Interpolated gain
                animationDuration[i] = randomNumber() * 2.1f;
            } else {
                // Real gain
                animationDuration[i] = randomNumber() * 3.1f;
            }
            this.gains[i] = resultGains[i];
        }
        // Seconds since boot; render measures elapsed easing time as its time argument minus this
        // value.
        gainUpdateTime = SystemClock.uptimeMillis() / 1000.0;
    }

    /**
     * Works in three stages: ease the face heights, build the Bezier control grid, then draw.
     */
    @Override
    public void render(double time) {
        // Calculate the new inflations
        float zOrigin = 0.02f;
        float zGradient = 0.04f;
        // The rest slope grows as level falls: with animationBands 7, level 0 gives 0.06 and level
        // 6 gives 0.04.
        zGradient += (1 - configuration.level / (configuration.animationBands - 1f)) * zOrigin;
        for (int z = 0; z < configuration.animationBands; ++z) {
            for (int x = 0; x < configuration.animationBands; ++x) {
                // initial is a small wobble: a sine offset by position, divided by 100 plus up to
                // 10 of random jitter, or on row 0 by 100 * (animationBands - level), which damps
                // that row further. All rows except the last add level * PI to the phase.
                float param = (z == 0) ? 100 * (configuration.animationBands - configuration.level) : 100f;
                float initial = (float) Math.sin(time + x + z + ((z == configuration.animationBands - 1f) ? 0 : configuration.level * (float) Math.PI)) /
                    (param + (float) Math.random() * 10f);
                // rangeZ falls linearly from zGradient at row 0 to 0 at the last row, tilting the
                // resting shape.
                float rangeZ = (configuration.animationBands - 1f - z) / (configuration.animationBands - 1f) * zGradient;
                initial += rangeZ;
                float virtualLimit;
                // The last row eases over one second. With d = animationBands - 1 - z, other rows
                // take ((d + 1) * delay + d * friction) * 0.5 + animationDuration[x]; with
                // animationBands 7, delay 1, friction 0.5 and z 0 that is 5 seconds plus the
                // column's random duration.
                if (z == configuration.animationBands - 1) {
                    virtualLimit = 1;
                } else {
                    virtualLimit = ((configuration.animationBands - 1f - z) + 1f) * (float) configuration.delay + (configuration.animationBands - 1f - z) * (float) configuration.friction;
                }
                if (z != configuration.animationBands - 1) {
                    // Not the top, add delay
                    virtualLimit = virtualLimit * 0.5f + animationDuration[x];
                }

                // Force the value to be in range
                float value = (float) Math.min(time - gainUpdateTime, virtualLimit);

                // Arguments are elapsed time, start height, change in height and duration; the
                // change is the target minus the start, where the target is the column's gain plus
                // the wobble and slope.
                faceVertices[z][x].y = configuration.easing.ease(value, sourceFaceVertices[z][x].y, -sourceFaceVertices[z][x].y + gains[x] + initial, virtualLimit);
            }
        }

        // Update the visualization Bezier. Start with the rows
        for (int z = 0; z < configuration.animationBands; ++z) {
            // Each face row becomes grid row z * 3: face points go to columns i * 3, the two
            // controls of segment i to i * 3 + 1 and i * 3 + 2, and the last point to the final
            // column.
            for (int x = 0; x < configuration.animationBands; ++x) {
                stride[x].update(faceVertices[z][x]);
            }
            Bezier.getCurveControlPoints(stride, configuration.animationBands - 1, firstControl, secondControl);
            for (int i = 0; i < configuration.animationBands - 1; ++i) {
                grid[z * 3][i * 3].update(stride[i]);
                grid[z * 3][i * 3 + 1].update(firstControl[i]);
                grid[z * 3][i * 3 + 2].update(secondControl[i]);
            }
            grid[z * 3][configuration.gridLength - 1].update(stride[configuration.animationBands - 1]);
        }

        // Now the columns
        for (int x = 0; x < configuration.animationBands; ++x) {
            // Each face column fills grid column x * 3 the same way, along the rows.
            for (int z = 0; z < configuration.animationBands; ++z) {
                stride[z].update(faceVertices[z][x]);
            }
            // Swap X and Z so the column runs along X for Bezier
            swapXZ(stride);
            Bezier.getCurveControlPoints(stride, configuration.animationBands - 1, firstControl, secondControl);
            // The points and the new controls are swapped back so they are stored with their true
            // axes; a second swapXZ undoes the first.
            swapXZ(stride);
            swapXZ(firstControl);
            swapXZ(secondControl);
            for (int i = 0; i < configuration.animationBands - 1; ++i) {
                grid[i * 3][x * 3].update(stride[i]);
                grid[i * 3 + 1][x * 3].update(firstControl[i]);
                grid[i * 3 + 2][x * 3].update(secondControl[i]);
            }
            grid[configuration.gridLength - 1][x * 3].update(stride[configuration.animationBands - 1]);
        }

        // And finally, all the control points
        for (int z = 0; z < configuration.gridLength; ++z) {
            // Every grid row, including the control rows the column pass filled, is refit through
            // its points at columns x * 3, so the in-between columns of those rows get controls
            // too.
            for (int x = 0; x < configuration.animationBands; ++x) {
                stride[x].update(grid[z][x * 3]);
            }
            Bezier.getCurveControlPoints(stride, configuration.animationBands - 1, firstControl, secondControl);
            for (int i = 0; i < configuration.animationBands - 1; ++i) {
                grid[z][i * 3].update(stride[i]);
                grid[z][i * 3 + 1].update(firstControl[i]);
                grid[z][i * 3 + 2].update(secondControl[i]);
            }
            grid[z][configuration.gridLength - 1].update(stride[configuration.animationBands - 1]);
        }

        // Flatten for OpenGL
        int i = 0;
        // Row-major order, three floats per point, filling all gridSize * 3 entries of gridPoints.
        for (int z = 0; z < configuration.gridLength; ++z) {
            for (int x = 0; x < configuration.gridLength; ++x) {
                gridPoints[i++] = grid[z][x].x;
                gridPoints[i++] = grid[z][x].y;
                gridPoints[i++] = grid[z][x].z;
            }
        }

        // Draw the pixels on the GLSurface
        int vertexPositionLocation = program.getHandle("position");
        int vertexColorLocation = program.getHandle("sourceColor");
        int vectorControlPointsGridLocation = program.getHandle("controlPointGrid");

        // Vertices
        GLES20.glVertexAttribPointer(vertexPositionLocation, 2, GLES20.GL_FLOAT, false, 0, bufferVertices);
        // Colors
        GLES20.glVertexAttribPointer(vertexColorLocation, 4, GLES20.GL_FLOAT, false, 0, bufferColor);
        GLES20.glEnableVertexAttribArray(vertexPositionLocation);
        GLES20.glEnableVertexAttribArray(vertexColorLocation);
        // Grid
        GLES20.glUniform3fv(vectorControlPointsGridLocation, configuration.gridSize, gridPoints, 0);

        // The mesh and its indices stay fixed; only the control grid uniform changes between
        // frames.
        GLES20.glDrawElements(
            GLES20.GL_TRIANGLES, indicesCount, GLES20.GL_UNSIGNED_SHORT, bufferIndices);
    }


    /**
     * Swaps in place, so the caller's points change; two calls restore them.
     */
    private void swapXZ(Point3d[] points) {
        for (int i = 0; i < points.length; ++i) {
            float backup = points[i].x;
            points[i].x = points[i].z;
            points[i].z = backup;
        }
    }

    /**
     * Uniform over 0, 0.001, ..., 1 inclusive, since nextInt excludes its upper bound 1001.
     */
    private float randomNumber() {
        return ThreadLocalRandom.current().nextInt(0, 1001) / 1000f;
    }
}
