/*
 * Adds the platform and client id headers to every outgoing request. For a logged-in session it
 * also adds a Unix-seconds time, the username and email when present, and an X-Token signature.
 * The signature is built from the session token, the URL path, the body text and that same time.
 */
package io.sydarix.vpn.net;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.sydarix.vpn.ISession;

import java.io.IOException;
import java.util.logging.Logger;

import okio.Buffer;

public class DefaultHeaderInterceptor implements Interceptor {

    private ISession mSession;

    private static Logger logger = Logger.getLogger(DefaultHeaderInterceptor.class.getSimpleName());

    public DefaultHeaderInterceptor(ISession session) {
        mSession = session;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        logger.info(request.url().toString());

        Request.Builder builder = request.newBuilder()
                .addHeader("X-Platform", "android");

        builder = builder.addHeader("X-ClientId", mSession.getUDID());

        if(mSession.isLoggedIn()) {

            // The value is in seconds, not milliseconds. It goes into both X-Time and the hash, so
            // both must come from this one variable.
            long time = System.currentTimeMillis() / 1000;

            builder = builder.addHeader("X-Time", "" + time);

            String username = mSession.getUserName();
            if(username != null) {
                builder = builder.addHeader("X-Username", username);
            }

            String email = mSession.getEmail();
            if(email != null) {
                builder = builder.addHeader("X-Email", email);
            }

            // The body is written into a scratch buffer to get its text. With no body, as for GET
            // calls, the buffer stays empty and readUtf8 yields an empty string.
            Request copy = request.newBuilder().build();
            Buffer buffer = new Buffer();
            if(copy.body() != null) {

                copy.body().writeTo(buffer);
            }
            String bodyString = buffer.readUtf8();

            builder = builder.addHeader("X-Token", Network.buildHeaderToken(mSession.getToken(), request.url().getPath(), bodyString, time));
        }

        return chain.proceed(builder.build());
    }
}
