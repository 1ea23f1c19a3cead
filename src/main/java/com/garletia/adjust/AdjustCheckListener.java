/*
 * Receives attribution-check results, each with a flag marking the final report.
 */
package com.garletia.adjust;

public interface AdjustCheckListener {
    void onResult(String attribution, boolean finished);
}
