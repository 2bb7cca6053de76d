package co.obdeno.network;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.asynchttpclient.AsyncHttpClient;

/**
 * Example: one doGet with a Map and one doPost with a JSONObject against the service whose URL,
 * ending in '?', is the first argument; prints what each callback receives.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Map<String, Object> query = new LinkedHashMap<>();
        query.put("name", "obdeno");
        query.put("page", 1);
        new AsyncServiceHttpClient<Object>(1000).doGet(args[0], query, new PrintingCallback("GET"));

        JSONObject form = new JSONObject();
        form.put("id", 42);
        new AsyncServiceHttpClient<Object>(1000).doPost(args[0], form, new PrintingCallback("POST"));
    }

    private static class PrintingCallback implements AbstractServiceAsyncCompletionHandler.HttpRequestCallback<Object> {

        private final String method;

        PrintingCallback(String method) {
            this.method = method;
        }

        @Override
        public void onStatusCode(int statusCode) {
            System.out.println(method + " status code: " + statusCode);
        }

        @Override
        public void onSuccess(Object data) {
            System.out.println(method + " data: " + data);
        }

        @Override
        public void onFailure(String description) {
            System.out.println(method + " failure: " + description);
        }

        @Override
        public void close(AsyncHttpClient asyncHttpClient) {
            try {
                asyncHttpClient.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
