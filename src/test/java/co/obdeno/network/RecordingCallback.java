/*
 * Implements the client's callback interface by appending one tag per hook to a list, so tests can
 * compare the exact sequence. close also closes the AsyncHttpClient it is handed, and wraps an
 * IOException in a RuntimeException.
 */
package co.obdeno.network;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.asynchttpclient.AsyncHttpClient;

/**
 * Records every hook the library calls, in order; close closes the client as a caller must.
 */
class RecordingCallback implements AbstractServiceAsyncCompletionHandler.HttpRequestCallback<Object> {

    /**
     * A CopyOnWriteArrayList makes additions from another thread visible to the test thread's
     * reads.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    @Override
    public void onStatusCode(int statusCode) {
        events.add("status " + statusCode);
    }

    @Override
    public void onSuccess(Object data) {
        events.add("success " + data);
    }

    @Override
    public void onFailure(String description) {
        events.add("failure " + description);
    }

    @Override
    public void close(AsyncHttpClient asyncHttpClient) {
        events.add("close");
        try {
            asyncHttpClient.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
