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

import h8.e_2;
import h8.f_2;
import h8.i_2;
import h8.o_2;
import h8.s_2;

import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

public interface ApiService {
    @e_2
    @o_2("api/amapi/CancelRequest")
    Call<BaseResponse> cancelRequest(@i_2("Authorization") String key, @h8.d_2 HashMap<String, Object> body);

    @e_2
    @o_2("api/public/save_log")
    Call<ResponseBody> saveLog(@h8.d_2 HashMap<String, Object> body);

    @o_2("api/public/acc_del")
    Call<AccountDeletion> deleteAccount(@i_2("Authorization") String key);

    /**
     * Three methods share "api/public/packages" and differ only in the fields sent: a token key, a
     * password, or a password plus a captcha response.
     */
    @e_2
    @o_2("api/public/packages")
    Call<AccountDetails> getPackages(@i_2("Authorization") String key, @h8.c_2("device_id") String deviceid);

    @f_2("/api/public/serverhost")
    Call<SecurityFlag> getServerHost();

    @e_2
    @o_2("api/amapi/ResetPassword")
    Call<BaseResponse> resetPassword(@h8.d_2 HashMap<String, Object> body);

    @f_2("api/public/timestamp-ip")
    Call<UpdateInfo> getTimestamp();

    @e_2
    @o_2("api/amapi/UpgradeProduct")
    Call<BaseResponse> upgradeProduct(@i_2("Authorization") String key, @h8.d_2 HashMap<String, Object> body);

    /**
     * Unlike the other methods, the body comes before the Authorization key here, so callers must
     * keep this argument order.
     */
    @e_2
    @o_2("api/public/token_refresh")
    Call<TokenResponse> refreshToken(@h8.d_2 HashMap<String, String> body, @i_2("Authorization") String key);

    @e_2
    @o_2("api/amapi/AddClient")
    Call<Credentials> addClient(@h8.d_2 HashMap<String, Object> body);

    @o_2("api/public/GetAdBlock")
    Call<ResultResponse> getAdBlock(@i_2("Authorization") String key);

    @e_2
    @o_2("api/amapi/CloseClient")
    Call<BaseResponse> closeClient(@i_2("Authorization") String key, @h8.d_2 HashMap<String, Object> body);

    @e_2
    @o_2("api/public/packages")
    Call<AccountDetails> getPackagesWithPassword(
            @h8.c_2("email") String email,
            @h8.c_2("password") String password,
            @h8.c_2("device_id") String deviceid);

    @e_2
    @o_2("api/amapi/NewProduct")
    Call<BaseResponse> newProduct(@i_2("Authorization") String key, @h8.d_2 HashMap<String, Object> body);

    @e_2
    @o_2("api/public/packages")
    Call<AccountDetails> getPackagesWithCaptcha(
            @h8.c_2("email") String email,
            @h8.c_2("password") String password,
            @h8.c_2("device_id") String deviceid,
            @h8.c_2("hcaptcha_response") String captcha);

    /**
     * os=android is fixed in the path string and is not one of the arguments.
     */
    @f_2("/api/public/cconf?os=android")
    @h8.w_2
    Call<ResponseBody> getServerConfig(
            @i_2("Authorization") String auth,
            @h8.t_2("server_ip") String serverIp,
            @h8.t_2("vpn_proto") String vpmProto,
            @h8.t_2("deviceid") String deviceid,
            @h8.t_2("port") String port,
            @h8.t_2("proto") String proto);

    @e_2
    @o_2("api/public/mobilelogin")
    Call<AccountDetails> mobileLogin(
            @h8.c_2("email") String email,
            @h8.c_2("country") String country,
            @h8.c_2("device_id") String deviceid);

    @e_2
    @o_2("api/public/addkey/{proto}")
    Call<BaseResponse> addKey(
            @s_2("proto") String proto,
            @h8.c_2("deviceid") String deviceid,
            @i_2("Authorization") String key);

    @e_2
    @o_2("api/public/install")
    Call<GeoResponse> install(@h8.c_2("csid") String csid);

    @o_2("api/public/logout")
    Call<BaseResponse> logout(@i_2("Authorization") String key);

    @e_2
    @o_2("api/public/SetAdBlock")
    Call<BaseResponse> setAdBlock(@i_2("Authorization") String key, @h8.d_2 HashMap<String, Object> body);

    /**
     * This path ends in "/" while the zt variant does not. The trailing slash is part of the path
     * sent.
     */
    @o_2("api/serverlist/")
    Call<List<VpnServer>> getServerList();

    @o_2("api/non-premium-serverlist/")
    Call<List<VpnServer>> getNonPremiumServerList();

    @o_2("api/serverlist/zt")
    Call<List<VpnServer>> getZtServerList(@i_2("Authorization") String key);

    @f_2("api/public/timestamp-ip/non-premium")
    Call<UpdateInfo> getNonPremiumTimestamp();

    @e_2
    @o_2("api/amapi/GetProducts")
    Call<ProductListResponse> getProducts(@i_2("Authorization") String key, @h8.d_2 HashMap<String, Object> body);
}
