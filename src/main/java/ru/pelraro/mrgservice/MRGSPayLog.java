/*
 * Collects the lines of one payment in a single shared list and logs each line as it is added.
 * sendToServer sends a copy of the lines, together with an answer, as a "BankPayLog" request.
 * clear empties the list.
 */
package ru.pelraro.mrgservice;

import java.util.ArrayList;

/**
 * The lines of the current payment, sent to the server with a failure's answer.
 */
class MRGSPayLog {

    private static final MRGSPayLog self = new MRGSPayLog();

    private final ArrayList<String> lines = new ArrayList<String>();

    static MRGSPayLog instance() {
        return self;
    }

    static void log(String tag, String text) {
        MRGSLog.v("MRGSPayLog " + tag + ": " + text);
        // The lock on lines is shared with clear and sendToServer, so adds, clears and copies
        // never interleave.
        synchronized (self.lines) {
            self.lines.add(tag + ": " + text);
        }
    }

    static void log(String tag, String text, MRGSPurchaseItem item) {
        log(tag, item == null ? text : text + " sku: " + item.sku);
    }

    void clear() {
        synchronized (lines) {
            lines.clear();
        }
    }

    void sendToServer(String answer) {
        MRGSRequest request = new MRGSRequest("BankPayLog");
        request.addPostParam("answer", answer);
        synchronized (lines) {
            // A copy is taken under the lock because the request is sent later on a background
            // thread. Later adds or a clear must not change it.
            request.addPostParam("log", new ArrayList<String>(lines));
        }
        MRGSTransferManager.addToSendingBuffer(request);
    }
}
