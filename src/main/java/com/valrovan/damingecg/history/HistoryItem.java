/*
 * Immutable value that pairs a decoded barcode Result with an optional display label and optional
 * details. getDisplayAndDetails builds the single line the history list shows from them.
 */
package com.valrovan.damingecg.history;

import com.google.zxing.Result;

/**
 * One scan in the history list: the decoded result and the text shown under it.
 */
final class HistoryItem {

    private final Result result;
    private final String display;
    private final String details;

    HistoryItem(Result result, String display, String details) {
        this.result = result;
        this.display = display;
        this.details = details;
    }

    public Result getResult() {
        return result;
    }

    /**
     * The display text and the details joined by " : ", or whichever of them is set alone.
     */
    public String getDisplayAndDetails() {
        StringBuilder displayResult = new StringBuilder();
        if (display == null || display.isEmpty()) {
            // With no display text the decoded text stands in, so result must not be null in that
            // case.
            displayResult.append(result.getText());
        } else {
            displayResult.append(display);
        }
        // Display "Ticket" with details "seen" gives "Ticket : seen". An empty display with
        // details "seen" gives the decoded text, then " : seen".
        if (details != null && !details.isEmpty()) {
            displayResult.append(" : ").append(details);
        }
        return displayResult.toString();
    }
}
