/*
 * Stand-in for the survey SDK (not served here): the callback that gets each intercept's
 * targeting result, keyed by intercept id.
 */
package com.qualtrics.digital;

import java.util.Map;

public interface IQualtricsProjectEvaluationCallback {
    void run(Map<String, TargetingResult> targetingResults);
}
