package com.gallaren.seqvisualization;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * A Surface for OpenGL rendering
 */
public class SEQView extends GLSurfaceView implements RawStringLoader {

    private Scene scene;
    private float[] gains;

    /**
     * Creates an {@link SEQView} ready for rendering. {@link SEQView#updateGains(float[])}
     * must be called to update the audio information for the {@link SEQView} to be
     * rendered.
     *
     * @param context The context, typically an {@link android.app.Activity} or an {@link android.app.Application}.
     * @param size A positive number specifying how many gains will be used
     */
    public SEQView(Context context, int size) {
        super(context);

        // This fixes the gain count, and updateGains drops arrays of any other length.
        gains = new float[size];

        scene = new Scene(this, size);
        // GLES20 calls need an OpenGL ES 2.0 context.
        setEGLContextClientVersion(2);
        // false asks for a config without a depth buffer.
        setEGLConfigChooser(false);

        setRenderer(scene);
        // Continuous rendering keeps the easing moving between gain updates.
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    /**
     * Updates the gains being displayed in the view.
     *
     * @param gains An array of floats, ordered from lower to higher, with values between {@code 0f} and {@code 1f}
     */
    @SuppressWarnings("unused")
    public void updateGains(float[] gains) {
        if (gains.length != this.gains.length) {
            Log.e("ERROR", "Wrong number of gains (" + gains.length + ") should be (" + this.gains.length + ")");
            return;
        }
        // Keeps the caller's array itself, not a copy.
        this.gains = gains;
        scene.updateGains(gains);
    }


    @Override
    public String loadRawString(int resourceId) throws Exception {
        InputStream raw = getContext().getResources().openRawResource(resourceId);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            int read;
            while ((read = raw.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, read);
            }
        } finally {
            // The stream is closed even if a read throws.
            raw.close();
        }
        // Decodes with the platform default charset.
        return byteArrayOutputStream.toString();
    }
}
