/*
 * Keeps an ordered list of API hosts for one configured domain, plus an index choosing the host in
 * use; both are stored in the "fallback" SharedPreferences under keys derived from that domain.
 * rewriteUrl puts the current host into {cdomain} URLs and, when off the first host, adds the
 * project brand. fetchDomainList replaces the list from probe files and advances the index, and
 * fetchProjectBrand asks the current host for the brand. Network calls block, so they must run off
 * the Android main thread.
 */
package com.renlalin.vpnsdk.rest;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DomainFallback {
    public final String domain;
    public final Context context;
    /**
     * Taken from the token when it contains .apihub.example, e.g. acme.apihub.example gives acme;
     * otherwise it stays null until fetchProjectBrand sets it. It also decides which probe files
     * are tried.
     */
    public String brand;
    /**
     * Index into domains. 0 is the configured domain, and any larger value marks fallback use in
     * rewriteUrl.
     */
    public int currentIndex;
    public ArrayList<String> domains;

    public DomainFallback(Context context, String token) {
        this.domain = token;
        this.context = context;
        if (token.contains(".apihub.example")) { // token is the api domain
            brand = token.replace(".apihub.example", "");
        } else
            brand = null;
        domains = new ArrayList<>();
        SharedPreferences preferences = context.getSharedPreferences("fallback", Context.MODE_PRIVATE);
        // Dots become double underscores in the keys, so a.b.com is stored under domains_a__b__com
        // and current_domain_a__b__com.
        String domainString = preferences.getString("domains_" + token.replace(".", "__"), null);
        currentIndex = preferences.getInt("current_domain_" + token.replace(".", "__"), 0);
        if (domainString == null) {
            domains.add(token);
        } else {
            domains.addAll(Arrays.asList(domainString.split(";")));
        }
    }


    public String getCurrentDomain() {
        return domains.get(currentIndex);
    }


    /**
     * System properties can replace both storage hosts. With a known brand, e.g. acme, acme.json
     * on each host is tried before the shared apihub.json.
     */
    public final String[] buildProbeUrls() {
        String s3 = System.getProperty("vpnsdk.fallback.s3", "s3.amazonaws.com");
        String gcs = System.getProperty("vpnsdk.fallback.gcs", "storage.googleapis.com");
        if (brand == null) {
            return new String[] {
                "https://" + s3 + "/sdk-fallback/apihub.json",
                "https://" + gcs + "/sdk-fallback/apihub.json"
            };
        } else {
            return new String[] {
                "https://" + s3 + "/sdk-fallback/" + brand + ".json",
                "https://" + gcs + "/sdk-fallback/" + brand + ".json",
                "https://" + s3 + "/sdk-fallback/apihub.json",
                "https://" + gcs + "/sdk-fallback/apihub.json"
            };
        }
    }

    public Request rewriteRequest(Request request) {
        String newUrl = rewriteUrl(request.url().toString());

        return request.newBuilder()
                .url(newUrl)
                .build();
    }

    public boolean fetchDomainList() {
        // A separate client without the Retrofit interceptors, so probing cannot re-enter
        // RetryInterceptor.
        OkHttpClient client = new OkHttpClient.Builder()
                .proxy(Proxy.NO_PROXY)
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();

        for (String probeUrl : buildProbeUrls()) {
            final Request request = new Request.Builder()
                    .url(probeUrl)
                    .build();

            // Any failure, including a missing "api" array, is logged and the next probe URL is
            // tried.
            try (Response response = client.newCall(request).execute()) {
                if (response.body() != null && response.isSuccessful()) {
                    String result = response.body().string();

                    JSONObject object = new JSONObject(result);

                    JSONArray array = object.getJSONArray("api");
                    // The list is rebuilt with the configured domain first, so index 0 keeps
                    // meaning the default; {"api":["b.net"]} gives [domain, b.net].
                    domains = new ArrayList<>();
                    domains.add(domain);
                    for (int i = 0; i < array.length(); i++) {
                        domains.add(array.getString(i));
                    }

                    SharedPreferences preferences = context.getSharedPreferences("fallback", Context.MODE_PRIVATE);
                    // Moves to the next host with wraparound, e.g. with three hosts index 2
                    // becomes 0. The first successful probe returns, leaving later probes untried.
                    currentIndex++;
                    if (currentIndex >= domains.size())
                        currentIndex = 0;

                    StringBuilder s = new StringBuilder();
                    for (int i = 0; i < domains.size(); i++) {
                        if (i != 0)
                            s.append(";");
                        s.append(domains.get(i));
                    }

                    preferences.edit()
                            .putString("domains_" + domain.replace(".", "__"), s.toString())
                            .putInt("current_domain_" + domain.replace(".", "__"), currentIndex)
                            .apply();

                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    public String rewriteUrl(String url) {
        // fetchProjectBrand runs up to five times. After each of the first four failures the index
        // moves on, wrapping to 0, so the brand is looked up on successive hosts.
        if (currentIndex > 0 && brand == null) {
            // if project brand is still unknown and we not using the default domain
            // try to find and remember project brand
            for (int i = 4; !fetchProjectBrand() && i > 0; i--) {
                currentIndex++;
                if (currentIndex == domains.size()) {
                    currentIndex = 0;
                }
            }
        }
        Uri.Builder builder = Uri.parse(url.replace("{cdomain}", getCurrentDomain())).buildUpon();
        if (currentIndex > 0 && brand != null) // the project brand is only passed off the default domain, once known
            builder.appendQueryParameter("forcedproject", brand);
        Log.d("Fallback", builder.toString());
        return builder.toString();
    }

    /**
     * Posts the configured domain as dom to the current host's getproject path and stores
     * vpn_brand. The local named domain holds the URL, so this.domain supplies the field. An I/O
     * or JSON error returns false and leaves brand unchanged.
     */
    public final boolean fetchProjectBrand() {
        String domain = "https://" + getCurrentDomain() + "/api/public/getproject";

        OkHttpClient client = new OkHttpClient.Builder()
                .proxy(Proxy.NO_PROXY)
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();

        final Request request = new Request.Builder()
                .url(domain)
                .post(
                        new FormBody.Builder()
                                .add("dom", this.domain)
                                .build())
                .build();

        try (Response response = client.newCall(request).execute()) {
            if (response.body() != null && response.isSuccessful()) {
                String result = response.body().string();

                JSONObject object = new JSONObject(result);

                brand = object.getString("vpn_brand");

                return true;
            }
        } catch (IOException | JSONException e) {
            return false;
        }
        return false;
    }
}
