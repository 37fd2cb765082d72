/*
 * Builds the Retrofit ApiService and holds the helpers around it: decoding server error bodies
 * into ErrorResponse and computing the SHA-256 request signature. getService stacks the header
 * interceptor, the 401 interceptor and any extra interceptors, in that order, on one OkHttpClient.
 * As a result, the extras see requests that already carry the signed headers. Both parseError
 * overloads return null rather than throw when there is no body or it does not decode.
 */
package io.sydarix.vpn.net;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.ResponseBody;

import io.sydarix.vpn.ISession;
import io.sydarix.vpn.net.response.ErrorResponse;

import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import okio.Buffer;
import okio.BufferedSource;

import org.apache.commons.io.IOUtils;

import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

public class Network {

    public interface LogoutListener {
        void didLogOut(int errorCode);
    }

    /**
     * Each call builds a fresh Gson, and normal responses and error bodies share the same date
     * pattern.
     */
    private static Gson getGson() {
        return new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .create();
    }

    private static Logger logger = Logger.getLogger(Network.class.getSimpleName());

    public static ApiService getService(String baseUrl, final ISession session, List<Interceptor> interceptors) {
        OkHttpClient client = new OkHttpClient();
        client.setReadTimeout(30, TimeUnit.SECONDS);
        client.setConnectTimeout(30, TimeUnit.SECONDS);

        client.interceptors().add(new DefaultHeaderInterceptor(session));

        // A 401 from any call logs the session out, passing false with the status code and the
        // server message.
        client.interceptors().add(new AuthenticationInterceptor(new AuthenticationInterceptor.AuthenticationInvalidListener() {
            @Override
            public void unauthenticated(int code, String error) {
                session.logout(false, code, error);
            }
        }));

        if (interceptors != null) {
            client.interceptors().addAll(interceptors);
        }

        Gson gson = getGson();

        // GsonLoggingConverterFactory returns a converter for every type, so Retrofit uses it
        // ahead of the plain Gson factory. The plain factory is consulted only if an earlier
        // factory declines.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonLoggingConverterFactory.create(gson, new GsonLoggingConverterFactory.Logger() {
                    @Override
                    public void log(String jsonError) {
                        logger.warning(jsonError);
                    }
                }))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        return retrofit.create(ApiService.class);
    }

    /**
     * Decodes a Retrofit error body; the stream is consumed and closed, so it can be read only
     * once.
     */
    public static ErrorResponse parseError(Response response) {

        Gson gson = getGson();

        if (response.errorBody() != null) {

            Reader reader = null;
            try {

                reader = response.errorBody().charStream();

                return gson.fromJson(reader, ErrorResponse.class);
            } catch (JsonParseException | IOException e) {

            } finally {
                IOUtils.closeQuietly(reader);
            }
        }

        return null;
    }

    public static ErrorResponse parseError(com.squareup.okhttp.Response response) {

        Gson gson = getGson();

        if (response.body() != null) {

            try {
                String errorResponse = "";
                ResponseBody body = response.body();
                BufferedSource source = body.source();
                // Buffering the whole body and reading a clone leaves the original bytes unread,
                // so the interceptor can still hand the response on with its body.
                source.request(Long.MAX_VALUE); // Buffer the entire body.
                Buffer buffer = source.buffer();

                Charset charset = Charset.forName("UTF-8");
                MediaType contentType = body.contentType();
                if (contentType != null) {
                    charset = contentType.charset(charset);
                }

                // A zero length leaves errorResponse empty and Gson returns null for it; an
                // unknown length of -1 still reads the buffer.
                if (body.contentLength() != 0) {
                    errorResponse = buffer.clone().readString(charset);
                }

                return gson.fromJson(errorResponse, ErrorResponse.class);
            } catch (JsonParseException | IOException e) {

            }
            return null;
        }

        return null;
    }

    /**
     * Builds SHA256 hash from token, path, json and timestamp.
     */
    public static String buildHeaderToken(String token, String uri, String body, long timestamp) {
        // Nulls become empty strings. For example, token abc, path /v1/account, no body and time
        // 1000 hash the text abc:/v1/account::1000.
        String input = String.format("%s:%s:%s:%d",
                token == null ? "" : token,
                uri == null ? "" : uri,
                body == null ? "" : body,
                timestamp);

        return sha256Hash(input);
    }

    static String sha256Hash(final String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(text.getBytes("UTF-8"));

            byte[] digest = md.digest();
            // Signum 1 keeps the value positive. BigInteger drops leading zeros, so %064x pads
            // back to 64 hex digits; a digest starting with byte 0x0a would otherwise lose its
            // first digit.
            String result = String.format("%064x", new BigInteger(1, digest));

            return result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
        }

        // Reached only if SHA-256 or UTF-8 is unavailable, and callers then get null.
        return null;
    }
}
