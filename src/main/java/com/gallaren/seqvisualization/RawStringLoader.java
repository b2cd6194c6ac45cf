package com.gallaren.seqvisualization;

/**
 * Loads raw resources, such as the OpenGL shaders, as strings.
 */
interface RawStringLoader {
    /**
     * Any read failure surfaces as a checked Exception that callers must handle.
     */
    String loadRawString(int resourceId) throws Exception;
}
