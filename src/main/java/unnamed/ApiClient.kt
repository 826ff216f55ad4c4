/*
 * Builds the Retrofit client for the API and declares its session endpoints. Every call goes
 * through an AuthInterceptor built with the access token, and the given Moshi converts bodies. The
 * connectors create SessionService from this Retrofit. createSession returns a parsed reply and
 * uploadScreen the raw body for the caller to parse. sendInsights and uploadVideo report success
 * only by not throwing, since Retrofit throws HttpException on a non-2xx reply.
 */
package unnamed

import ai.literal.core.model.json.SdkSessionResponse
import ai.literal.core.model.json.sessions.SdkSessionRequest
import com.squareup.moshi.Moshi
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

/** The Literal API; the system property `literal.api.url` points it at another host. */
class ApiClient(accessToken: String, moshi: Moshi) {
    val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(System.getProperty("literal.api.url") ?: "https://api.literal.ai/")
        .client(OkHttpClient.Builder().addInterceptor(AuthInterceptor(accessToken)).build())
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()
}

interface SessionService {
    @POST("v1/sdk/sessions")
    suspend fun createSession(@Body request: SdkSessionRequest): SdkSessionResponse

    @POST("v1/sessions/{sessionId}/insights")
    suspend fun sendInsights(@Path("sessionId") sessionId: String, @Body insights: RequestBody)

    @Multipart
    @POST("v1/sessions/{sessionId}/screens")
    suspend fun uploadScreen(@Path("sessionId") sessionId: String, @Part file: MultipartBody.Part): ResponseBody

    @Multipart
    @POST("v1/sessions/{sessionId}/videos")
    suspend fun uploadVideo(@Path("sessionId") sessionId: String, @Part file: MultipartBody.Part)
}
