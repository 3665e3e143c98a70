/*
 * Declares the Retrofit GET calls the app makes: fixed paths resolve against the Retrofit base
 * URL, and @Url methods take the address per call. Every method returns the body as a String
 * except image, which returns the raw ResponseBody.
 */
package com.dalravik.music4shared;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface NetInterface {

    @GET("/dev/ping.jsp")
    Call<String> checkServer();

    @GET("/4shared/4shared_1.4.php")
    Call<String> appConfig(@Query("signature") String s, @Query("time") String m);

    @GET
    Call<ResponseBody> image(@Url String s);

    @GET("/cse.js")
    Call<String> csetoken(@Query("cx") String s);

    @GET
    Call<String> gSearch(@Url String s);

    @GET
    Call<String> fourApi(@Url String s);

    /**
     * With no leading slash this path resolves against the base URL's path, while the other fixed
     * paths start from the host root.
     */
    @GET("promote.php")
    Call<String> promote();

}
