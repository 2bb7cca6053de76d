package co.obdeno.network;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.config.AsyncHttpClientConfigDefaults;

/**
 * <p>
 * <code>AbstractServiceAsyncCompletionHandler</code>处理响应
 */

public abstract class AbstractServiceAsyncCompletionHandler {

    /**
     * 默认读取超时
     *
     * @return 如果没有指定超时时间，则返回默认时间
     */
    public static int defaultReadTimeout() {
        // Delegates to the async-http-client default, so the value follows that library's
        // configuration rather than a constant kept here.
        return AsyncHttpClientConfigDefaults.defaultReadTimeout();
    }

    /**
     * Only onSuccess and close must be implemented; the other hooks do nothing unless overridden.
     */
    public interface HttpRequestCallback<T> {

        /**
         * 响应的状态码
         *
         * @param statusCode 状态码
         */
        default void onStatusCode(int statusCode) {

        }

        /**
         * 开始请求
         */
        default void onStart() {

        }

        /**
         * 请求成功返回数据
         *
         * @param data 返回数据
         */
        void onSuccess(T data);

        /**
         * 请求失败返回错误原因
         *
         * @param description 错误原因
         */
        default void onFailure(String description) {

        }

        /**
         * 结束一个请求时被调用
         */
        default void onFinish() {

        }

        /**
         * 关闭client
         *
         * @param asyncHttpClient 自定义HttpClient
         */
        void close(AsyncHttpClient asyncHttpClient);
    }
}
