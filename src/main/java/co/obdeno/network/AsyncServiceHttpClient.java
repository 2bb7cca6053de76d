/*
 * Sends GET and POST requests through one AsyncHttpClient built with a read timeout and turns each
 * reply into callback events. The Map and JSONObject overloads flatten their parameters with
 * getParameters and pass them to the String overloads. Those append the string to the URL, start
 * the request, block the caller for readTimeout milliseconds and then hand the shared client to
 * callback.close. Replies go through getResponseBody, which picks onSuccess or onFailure from the
 * status code and the JSON body.
 */
package co.obdeno.network;

import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.asynchttpclient.AsyncCompletionHandler;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;
import org.asynchttpclient.Response;
import org.asynchttpclient.util.HttpConstants;
import org.asynchttpclient.util.Utf8UrlEncoder;

/**
 * <p>
 * 自定义<code>AsyncServiceHttpClient</code>发送请求
 */

public class AsyncServiceHttpClient<T> {

    /**
     * Built once per instance and reused by every request; doGet and doPost pass this same object
     * to callback.close.
     */
    private AsyncHttpClient asyncHttpClient;

    /**
     * This client's read timeout: doGet/doPost sleep for it before calling close.
     */
    private int readTimeout;

    /**
     * 默认构造器
     */
    public AsyncServiceHttpClient() {
        // Uses the library's default read timeout, so the sleep in doGet and doPost lasts that
        // many milliseconds.
        this(AbstractServiceAsyncCompletionHandler.defaultReadTimeout());
    }


    public AsyncServiceHttpClient(int readTimeout) {

        this.readTimeout = readTimeout;

        // The same value sets the client's read timeout and the sleep length.
        DefaultAsyncHttpClientConfig cfg = new DefaultAsyncHttpClientConfig.Builder()
                .setReadTimeout(readTimeout)
                .build();

        asyncHttpClient = new DefaultAsyncHttpClient(cfg);

    }

    public void doGet(String url,
                      Map<String, Object> parameters,
                      AbstractServiceAsyncCompletionHandler.HttpRequestCallback<T> callback) throws InterruptedException, ExecutionException {

        // Parameters end up in the URL, not in a request body.
        doGet(url, getParameters(parameters), callback);

    }

    public void doGet(String url,
                      JSONObject parameters,
                      AbstractServiceAsyncCompletionHandler.HttpRequestCallback<T> callback) throws InterruptedException, ExecutionException {

        // fastjson's JSONObject is a Map<String, Object>, so this resolves to the Map version of
        // getParameters.
        doGet(url, getParameters(parameters), callback);
    }

    public void doGet(String url,
                      String parameters,
                      AbstractServiceAsyncCompletionHandler.HttpRequestCallback<T> callback) throws InterruptedException, ExecutionException {

        try {
            //调用asyncHttpClient发出请求并自定义处理
            asyncHttpClient.prepareGet(url.concat(parameters)).execute(new AsyncCompletionHandler<Response>() {

                @Override
                public Response onCompleted(Response response) throws Exception {

                    // Runs on the client's I/O thread, possibly while the caller is still
                    // sleeping.
                    return getResponseBody(callback, response, response.getResponseBody());
                }

                @Override
                public void onThrowable(Throwable t) {

                    // Transport errors reach onFailure with the throwable's message, which may be
                    // null.
                    callback.onFailure(t.getMessage());
                }
            });

            //暂停当前线程，等待异步执行，时间为设置的超时毫秒值
            Thread.sleep(readTimeout);
        } finally {
            // Reached after the full readTimeout sleep, even when the response arrived sooner, or
            // at once when preparing the request or the sleep throws.
            callback.close(asyncHttpClient);
        }
    }

    public void doPost(String url,
                       Map<String, Object> parameters,
                       AbstractServiceAsyncCompletionHandler.HttpRequestCallback<T> callback) throws InterruptedException, ExecutionException {

        doPost(url, getParameters(parameters), callback);

    }

    public void doPost(String url,
                       JSONObject parameters,
                       AbstractServiceAsyncCompletionHandler.HttpRequestCallback<T> callback) throws InterruptedException, ExecutionException {

        doPost(url, getParameters(parameters), callback);

    }

    public void doPost(String url,
                       String parameters,
                       AbstractServiceAsyncCompletionHandler.HttpRequestCallback<T> callback) throws InterruptedException, ExecutionException {

        try {
            // Like doGet, the parameters are appended to the URL, and the POST is sent without a
            // body.
            asyncHttpClient.preparePost(url.concat(parameters)).execute(new AsyncCompletionHandler<Response>() {

                @Override
                public Response onCompleted(Response response) throws Exception {

                    return getResponseBody(callback, response, response.getResponseBody());
                }

                @Override
                public void onThrowable(Throwable t) {

                    callback.onFailure(t.getMessage());
                }
            });

            Thread.sleep(readTimeout);
        } finally {
            callback.close(asyncHttpClient);
        }
    }

    /**
     * 获取返回的json数据
     *
     * @param callback     回调处理
     * @param response     响应
     * @param responseBody 返回body
     * @return 返回响应
     */
    private Response getResponseBody(AbstractServiceAsyncCompletionHandler.HttpRequestCallback<T> callback, Response response, String responseBody) {

        // Only exactly 200 counts as success; a 201 or 204 takes the failure branch.
        int statusCode = response.getStatusCode();

        if (HttpConstants.ResponseStatusCodes.OK_200 != statusCode) {
            callback.onStatusCode(statusCode);
            // The failure text is the whole response's toString, not the body.
            callback.onFailure(response.toString());
            return response;
        }

        // Assumes the body is a JSON object.
        JSONObject jsonObject = JSONObject.parseObject(responseBody);

        // getBooleanValue yields false when isSuccess is missing, so such a body is reported as a
        // failure.
        if (jsonObject.getBooleanValue("isSuccess")) {

            // Unchecked cast: T receives whatever fastjson parsed, such as a JSONObject,
            // JSONArray, String or number, with no conversion.
            T data = (T) jsonObject.get("data");
            callback.onSuccess(data);

        } else {
            // A missing description field gives onFailure a null.
            callback.onFailure(jsonObject.getString("description"));
        }

        return response;
    }

    /**
     * 整理请求的参数
     *
     * @param parameters 请求的参数map
     * @return 返回拼接好的参数
     */
    public static String getParameters(Map<String, Object> parameters) {

        // Built by string concatenation, with each pair encoded by
        // Utf8UrlEncoder.encodeQueryElement.
        String params = "";

        Iterator<String> it = parameters.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();

            // Only the first pair goes without '&': {a=1, b=2} gives "a=1&b=2", and an empty map
            // gives "". Keys and values are URL-encoded.
            String pair = Utf8UrlEncoder.encodeQueryElement(key) + "="
                    + Utf8UrlEncoder.encodeQueryElement(String.valueOf(parameters.get(key)));
            if (params.equals("")) {

                params += pair;
            } else {

                params += ("&" + pair);
            }
        }

        // The result has no leading "?".
        return params;
    }
}
