/*
 * Sends the SDK's data over one shared HTTP client. getInstance builds it once. The constructor
 * loads any stored API secret, builds an AES cipher from it, and sets up OkHttp with an
 * interceptor that adds an HMAC-SHA1 Signature header to requests that have a body. register
 * fetches a secret from the server, stores it under API_SECRET and rebuilds the cipher, which
 * stays null until a secret exists. sendToSilo then encrypts a map with that cipher and posts it.
 */
package io.teldano.hq_core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

class NetworkHelper {

    /**
     * Static, so each construction replaces it; every call on the instance goes through it.
     */
    private static IEndpoints api;

    /**
     * Held weakly, so the helper does not keep the context alive; once it is collected, calls pass
     * null on to Utils and HQSdk.
     */
    private WeakReference<Context> contextRef;
    private Cipher cipher;

    /**
     * Volatile, so the unlocked read in getInstance sees a fully built object.
     */
    volatile static NetworkHelper instance;


    /**
     * The first caller's context is kept, and later calls ignore their argument. If the
     * constructor throws, instance stays null and the next call tries again.
     */
    static NetworkHelper getInstance(Context context) throws Exception {
        NetworkHelper localInstance = instance;
        if (localInstance == null) {
            synchronized (DB.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = instance = new NetworkHelper(context);
                }
            }
        }
        return localInstance;
    }

    private NetworkHelper(Context context) throws Exception {
        contextRef = new WeakReference<>(context);

        // Construction fails without preferences, because the secret is read from them.
        if (null == Utils.getSP(context)) throw new IllegalStateException("NetworkHelper: sp == null");

        if (!(getApiSecret() == null || getApiSecret().isEmpty())) {
            cipher = initCipher(Utils.fromHex(getApiSecret()));
        }

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Added before the logging interceptor, so logged requests already carry the Signature
        // header.
        builder.addInterceptor(getSignatureInjector());

        if (HQSdk.isDebug) {
            HttpLoggingInterceptor ht = new HttpLoggingInterceptor();
            ht.setLevel(HttpLoggingInterceptor.Level.BODY);
            builder.addInterceptor(ht);
        }

        builder.readTimeout(20, TimeUnit.SECONDS);
        builder.writeTimeout(20, TimeUnit.SECONDS);

        OkHttpClient okHttpClient = builder.build();

        api = new Retrofit.Builder()
                .baseUrl("https://sdk-api.vendor.example/")
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(Utils.gson))
                .build()
                .create(IEndpoints.class);
    }

    boolean secretIsNullOrEmpty() {
        String secret = getApiSecret();
        return secret == null || secret.isEmpty();
    }

    private Cipher initCipher(byte[] key) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {
        // The key doubles as the IV, and a CBC IV must be 16 bytes, so only a 16-byte key (32 hex
        // characters) initializes without InvalidAlgorithmParameterException.
        final Cipher cipher = Cipher.getInstance("AES/CBC/ISO10126Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, key.length, "AES"), new IvParameterSpec(key));
        return cipher;
    }

    /**
     * Returns true only for an HTTP success whose body status is "ok". An error response has a
     * null body and so yields false through the null check.
     */
    boolean sendToSilo(Map<String, List<String>> map) throws Exception {
        final String uuid = HQSdk.getUuid(contextRef.get());
        final String encrypted = Utils.encrypt(BuildConfig.VERSION_NAME, BuildConfig.SCHEME_VERSION, uuid, map, System.currentTimeMillis(), cipher);

        if (encrypted == null) {
            Utils.handleError("encrypted == null");
            return false;
        }

        // execute() blocks on the network, so this must be called off the main thread.
        Response<SiloResponse> apiResponse = api.sendToSilo(new EncodedRequest(encrypted, BuildConfig.SCHEME_VERSION, uuid), Utils.hqmHeaders).execute();

        if (apiResponse.body() == null) {
            Utils.handleError("sendToSilo: response.body() == null");
            return false;
        }

        return apiResponse.isSuccessful() && "ok".equals(apiResponse.body().status);
    }

    private Interceptor getSignatureInjector() {
        return new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                return getSignedResponse(chain);
            }
        };
    }

    /**
     * Only requests with a body are signed. If the URL's last path segment is register, the API
     * key is used; otherwise the stored secret is used. If neither applies, the request goes out
     * unsigned.
     */
    private okhttp3.Response getSignedResponse(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();

        RequestBody body = request.body();

        try {
            if (body != null) {
                String apiKey = HQSdk.getApiKey(contextRef.get());
                List<String> pathSegments = request.url().pathSegments();
                // OkHttp never returns an empty pathSegments list, though it may hold one empty
                // string, so size() - 1 is at least 0.
                String segmentPath = pathSegments.get(pathSegments.size() - 1);
                if ("register".equals(segmentPath) && apiKey != null && !apiKey.isEmpty()) {
                    request = sign(request, apiKey, body);
                } else if (getApiSecret() != null && !getApiSecret().isEmpty()) {
                    request = sign(request, getApiSecret(), body);
                }
                return chain.proceed(request);
            }
        } catch (Exception e) {
            Utils.handleException(e);
            // Rethrown as IOException, the one checked type intercept may throw, so it reaches
            // Retrofit's execute() as an IOException.
            throw new IOException(e);
        }

        // Requests without a body pass through unsigned.
        try {
            return chain.proceed(request);
        } catch (Exception e) {
            Utils.handleException(e);
            throw new IOException(e);
        }
    }

    private Request sign(Request request, String secret, RequestBody body) throws NoSuchAlgorithmException, InvalidKeyException {
        return request.newBuilder()
                .addHeader("Signature", getSignature(body, secret))
                .method(request.method(), body)
                .build();
    }

    /**
     * Base64 without line breaks of the HMAC-SHA1 of the exact body bytes: 20 raw bytes become 28
     * characters.
     */
    private String getSignature(RequestBody body, String apiKey) throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] byteArray = toByteArray(body);
        byte[] signature = hmacSha1(byteArray, apiKey);
        return Base64.encodeToString(signature, Base64.NO_WRAP);
    }

    private byte[] hmacSha1(byte[] body, String apiKey) throws NoSuchAlgorithmException, InvalidKeyException {
        // getBytes() uses the platform default charset, which is UTF-8 on Android.
        SecretKeySpec keySpec = new SecretKeySpec(apiKey.getBytes(), "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(keySpec);
        return mac.doFinal(body);
    }

    /**
     * If the body fails to write, the signature is computed over an empty array and the request is
     * not failed here.
     */
    private byte[] toByteArray(RequestBody body) {
        try {
            Buffer buffer = new Buffer();
            body.writeTo(buffer);
            return buffer.readByteArray();
        } catch (IOException e) {
            if (HQSdk.isDebug) {
                e.printStackTrace();
            }
        }
        return new byte[0];
    }


    /**
     * Re-read from preferences while null or empty; once non-empty, it is kept for the life of the
     * instance.
     */
    private String cachedApiSecret;

    private String getApiSecret() {
        SharedPreferences sp = Utils.getSP(contextRef.get());

        if (sp == null) {
            return null;
        }

        if (cachedApiSecret == null || cachedApiSecret.isEmpty()) {
            cachedApiSecret = sp.getString("API_SECRET", null);
        }

        return cachedApiSecret;
    }

    void register(final String uuid) throws Exception {
        // Each attempt registers the uuid with the PackageId from Utils.hqmHeaders. A non-success
        // code, a missing body, missing preferences or a missing secret throws
        // HQSdkServerException to the retry helper.
        Utils.retryIOOnException(10, 2000, 10000, 1.5, null, false, new ThrowingRunnable() {
            @Override
            public void run() throws Exception {
                Response<ApiResponse> apiResponse;
                try {
                    apiResponse = api.register(new ApiKey(uuid, Utils.hqmHeaders.get("PackageId")), Utils.hqmHeaders).execute();
                } catch (Exception e) {
                    Utils.handleException(e);
                    throw e;
                }

                if (!apiResponse.isSuccessful()) {
                    throw new HQSdkServerException("Server replied with " + apiResponse.code());
                }

                ApiResponse response = apiResponse.body();

                if (response == null) {
                    Utils.handleError("register: apiResponse == null");
                    throw new HQSdkServerException("register: apiResponse == null");
                }

                SharedPreferences sp = Utils.getSP(contextRef.get());

                if (null == sp) {
                    Utils.handleError("register: sp == null");
                    throw new HQSdkServerException("register: sp == null");
                }

                String secret = response.secret;

                if (null == secret) {
                    Utils.handleError("register: secret == null");
                    throw new HQSdkServerException("register: secret == null");
                }

                // commit() writes synchronously, so the secret is stored before the cipher
                // switches to it.
                sp.edit().putString("API_SECRET", secret).commit();
                cipher = initCipher(Utils.fromHex(secret));
            }
        });
    }

    /**
     * Returns the parsed body, which is null for a non-success response; failures in execute()
     * propagate to the caller.
     */
    List<HQSdk.UserGroups> getUserGroups(String uuid) throws Exception {
        Response<List<HQSdk.UserGroups>> resp =
                api.getUserGroups(new UserGroupsRequestBody(uuid), Utils.hqmHeaders).execute();
        return resp.body();
    }
}
