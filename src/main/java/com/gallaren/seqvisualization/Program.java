package com.gallaren.seqvisualization;

import android.opengl.GLES20;

import java.util.HashMap;
import java.util.Map;

/**
 * A GL program built from a vertex and a fragment shader. It can be created before a GL context
 * exists; setProgram, use and getHandle must run on the GL thread.
 */
final class Program {
    /**
     * 0 is GL's "no program". Until setProgram succeeds, use unbinds whatever program is current
     * instead of binding one.
     */
    private int handle = 0;
    /**
     * Locations are cached by name and are valid only for the program in handle, so setProgram
     * clears the cache when handle changes.
     */
    private final Map<String, Integer> handles = new HashMap<>();

    /**
     * Compiles both shaders and links them; throws with the GL log if either step fails.
     */
    void setProgram(String vertexSource, String fragmentSource) {
        int vertexShader = compile(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new IllegalStateException("Could not link program: " + log);
        }
        // handle and the cache change only after a successful link, so a failed call leaves the
        // previous program in place.
        handle = program;
        handles.clear();
    }

    void use() {
        GLES20.glUseProgram(handle);
    }

    /**
     * The location of the attribute, or else the uniform, of that name.
     */
    int getHandle(String name) {
        Integer location = handles.get(name);
        if (location == null) {
            location = GLES20.glGetAttribLocation(handle, name);
            // -1 means no active attribute of that name. A name that is neither attribute nor
            // uniform is cached as -1 and never looked up again.
            if (location == -1) {
                location = GLES20.glGetUniformLocation(handle, name);
            }
            handles.put(name, location);
        }
        return location;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new IllegalStateException("Could not compile shader: " + log);
        }
        return shader;
    }
}
