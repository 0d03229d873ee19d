/*
 * Declares the HTTP endpoints Retrofit turns into calls against the server's base URL: login, PIN
 * and password reset, heart votes, point summaries, profile image upload, autocomplete lists and
 * version checks. Each method returns an RxJava Observable of the raw Retrofit Response with an
 * untyped ResponseBody. Status checks and JSON parsing are therefore left to the subscriber, such
 * as the helpers in ResponseApi that accept this response type.
 */
package com.solsatro.pride.rest;

import com.google.gson.JsonObject;

import okhttp3.MultipartBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Url;

import rx.Observable;

public interface ApiInterface {

    @POST("api/account/login")
    Observable<retrofit2.Response<okhttp3.ResponseBody>> postAccountLogin(@Body JsonObject jsonObject);

    @POST("api/account/logout")
    Observable<retrofit2.Response<okhttp3.ResponseBody>> postAccountLogout();

    @POST("api/account/requestpin")
    Observable<retrofit2.Response<okhttp3.ResponseBody>> postAccountRequestPin(@Body JsonObject jsonObject);

    @POST("api/account/checkpin")
    Observable<retrofit2.Response<okhttp3.ResponseBody>> postAccountCheckPin(@Body JsonObject jsonObject);

    @POST("api/account/resetpassword")
    Observable<retrofit2.Response<okhttp3.ResponseBody>> postAccountResetPassword(@Body JsonObject jsonObject);

    @GET("api/my/heart")
    Observable<retrofit2.Response<okhttp3.ResponseBody>> getMyHeart();

    @POST("api/vote/heart")
    Observable<retrofit2.Response<okhttp3.ResponseBody>> postVoteHeart(@Body JsonObject jsonObject);

    /**
     * The month value fills the {month} segment as decimal text, so 3 requests
     * api/point/summary/3.
     */
    @GET("api/point/summary/{month}")
    Observable<retrofit2.Response<okhttp3.ResponseBody>> getPointSummary(@Path("month") int month);

    @GET("api/myprofile")
    Observable<retrofit2.Response<okhttp3.ResponseBody>> getMyProfile();

    /**
     * A multipart request whose only part is the given MultipartBody.Part, which carries its own
     * form name and content.
     */
    @Multipart
    @POST("api/profile/update/myimage")
    Observable<retrofit2.Response<okhttp3.ResponseBody>> postUploadMyImage(@Part MultipartBody.Part part);

    @GET("api/autocomplete/votecategory")
    Observable<retrofit2.Response<okhttp3.ResponseBody>> postAutocompleteVoteCategory();

    @GET("api/autocomplete/report/company")
    Observable<retrofit2.Response<okhttp3.ResponseBody>> postAutocompleteReportCompany();

    @GET("api/autocomplete/report/type")
    Observable<retrofit2.Response<okhttp3.ResponseBody>> postAutocompleteReportType();

    @GET("api/autocomplete/months")
    Observable<retrofit2.Response<okhttp3.ResponseBody>> getAutocompleteMonths();

    /**
     * Size and page fill the path segments, so size 20 and page 1 call
     * api/autocomplete/employee/20/1, with the JSON object sent as the body.
     */
    @POST("api/autocomplete/employee/{size}/{page}")
    Observable<retrofit2.Response<okhttp3.ResponseBody>> postAutocompleteEmployee(@Path("size") int size,@Path("page") int page,@Body JsonObject jsonObject);

    @POST("api/master/check/version")
    Observable<retrofit2.Response<okhttp3.ResponseBody>> postMasterCheckVersion(@Body JsonObject jsonObject);

    @POST()
    Observable<retrofit2.Response<okhttp3.ResponseBody>> getReportUrl(@Body JsonObject jsonObject,@Url String url);
}
