/*
 * Checks that QualtricsCallback.run walks the targeting results and displays only those that
 * passed, in map order. A LinkedHashMap keeps insertion order so the expected log list is stable,
 * and the Robolectric application supplies the package name that appears in each log line.
 */
package com.lordetro.qualtrics;

import static org.junit.Assert.assertEquals;

import com.qualtrics.digital.TargetingResult;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class QualtricsCallbackTest {
    @Test
    public void onlyInterceptsWhoseTargetingPassedAreDisplayed() {
        Map<String, TargetingResult> results = new LinkedHashMap<>();
        results.put("SI_first", new TargetingResult(true));
        results.put("SI_skipped", new TargetingResult(false));
        results.put("SI_second", new TargetingResult(true));

        // The displays are seen only through the "Qualtrics" log tag; SI_skipped, whose targeting
        // failed, leaves no line.
        new QualtricsCallback(RuntimeEnvironment.getApplication()).run(results);

        assertEquals(List.of("displayIntercept SI_first in com.lordetro.control", "displayIntercept SI_second in com.lordetro.control"),
                ShadowLog.getLogsForTag("Qualtrics").stream().map(log -> log.msg).collect(Collectors.toList()));
    }
}
