/*
 * Declares the backend's REST endpoints as a Retrofit interface that Network.getService turns into
 * a live client. Calls resolve against the base URL, carry the headers and token added by
 * DefaultHeaderInterceptor, and decode their JSON through the Gson converters. Every reply type is
 * wrapped in BaseResponse. Each method returns an unexecuted Call that the caller runs with
 * execute or enqueue.
 */
package io.sydarix.vpn.net;

import io.sydarix.vpn.net.request.AccountCreateRequest;
import io.sydarix.vpn.net.request.AccountUpdateRequest;
import io.sydarix.vpn.net.request.AuthRequest;
import io.sydarix.vpn.net.request.FavouriteRequest;
import io.sydarix.vpn.net.response.AccountResponse;
import io.sydarix.vpn.net.response.AccountSSOResponse;
import io.sydarix.vpn.net.response.AuthResponse;
import io.sydarix.vpn.net.response.BaseResponse;
import io.sydarix.vpn.net.response.ChallengeResponse;
import io.sydarix.vpn.net.response.ConfigResponse;
import io.sydarix.vpn.net.response.FavouritesResponse;
import io.sydarix.vpn.net.response.PlanResponse;
import io.sydarix.vpn.net.response.ServerResponse;
import io.sydarix.vpn.net.response.SignupResponse;
import io.sydarix.vpn.net.response.SuccessResponse;
import io.sydarix.vpn.net.response.VersionResponse;

import java.util.List;

import retrofit.Call;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

public interface ApiService {

    // Version API
    @GET("v1/version")
    Call<BaseResponse<VersionResponse>> version();

    // Auth API

    @POST("v1/auth")
    Call<BaseResponse<AuthResponse>> login(@Header("X-Email") String email, @Body AuthRequest authRequest);

    // Account API

    @GET("v1/account")
    Call<BaseResponse<AccountResponse>> account();

    /**
     * Creates an account, with the email sent as an X-Email header. The interceptor adds that
     * header only for a logged-in session, so it would otherwise be absent here; if a session is
     * logged in, addHeader appends a second value.
     */
    @POST("v1/account")
    Call<BaseResponse<SignupResponse>> accountCreate(@Header("X-Email") String email, @Body AccountCreateRequest accountCreateRequest);

    /**
     * A bare GET with no parameters, so only the interceptor headers identify the caller.
     */
    @GET("v1/account/challenge")
    Call<BaseResponse<ChallengeResponse>> accountChallenge();

    /**
     * The JSON-serialised request body also feeds the X-Token hash when the session is logged in.
     */
    @PUT("v1/account")
    Call<BaseResponse<SuccessResponse>> accountUpdate(@Body AccountUpdateRequest accountUpdateRequest);

    @GET("v1/account/sso")
    Call<BaseResponse<AccountSSOResponse>> accountSSO();


    // Plan API

    @GET("v1/plan")
    Call<BaseResponse<PlanResponse>> plan();


    // Config API

    @GET("v1/config")
    Call<BaseResponse<ConfigResponse>> config();

    // Server API

    @GET("v1/server")
    Call<BaseResponse<List<ServerResponse>>> servers();

    /**
     * Returns the same list shape as servers(), so callers can handle both results with one type.
     */
    @GET("v1/quickconnect")
    Call<BaseResponse<List<ServerResponse>>> quickConnect();


    // Favourites API
    @GET("v1/favourite")
    Call<BaseResponse<FavouritesResponse>> favourites();

    @POST("v1/favourite")
    Call<BaseResponse<SuccessResponse>> addFavourite(@Body FavouriteRequest favouriteRequest);

    /**
     * The city value is substituted into the path segment, and Retrofit URL-encodes it by default,
     * so names with spaces still form a valid path.
     */
    @DELETE("v1/favourite/{city}")
    Call<BaseResponse<SuccessResponse>> removeFavourite(@Path("city") String city);


}
