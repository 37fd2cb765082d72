/*
 * Reports each HTTP 401 response to a listener, which Network wires to session logout, and passes
 * the response on unchanged.
 */
package io.sydarix.vpn.net;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Response;

import io.sydarix.vpn.net.response.ErrorResponse;

import java.io.IOException;

public class AuthenticationInterceptor implements Interceptor {

    public interface AuthenticationInvalidListener {
        void unauthenticated(int code, String errorMessage);
    }

    private AuthenticationInvalidListener mListener;

    public AuthenticationInterceptor(AuthenticationInvalidListener listener) {
        this.mListener = listener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        Response resp = chain.proceed(chain.request());

        if(!resp.isSuccessful() && resp.code() == 401) {

            // parseError reads a cloned buffer, so resp still has its body when it is returned.
            ErrorResponse response = Network.parseError(resp);

            String message = resp.message();

            // The message falls back to the HTTP reason phrase when the error body is empty or
            // does not decode.
            if(response != null) {
                message = response.meta.statusMessage;
            }

            mListener.unauthenticated(resp.code(), message);
        }

        return resp;
    }
}
