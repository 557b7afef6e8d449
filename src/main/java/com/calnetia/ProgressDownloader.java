/*
 * Downloads a URL with OkHttp and reports byte progress to a listener while the body is read.
 * download builds a client whose network interceptor swaps each response body for a
 * ProgressResponseBody. It then reads the whole body on the calling thread, so each progress
 * callback fires synchronously during that read.
 */
package com.calnetia;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public final class ProgressDownloader {

	public interface ProgressListener {
	    void onProgress(long bytesRead, long contentLength, boolean done);
	}

    public void download(String url, ProgressListener listener) throws Exception {
        Request request = new Request.Builder().url(url).build();

        OkHttpClient client = new OkHttpClient.Builder()
                .addNetworkInterceptor(chain -> {
                    Response originalResponse = chain.proceed(chain.request());
                    return originalResponse.newBuilder().body(new ProgressResponseBody(originalResponse.body(), listener)).build();
                })
                .build();

        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
            // Reading the full string pulls every byte through the wrapped source, which drives
            // the callbacks; the text then goes to standard output.
            System.out.println(response.body().string());
        } catch (Exception e) {
            // Each failure, including the non-success IOException above, reaches the caller as
            // this generic IOException without the caught exception attached.
            throw new IOException("Unexpected error");
        }

    }


    public static class ProgressResponseBody extends ResponseBody {

        public final ResponseBody delegate;
        public final ProgressListener listener;
        public BufferedSource cachedSource;

        public ProgressResponseBody(ResponseBody delegate, ProgressListener listener) {
            this.delegate = delegate;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() {
            return delegate.contentLength();
        }

        @Override
        public BufferedSource source() {
            // The source is built once, so repeated source() calls share one buffered stream and
            // one byte counter.
            if (cachedSource == null) {
                cachedSource = Okio.buffer(wrapSource(delegate.source()));
            }
            return cachedSource;
        }

        // Reports the running byte count to the listener on every read.
        public final Source wrapSource(Source source) {
            return new ForwardingSource(source) {
                public long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // At end of stream super.read returns -1, so the total stays put and done
                    // becomes true. For example, reads of 8192, 8192 and -1 report 8192, 16384,
                    // then 16384 with done.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    listener.onProgress(totalBytesRead, delegate.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            };
        }
    }
}
