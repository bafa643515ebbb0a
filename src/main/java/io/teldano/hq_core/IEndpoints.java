package io.teldano.hq_core;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.POST;

interface IEndpoints {

    @Headers("Accept: application/json")
    @POST("sdk/register")
    Call<ApiResponse> register(@Body ApiKey registerRequestBody, @HeaderMap Map<String, String> hqmHeaders);

    @Headers("Accept: application/json")
    @POST("sdk/silo")
    Call<SiloResponse> sendToSilo(@Body EncodedRequest body, @HeaderMap Map<String, String> headers);

    @Headers("Accept: application/json")
    @POST("sdk/user_groups")
    Call<List<HQSdk.UserGroups>> getUserGroups(@Body UserGroupsRequestBody userGroupsRequestBody, @HeaderMap Map<String, String> hqmHeaders);

}
