package co.obdeno.network;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Example: one doGet with a Map and one doPost with a JSONObject against the service whose URL,
 * ending in '?', is the first argument; prints what each callback receives.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Map<String, Object> query = new LinkedHashMap<>();
        query.put("name", "obdeno");
        query.put("page", 1);
        RecordingCallback get = new RecordingCallback();
        new AsyncServiceHttpClient<Object>(1000).doGet(args[0], query, get);
        System.out.println("GET: " + get.events);

        JSONObject form = new JSONObject();
        form.put("id", 42);
        RecordingCallback post = new RecordingCallback();
        new AsyncServiceHttpClient<Object>(1000).doPost(args[0], form, post);
        System.out.println("POST: " + post.events);
    }
}
