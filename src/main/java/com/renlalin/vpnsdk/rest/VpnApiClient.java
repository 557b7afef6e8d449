/*
 * Builds the shared Retrofit and OkHttp stack and routes each request through a DomainFallback,
 * which initialize must create first. Interceptors run outermost first: RetryInterceptor rewrites
 * the URL, the logger records each attempt, and HeaderUnquoteInterceptor, nearest the network,
 * unwraps quoted bodies and turns any failure into a synthetic code-999 response. RetryInterceptor
 * treats that 999 as the cue to fetch a new domain list and try another host.
 */
package com.renlalin.vpnsdk.rest;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import retrofit2.Retrofit;

import java.io.IOException;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class VpnApiClient {

    /**
     * Cached instance. initialize and setDebugMode set it to null so the next getRetrofit rebuilds
     * with current settings, while services made earlier keep their old Retrofit.
     */
    public static Retrofit retrofit = null;
    public static boolean debugMode = false;

    /**
     * Null until initialize runs; until then RetryInterceptor fails each request with an
     * IOException and resolveUrl throws NullPointerException.
     */
    public static DomainFallback fallbackClient = null;

    public static Response errorResponse(Request request) {
        return VpnApiClient.buildErrorResponse(request);
    }
    
    public static DomainFallback getFallbackClient() {
        return fallbackClient;
    }

    /**
     * 999 is outside the standard HTTP range, so RetryInterceptor can tell this made-up reply from
     * a real one. If it reaches Retrofit, it counts as unsuccessful.
     */
    public static Response buildErrorResponse(Request request) {
        return new Response.Builder().request(request)
                .protocol(Protocol.HTTP_1_1)
                .message("")
                .body(ResponseBody.create("{}", MediaType.parse("application/json")))  // Set JSON body
                .code(999)
                .build();
    }

    public static ApiService createApiService() {
        return VpnApiClient.getRetrofit().create(ApiService.class);
    }

    /**
     * The log level is fixed when the client is built, hence the rebuild on setDebugMode. Because
     * the logger sits between the two custom interceptors, it sees rewritten requests and unquoted
     * or substituted responses.
     */
    public static OkHttpClient createHttpClient() {
        okhttp3.logging.HttpLoggingInterceptor httpLoggingInterceptor = new okhttp3.logging.HttpLoggingInterceptor();
        if (debugMode)
            httpLoggingInterceptor.setLevel(okhttp3.logging.HttpLoggingInterceptor.Level.BODY);
        else
            httpLoggingInterceptor.setLevel(okhttp3.logging.HttpLoggingInterceptor.Level.NONE);


        OkHttpClient.Builder okhttp = new OkHttpClient.Builder()
                .proxy(Proxy.NO_PROXY)
                .addInterceptor(new RetryInterceptor())
                .addInterceptor(httpLoggingInterceptor);
        okhttp.addInterceptor(new HeaderUnquoteInterceptor());
        // retryOnConnectionFailure lets OkHttp retry some connection failures itself before
        // HeaderUnquoteInterceptor turns them into 999.
        okhttp.connectTimeout(10, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .readTimeout(10, TimeUnit.SECONDS);

        return okhttp.build();
    }

    public static final class RetryInterceptor implements Interceptor {

        @Override
        @NonNull
        public Response intercept(@NonNull Interceptor.Chain chain) throws IOException {
            Log.d("RI", "Retry interceptor");
            Request request = chain.request();
            if (getFallbackClient() == null) {
                throw new IOException("API domain is invalid");
            }
            // try the request
            for (int i = 4; i >= 0; i--) {
                try {
                    Request rewrittenRequest = getFallbackClient().rewriteRequest(request);
                    try (Response response = chain.proceed(rewrittenRequest)) {
                        if (response.code() == 999) {
                            if (getFallbackClient().fetchDomainList()) {
                                Log.e("OkHttp", "Retrying request");
                                continue;
                            } else {
                                i = -1;
                                continue;
                            }
                        }
                        // Real-Url carries the host that served this reply.
                        return response.newBuilder()
                                .header("Real-Url", getFallbackClient().getCurrentDomain())
                                .build();
                    }
                } catch (Exception e) {
                    // an error occurred, retry if a new domain list could be fetched

                    Log.e("Fallback", e.toString());
                    if (getFallbackClient().fetchDomainList()) {
                        Log.e("OkHttp", "Retrying request");
                        continue;
                    } else {
                        i = -1;
                    }

                }
            }
            // if the request failed, make one final try with the current host
            try {
                // Reached when every attempt failed or no new domain list was available.
                try (Response response = chain.proceed(getFallbackClient().rewriteRequest(request))) {
                    // A 999 from this last try is returned as is, so the caller sees an
                    // unsuccessful response rather than an exception.
                    return response.newBuilder()
                            .header("Real-Url", getFallbackClient().getCurrentDomain())
                            .build();
                }
            } catch (IOException e) {
                throw new IOException("Request failed while using " + getFallbackClient().getCurrentDomain());
            }
        }
    }

    public static final class HeaderUnquoteInterceptor implements Interceptor {
        @NonNull
        @Override
        public Response intercept(Interceptor.Chain chain) {
            Request request = chain.request();
            // Every exception, from the network or from unquoting, becomes the 999 response. So
            // this interceptor does not throw, and RetryInterceptor learns of failures through
            // that code.
            try {
                try (Response response = chain.proceed(request)) {
                    ResponseBody originalResponseBody = response.body();
                    if (originalResponseBody != null) {
                        String responseBodyString = originalResponseBody.string();
                        String unquotedResponse = unquote(responseBodyString);
                        ResponseBody modifiedResponseBody = ResponseBody.Companion.create(unquotedResponse, originalResponseBody.contentType());
                        return response.newBuilder().body(modifiedResponseBody).build();
                    }
                    return response;
                }
            } catch (Exception e) {
                return errorResponse(request);
            }
        }

        /**
         * Only a body that starts and ends with a double quote changes: escapes are resolved, then
         * the outer quotes are dropped, so the body "{\"a\":1}" becomes {"a":1}. A lone quote
         * makes substring(1, 0) throw, which intercept turns into 999.
         */
        public String unquote(String input) {
            if (input == null) {
                return null;
            }

            if (input.startsWith("\"") && input.endsWith("\"")) {
                // Unescape Java escape sequences
                String unescapedInput = unescapeJava(input);
                return unescapedInput.substring(1, unescapedInput.length() - 1);
            }

            return input;
        }

        public String unescapeJava(String input) {
            StringBuilder sb = new StringBuilder(input.length());
            for (int i = 0; i < input.length(); i++) {
                char c = input.charAt(i);
                if (c == '\\') {
                    // A trailing lone backslash is read as an escaped backslash and emitted once.
                    char nextChar = (i == input.length() - 1) ? '\\' : input.charAt(i + 1);
                    switch (nextChar) {
                        // Reads one to three octal digits, so \101 yields 'A'.
                        case '0':
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                            // Octal escape.
                            c = nextChar;
                            i++;
                            StringBuilder v = new StringBuilder("" + c);
                            if (i < input.length() - 1 && input.charAt(i + 1) >= '0' && input.charAt(i + 1) <= '7') {
                                v.append(input.charAt(i + 1));
                                i++;
                                if (i < input.length() - 1 && input.charAt(i + 1) >= '0' && input.charAt(i + 1) <= '7') {
                                    v.append(input.charAt(i + 1));
                                    i++;
                                }
                            }
                            c = (char) Integer.parseInt(v.toString(), 8);
                            break;
                        case '\\':
                            c = '\\';
                            i++;
                            break;
                        case 'b':
                            c = '\b';
                            i++;
                            break;
                        case 'f':
                            c = '\f';
                            i++;
                            break;
                        case 'n':
                            c = '\n';
                            i++;
                            break;
                        case 'r':
                            c = '\r';
                            i++;
                            break;
                        case 't':
                            c = '\t';
                            i++;
                            break;
                        case 'u':
                            // Unicode escape.
                            if (i < input.length() - 5) {
                                sb.append(Character.toChars(Integer.parseInt("" + input.charAt(i + 2) + input.charAt(i + 3)
                                        + input.charAt(i + 4) + input.charAt(i + 5), 16)));
                                i += 5;
                                continue;
                            } else {
                                c = 'u';
                                i++;
                            }
                            break;
                        case '\'':
                            c = '\'';
                            i++;
                            break;
                        case '"':
                            c = '"';
                            i++;
                            break;
                        default:
                            // any other escape, such as "\/", stands for the escaped character
                            c = nextChar;
                            i++;
                            break;
                    }
                }
                sb.append(c);
            }
            return sb.toString();
        }


    }

    /**
     * The {cdomain} host is only a placeholder; RetryInterceptor replaces it through
     * DomainFallback.rewriteUrl before each request leaves.
     */
    public static Retrofit getRetrofit() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl("https://{cdomain}/")
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .client(createHttpClient())
                    .build();
        }
        return retrofit;
    }

    public static String resolveUrl(String url) {
        return fallbackClient.rewriteUrl(url);
    }

    /**
     * A two-label name gains a prefix, so example.org becomes client-api.example.org while
     * a.example.org stays as is. The -1 limit keeps empty labels, so x.org. has three parts and is
     * not prefixed.
     */
    public static void initialize(Context context, String domain) {
        String[] parts = domain.split("\\.", -1);
        if (parts.length == 2)
            domain = "client-api." + domain;

        fallbackClient = new DomainFallback(context, domain);

        // RetryInterceptor reads fallbackClient on each request, so clients built earlier also use
        // the new instance.
        retrofit = null;
    }

    public static void setDebugMode(boolean mode) {
        debugMode = mode;
        retrofit = null;
    }
}
