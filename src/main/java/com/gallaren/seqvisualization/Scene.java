/*
 * Draws three translucent cloth layers with OpenGL ES 2.0 as a GLSurfaceView renderer. The
 * constructor builds the layers, and they share one Program. onSurfaceCreated compiles that
 * program from raw vertex and fragment shader text, and onSurfaceChanged records the aspect ratio.
 * onDrawFrame sets the shared uniforms, then renders each layer with its own model-view offset.
 * updateGains passes one array straight through to every layer.
 */
package com.gallaren.seqvisualization;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

final class Scene implements GLSurfaceView.Renderer {
    private final RawStringLoader rawStringLoader;
    private final Renderable[] renderables;
    private final Program program;

    /**
     * One-element array because glGetBooleanv writes its result into an array at an offset.
     */
    private boolean[] mShaderCompilerSupport = new boolean[1];
    /**
     * 4x4 matrices in the column-major layout android.opengl.Matrix uses, reused every frame
     * instead of being allocated per draw.
     */
    private float[] matrixProjection = new float[16];
    private float[] matrixModelView = new float[16];
    private boolean orthogonalProjection = true;
    private float aspect = 0.0f;
    private final int bands;

    Scene(RawStringLoader rawStringLoader, int bands) {
        this.rawStringLoader = rawStringLoader;
        // Stored as twice the requested count minus one, so 4 becomes 7; the layers themselves are
        // built with the raw count.
        this.bands = bands * 2 - 1;

        program = new Program();

        renderables = new Renderable[]{
                ClothFactory.create(
                        program,
                        Color.parseColor("#8077E6D5"),
                        Color.parseColor("#0077E6D5"),
                        0.2f,
                        bands,
                        1,
                        4.4,
                        13.0),
                ClothFactory.create(
                        program,
                        Color.parseColor("#80D4BFFF"),
                        Color.parseColor("#00D4BFFF"),
                        0.2f,
                        bands,
                        0,
                        3.0,
                        8.0),
                ClothFactory.create(
                        program,
                        Color.parseColor("#FF0096D6"),
                        Color.parseColor("#000096D6"),
                        0.1f,
                        bands,
                        2,
                        1.0,
                        0.8),
        };
    }


    /**
     * Hands the same gains array to each layer in order, and each layer interprets it itself.
     */
    public void updateGains(float[] gains) {
        for (final Renderable renderable : renderables) {
            renderable.updateGains(gains);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        GLES20.glClearColor(0.5f, 0.5f, 0.5f, 1f);
        // Without shader compiler support the method returns before program.setProgram runs, and
        // later frames still go through the normal draw path.
        GLES20.glGetBooleanv(GLES20.GL_SHADER_COMPILER, mShaderCompilerSupport, 0);
        if (!mShaderCompilerSupport[0]) {
            Log.e("ERROR", "Shader compiler error");
            return;
        }
        try {
            final String vertexShaderCode = rawStringLoader.loadRawString(R.raw.vs);
            // The grid size is put into the vertex shader text before compiling; with bands 7 this
            // gives size 6 * 3 + 1 = 19 and total 361.
            final int size = (bands - 1) * 3 + 1;
            final int total = size * size;
            final String vp = vertexShaderCode.replace("{{{bands_grid_size}}}", Integer.toString(total));

            final String fragmentShaderCode = rawStringLoader.loadRawString(R.raw.fs);
            program.setProgram(vp, fragmentShaderCode);

        } catch (Exception exception) {
            Log.e("ERROR", "Could not set shader", exception);
        }

        checkGLError("onSurfaceCreated");
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        // Float division, so a zero height gives Infinity or NaN instead of throwing.
        this.aspect = (float) width / height;
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // Overrides the grey clear colour set in onSurfaceCreated with white on every frame.
        GLES20.glClearColor(1f, 1f, 1f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Must come before the handle lookups and glUniform calls, which act on whichever program
        // is current.
        program.use();

        // Seconds of uptime, passed to each layer's render as its animation clock.
        double time = ((double) SystemClock.uptimeMillis()) / 1000.0;
        final int modelViewHandle = program.getHandle("modelView");
        final int projectionHandle = program.getHandle("projection");
        final int bandsHandle = program.getHandle("bands");


        // When orthogonalProjection is true, orthoM below overwrites this whole result, so the
        // perspective matrix only counts in the other branch.
        Matrix.perspectiveM(matrixProjection, 0, 60, aspect, 0.1f, 100f);

        Matrix.setIdentityM(matrixModelView, 0);
        if (this.orthogonalProjection) {
            Matrix.orthoM(matrixProjection, 0, -1, +1, -1, +1, -5, 10);
        } else {
            float eyeX = 0.0f;
            float eyeY = 3.0f;
            float eyeZ = 5.0f;

            float lookX = 0.0f;
            float lookY = 0.0f;
            float lookZ = 0.0f;

            float upX = 0.0f;
            float upY = 1.0f;
            float upZ = 0.0f;
            Matrix.setLookAtM(matrixModelView, 0, eyeX, eyeY, eyeZ, lookX, lookY, lookZ, upX, upY, upZ);
        }

        GLES20.glUniformMatrix4fv(projectionHandle, 1, false, matrixProjection, 0);
        GLES20.glUniform1i(bandsHandle, this.bands);

        float translateX = -1.0f;
        float translateY = 0.0f;
        float translateZ = -2.0f;
        // translateM and scaleM post-multiply, so they act inside the identity or look-at space:
        // the grid moves by (-1, 0, -2) and is stretched by 2 on x and z.
        Matrix.translateM(matrixModelView, 0, translateX, translateY, translateZ);
        final float listenerGroundRadius = 2.0f;
        Matrix.scaleM(matrixModelView, 0, listenerGroundRadius, 1.0f, listenerGroundRadius);
        GLES20.glUniformMatrix4fv(modelViewHandle, 1, false, matrixModelView, 0);

        for (final Renderable renderable : renderables) {
            // The offset builds up across iterations inside the scaled space, so the layers sit at
            // local z of -1, -2 and -3, which is 2 units apart after the scale. It is re-uploaded
            // before each render.
            Matrix.translateM(matrixModelView, 0, 0, 0, -1);
            GLES20.glUniformMatrix4fv(modelViewHandle, 1, false, matrixModelView, 0);
            renderable.render(time);
        }

        checkGLError("onDrawFrame");
    }


    private static void checkGLError(final String tag) {
        int error;
        // glGetError returns one flag per call and several can be pending, so it loops until
        // GL_NO_ERROR to drain them all.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.i("ERROR", "GL error: " + tag + " errorCode:" + error);
        }
    }

}
