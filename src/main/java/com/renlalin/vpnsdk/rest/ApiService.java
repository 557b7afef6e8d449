/*
 * Declares the backend endpoints as a Retrofit interface. VpnApiClient.createApiService binds it
 * to a base URL whose host is the {cdomain} placeholder, and RetryInterceptor fills that host from
 * DomainFallback on each attempt. Gson maps most replies into model types, while saveLog and
 * getServerConfig return the raw ResponseBody.
 */
package com.renlalin.vpnsdk.rest;

import com.renlalin.vpnsdk.rest.model.AccountDeletion;
import com.renlalin.vpnsdk.rest.model.AccountDetails;
import com.renlalin.vpnsdk.rest.model.BaseResponse;
import com.renlalin.vpnsdk.rest.model.Credentials;
import com.renlalin.vpnsdk.rest.model.GeoResponse;
import com.renlalin.vpnsdk.rest.model.ProductListResponse;
import com.renlalin.vpnsdk.rest.model.ResultResponse;
import com.renlalin.vpnsdk.rest.model.SecurityFlag;
import com.renlalin.vpnsdk.rest.model.TokenResponse;
import com.renlalin.vpnsdk.rest.model.UpdateInfo;
import com.renlalin.vpnsdk.rest.model.VpnServer;

import retrofit2.Call;

import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

public interface ApiService {
    /**
     * Each map entry becomes one form field. The key argument is the whole Authorization header
     * value, so any scheme prefix must be inside it.
     */
    @FormUrlEncoded
    @POST("api/amapi/CancelRequest")
    Call<BaseResponse> cancelRequest(@Header("Authorization") String key, @FieldMap HashMap<String, Object> body);

    /**
     * No Authorization header is sent here.
     */
    @FormUrlEncoded
    @POST("api/public/save_log")
    Call<ResponseBody> saveLog(@FieldMap HashMap<String, Object> body);

    @POST("api/public/acc_del")
    Call<AccountDeletion> deleteAccount(@Header("Authorization") String key);

    /**
     * Three methods post to api/public/packages: this one sends token and device_id, the next
     * sends email and password, and getPackagesWithCaptcha adds hcaptcha_response.
     */
    @FormUrlEncoded
    @POST("api/public/packages")
    Call<AccountDetails> getPackages(@Header("Authorization") String key, @Field("device_id") String deviceid);

    /**
     * The leading slash makes the path host-absolute; since the base path is just /, it lands
     * where the relative paths do.
     */
    @GET("/api/public/serverhost")
    Call<SecurityFlag> getServerHost();

    @FormUrlEncoded
    @POST("api/amapi/ResetPassword")
    Call<BaseResponse> resetPassword(@FieldMap HashMap<String, Object> body);

    @GET("api/public/timestamp-ip")
    Call<UpdateInfo> getTimestamp();

    @FormUrlEncoded
    @POST("api/amapi/UpgradeProduct")
    Call<BaseResponse> upgradeProduct(@Header("Authorization") String key, @FieldMap HashMap<String, Object> body);

    /**
     * The map is String to String here. Retrofit binds parameters by annotation, so putting the
     * header after the body changes nothing.
     */
    @FormUrlEncoded
    @POST("api/public/token_refresh")
    Call<TokenResponse> refreshToken(@FieldMap HashMap<String, String> body, @Header("Authorization") String key);

    @FormUrlEncoded
    @POST("api/amapi/AddClient")
    Call<Credentials> addClient(@FieldMap HashMap<String, Object> body);

    @POST("api/public/GetAdBlock")
    Call<ResultResponse> getAdBlock(@Header("Authorization") String key);

    @FormUrlEncoded
    @POST("api/amapi/CloseClient")
    Call<BaseResponse> closeClient(@Header("Authorization") String key, @FieldMap HashMap<String, Object> body);

    @FormUrlEncoded
    @POST("api/public/packages")
    Call<AccountDetails> getPackagesWithPassword(
            @Field("email") String email,
            @Field("password") String password,
            @Field("device_id") String deviceid);

    @FormUrlEncoded
    @POST("api/amapi/NewProduct")
    Call<BaseResponse> newProduct(@Header("Authorization") String key, @FieldMap HashMap<String, Object> body);

    @FormUrlEncoded
    @POST("api/public/packages")
    Call<AccountDetails> getPackagesWithCaptcha(
            @Field("email") String email,
            @Field("password") String password,
            @Field("device_id") String deviceid,
            @Field("hcaptcha_response") String captcha);

    @GET("/api/public/cconf?os=android")
    @Streaming
    Call<ResponseBody> getServerConfig(
            @Header("Authorization") String auth,
            @Query("server_ip") String serverIp,
            @Query("vpn_proto") String vpnProto,
            @Query("deviceid") String deviceid,
            @Query("port") String port,
            @Query("proto") String proto);

    @FormUrlEncoded
    @POST("api/public/mobilelogin")
    Call<AccountDetails> mobileLogin(
            @Field("email") String email,
            @Field("country") String country,
            @Field("device_id") String deviceid);

    /**
     * proto fills the {proto} path segment, giving each protocol its own URL, while deviceid is a
     * form field.
     */
    @FormUrlEncoded
    @POST("api/public/addkey/{proto}")
    Call<BaseResponse> addKey(
            @Path("proto") String proto,
            @Field("deviceid") String deviceid,
            @Header("Authorization") String key);

    /**
     * Unauthenticated; posts only csid.
     */
    @FormUrlEncoded
    @POST("api/public/install")
    Call<GeoResponse> install(@Field("csid") String csid);

    @POST("api/public/logout")
    Call<BaseResponse> logout(@Header("Authorization") String key);

    @FormUrlEncoded
    @POST("api/public/SetAdBlock")
    Call<BaseResponse> setAdBlock(@Header("Authorization") String key, @FieldMap HashMap<String, Object> body);

    /**
     * Server lists come back as JSON arrays; only the zt variant sends a token.
     */
    @POST("api/serverlist/")
    Call<List<VpnServer>> getServerList();

    @POST("api/non-premium-serverlist/")
    Call<List<VpnServer>> getNonPremiumServerList();

    @POST("api/serverlist/zt")
    Call<List<VpnServer>> getZtServerList(@Header("Authorization") String key);

    @GET("api/public/timestamp-ip/non-premium")
    Call<UpdateInfo> getNonPremiumTimestamp();

    @FormUrlEncoded
    @POST("api/amapi/GetProducts")
    Call<ProductListResponse> getProducts(@Header("Authorization") String key, @FieldMap HashMap<String, Object> body);
}
