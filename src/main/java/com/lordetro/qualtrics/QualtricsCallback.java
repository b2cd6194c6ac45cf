/*
 * Receives evaluation results keyed by intercept id and displays each intercept whose targeting
 * passed, using the context given at construction. Results that did not pass are skipped, and an
 * empty map displays nothing.
 */
package com.lordetro.qualtrics;

import android.content.Context;

import com.qualtrics.digital.IQualtricsProjectEvaluationCallback;
import com.qualtrics.digital.Qualtrics;
import com.qualtrics.digital.TargetingResult;

import java.util.Map;

public class QualtricsCallback implements IQualtricsProjectEvaluationCallback {

    private Context context;

    public QualtricsCallback(Context context) {
        this.context = context;
    }

    @Override
    public void run(Map<String, TargetingResult> targetingResults) {
        for (Map.Entry<String, TargetingResult> entry : targetingResults.entrySet()) {
            TargetingResult targetingResult = entry.getValue();

            if (targetingResult.passed()) {
                // Trigger the intercept displaying using the intercept id
                Qualtrics.instance().displayIntercept(this.context, entry.getKey());
            }
        }
    }
}
