/*
 * addToSendingBuffer builds the request at once and posts it to the background pool. There send
 * looks up the delegate by the request's action and POSTs the params part as UTF-8 JSON to the URL
 * held by MRGService. It then reports the body or the error to that delegate. Requests with no
 * registered delegate are still sent; a failure of theirs is only logged. Delegate callbacks run
 * on the background thread.
 */
package ru.pelraro.mrgservice;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import ru.pelraro.mrgservice.utils.MRGSStreamUtils;

/**
 * Sends requests to the services' server off the main thread and hands each answer, or the
 * failure, to the delegate registered for the request's action.
 */
public class MRGSTransferManager {

    public interface MRGSTransferManagerDelegate {
        void uploadFinished(String answer, MRGSMap sending);

        void uploadFailed(MRGSMap sending, String message, MRGSMap exhash);
    }

    public static void addToSendingBuffer(MRGSRequest request) {
        // Built before the hand-off, so the background task only needs the finished map.
        final MRGSMap sending = request.build();
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                send(sending);
            }
        });
    }

    private static void send(MRGSMap sending) {
        MRGService services = MRGService.instance();
        MRGSTransferManagerDelegate delegate =
                services.getTransferManagerDelegate((String) sending.getFromPath("params", "GET", "action"));
        String answer;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(services.getServerUrl()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(MRGSJson.stringWithMap((MRGSMap) sending.get("params")).getBytes(Charset.forName("utf-8")));
            out.close();
            // Any status other than 200 becomes an IOException, so it takes the same failure path
            // as a network error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            answer = MRGSStreamUtils.streamToString(connection.getInputStream());
        } catch (Exception e) {
            MRGSLog.error("MRGSTransferManager upload failed", e);
            if (delegate != null) {
                // The third argument is the request's SENDING_PARAMS map, which is also reachable
                // inside sending.
                delegate.uploadFailed(sending, e.toString(), (MRGSMap) sending.get("SENDING_PARAMS"));
            }
            return;
        }
        if (delegate != null) {
            delegate.uploadFinished(answer, sending);
        }
    }
}
