/*
 * Declares the Retrofit endpoints the SDK calls. Registration, the upload of an encoded batch to
 * the silo and the user-group lookup each POST a JSON body with caller-supplied headers and expect
 * JSON back. The Slack call posts a plain map and returns no body.
 */
package io.teldano.hqsdkcore.api.interfaces;

import io.teldano.hqsdkcore.models.ApiKey;
import io.teldano.hqsdkcore.models.ApiResponse;
import io.teldano.hqsdkcore.models.EncodedRequest;
import io.teldano.hqsdkcore.models.GroupResponse;
import io.teldano.hqsdkcore.models.SiloResponse;
import io.teldano.hqsdkcore.models.UserGroupsRequestBody;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface EndPointsApi {

    @Headers("Accept: application/json")
    @POST("sdk/register")
    Call<ApiResponse> register(@Body ApiKey registerRequestBody, @HeaderMap Map<String, String> hqmHeaders);

    @Headers("Accept: application/json")
    @POST("sdk/silo")
    Call<SiloResponse> sendToSilo(@Body EncodedRequest body, @HeaderMap Map<String, String> headers);

    @Headers("Accept: application/json")
    @POST("sdk/user_groups")
    Call<List<GroupResponse>> getUserGroups(@Body UserGroupsRequestBody userGroupsRequestBody, @HeaderMap Map<String, String> hqmHeaders);

    /**
     * Unlike the other three, this call sends no Accept header and no header map.
     */
    @POST("services/SLACK_WEBHOOK_PATH")
    Call<Unit> slack(@Body Map<String, String> message);

}
