/*
 * Gson model of a geo lookup with a status, a message and a list of recommendations, each holding
 * host strings under several protocol keys. getEndpoint turns a recommendation into one Endpoint
 * and stores it in the public endpoint field, so later calls return that same object. isSuccess
 * compares the status with the literal success and returns false for a null status.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GeoResponse {

    @SerializedName("status")
    String status;

    @SerializedName("message")
    String message;

    @SerializedName("geo_recommendations")
    public List<GeoRecommendation> geoRecommendations;

    public class GeoRecommendation {
        @SerializedName("no_fallback")
        public Boolean noFallback;

        @SerializedName("ikev2")
        String ikev2;

        @SerializedName("openvpn")
        String openvpn;

        @SerializedName("openvpn443")
        String openvpn443;

        @SerializedName("ss2")
        String shadowsocks2;

        @SerializedName("wg")
        String wireguard;

        @SerializedName("np")
        String naiveProxy;

        public Endpoint endpoint = null;

        public Endpoint getEndpoint() {
            Endpoint result = endpoint;

            if(result != null) {
                return result; // Return cached endpoint
            }

            // The first non-null key wins, in the order np, wg, ss2, openvpn, openvpn443, ikev2.
            // For example, a recommendation holding both wg and openvpn gives type 2 with the wg
            // host. Only openvpn443 sets port 443; all others use 0. When no key is set, null is
            // returned and nothing is cached, so the next call checks again.
            if(naiveProxy != null) {
                result = endpoint = new Endpoint(4, 0, naiveProxy, noFallback);
            } else if(wireguard != null) {
                result = endpoint = new Endpoint(2, 0, wireguard, noFallback);
            } else if(shadowsocks2 != null) {
                result = endpoint = new Endpoint(3, 0, shadowsocks2, noFallback);
            } else if(openvpn != null) {
                result = endpoint = new Endpoint(0, 0, openvpn, noFallback);
            } else if(openvpn443 != null) {
                result = endpoint = new Endpoint(0, 443, openvpn443, noFallback);
            } else if(ikev2 != null) {
                result = endpoint = new Endpoint(1, 0, ikev2, noFallback);
            }

            return result;
        }

    }

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }

    public boolean isSuccess() {
        return "success".equals(status);
    }
}
