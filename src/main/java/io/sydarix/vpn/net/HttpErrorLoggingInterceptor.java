package io.sydarix.vpn.net;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.nio.charset.Charset;

import okio.Buffer;
import okio.BufferedSource;

/**
 * Logs a call's request and reply only when the call fails or the reply is not successful.
 * Successful calls log nothing. Each logged call is one message with one item per line, and
 * bodies are written as they were sent or received.
 */
public class HttpErrorLoggingInterceptor implements Interceptor {

    public interface Logger {
        void log(String message);
    }

    public enum Level {
        /** Nothing is logged. */
        NONE,
        /** Request and status lines with headers and bodies. */
        BODY
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final Logger mLogger;
    private Level mLevel = Level.NONE;

    public HttpErrorLoggingInterceptor(Logger logger) {
        mLogger = logger;
    }

    public void setLevel(Level level) {
        mLevel = level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        if (mLevel == Level.NONE) {
            return chain.proceed(request);
        }

        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            StringBuilder log = new StringBuilder();
            appendRequest(log, request);
            log.append("<-- HTTP FAILED: ").append(e);
            mLogger.log(log.toString());
            throw e;
        }

        if (!response.isSuccessful()) {
            StringBuilder log = new StringBuilder();
            appendRequest(log, request);
            appendResponse(log, response);
            mLogger.log(log.toString());
        }

        return response;
    }

    private void appendRequest(StringBuilder log, Request request) throws IOException {
        log.append("--> ").append(request.method()).append(' ').append(request.urlString()).append('\n');

        appendHeaders(log, request.headers());

        RequestBody body = request.body();
        if (body != null) {
            // Retrofit's request bodies can be written more than once, so this copy does not
            // affect the one sent.
            Buffer buffer = new Buffer();
            body.writeTo(buffer);
            log.append(buffer.readString(charset(body.contentType()))).append('\n');
        }
        log.append("--> END ").append(request.method()).append('\n');
    }

    private void appendResponse(StringBuilder log, Response response) throws IOException {
        log.append("<-- ").append(response.code()).append(' ').append(response.message()).append(' ')
                .append(response.request().urlString()).append('\n');

        appendHeaders(log, response.headers());

        ResponseBody body = response.body();
        if (body != null) {
            // The whole body is buffered and a clone is read, as in Network.parseError, so the
            // caller can still read the body.
            BufferedSource source = body.source();
            source.request(Long.MAX_VALUE);
            Buffer buffer = source.buffer();
            if (body.contentLength() != 0) {
                log.append(buffer.clone().readString(charset(body.contentType()))).append('\n');
            }
        }
        log.append("<-- END HTTP");
    }

    private static void appendHeaders(StringBuilder log, Headers headers) {
        for (int i = 0, count = headers.size(); i < count; i++) {
            log.append(headers.name(i)).append(": ").append(headers.value(i)).append('\n');
        }
    }

    private static Charset charset(MediaType contentType) {
        return contentType != null ? contentType.charset(UTF8) : UTF8;
    }
}
