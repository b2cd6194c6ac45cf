package com.gallaren.seqvisualization;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SEQViewResourceTest {
    @Test
    public void vertexShaderComesFromTheRawResources() throws Exception {
        SEQView view = new SEQView(RuntimeEnvironment.getApplication(), 5);

        String shader = view.loadRawString(R.raw.vs);

        assertTrue(shader.contains("uniform vec3 controlPointGrid[{{{bands_grid_size}}}];"));
    }
}
