/*
 * Checks SEQView's GL scene under Robolectric with a GLES20 shadow that reports a shader compiler
 * and records shader sources and vec3 uniform arrays. The test creates the surface, feeds gains,
 * lets the easing settle on the main looper, draws one frame and reads each cloth's control grid
 * from the recorded uniforms.
 */
package com.gallaren.seqvisualization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SEQViewTest.RecordingGLES20.class)
public class SEQViewTest {

    /** A GL with a shader compiler that keeps the shader sources and the grids it is sent. */
    @Implements(GLES20.class)
    public static class RecordingGLES20 extends ShadowGLES20 {
        /**
         * Static, so both lists outlive a single test; grids is cleared before the frame that is
         * checked.
         */
        static final List<String> sources = new ArrayList<>();
        static final List<float[]> grids = new ArrayList<>();

        @Implementation
        protected static void glGetBooleanv(int name, boolean[] params, int offset) {
            // True only for GL_SHADER_COMPILER; every other boolean query reads false.
            params[offset] = name == GLES20.GL_SHADER_COMPILER;
        }

        @Implementation
        protected static void glShaderSource(int shader, String source) {
            sources.add(source);
        }

        @Implementation
        protected static void glUniform3fv(int location, int count, float[] v, int offset) {
            // Copies count vec3 values, three floats each, starting at offset, so later changes to
            // the caller's array leave the record as it was.
            grids.add(java.util.Arrays.copyOfRange(v, offset, offset + count * 3));
        }
    }

    @Test
    public void gainsAreDrawnAsThreeClothLayers() throws Exception {
        SEQView view = new SEQView(RuntimeEnvironment.getApplication(), 2);
        // The scene is a private field; the test calls its surface and frame methods directly,
        // with null GL arguments.
        Scene scene = ReflectionHelpers.getField(view, "scene");

        scene.onSurfaceCreated(null, null);
        // 2 gains: 3 bands with the interpolated one, a 7 x 7 control grid.
        assertTrue(RecordingGLES20.sources.get(0).contains("uniform vec3 controlPointGrid[49];"));
        assertTrue(RecordingGLES20.sources.get(1).contains("gl_FragColor"));

        view.updateGains(new float[] {0f, 1f});
        view.updateGains(new float[] {1f, 1f, 1f});
        // A count other than the view's two is logged as an error, which the test finds under the
        // tag ERROR.
        assertTrue(ShadowLog.getLogsForTag("ERROR").stream().anyMatch(log -> log.msg.startsWith("Wrong number of gains (3)")));

        scene.onSurfaceChanged(null, 300, 200);
        // Sixty seconds of main-looper time let the eased gains settle.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        RecordingGLES20.grids.clear();
        scene.onDrawFrame(null);

        // Each cloth's front row of face points (every third control point) has eased to the
        // gains, the middle one halfway between them, all lifted alike and barely wobbling.
        assertEquals(3, RecordingGLES20.grids.size());
        for (float[] grid : RecordingGLES20.grids) {
            assertEquals(49 * 3, grid.length);
            float base = grid[1];
            // Point k's y sits at index 3k + 1: point 3 at 10 and point 6 at 19, each taken
            // relative to point 0's y at index 1.
            assertEquals(0.5f, grid[3 * 3 + 1] - base, 0.025f);
            assertEquals(1f, grid[6 * 3 + 1] - base, 0.025f);
        }
    }
}
