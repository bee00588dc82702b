package app.openconnect.Services;

import app.openconnect.Pojos.PinUsepojo;
import app.openconnect.Pojos.Pinpojo;
import app.openconnect.Pojos.ProxyIpPojo;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface IWebmethods {
    // The DNS-over-HTTPS JSON API.
    @GET("resolve")
    Call<ProxyIpPojo> ProxyIp(@Query("name") String name, @Query("type") String type);

    // The panel, under cp_url; data is the Base64 of the JSON request.
    @FormUrlEncoded
    @POST("verifypin")
    Call<Pinpojo> VerifyPin(@Field("data") String data);

    /**
     * Uses the same form encoding as VerifyPin.
     */
    @FormUrlEncoded
    @POST("updateinuse")
    Call<PinUsepojo> UpdateInUse(@Field("data") String data);
}
