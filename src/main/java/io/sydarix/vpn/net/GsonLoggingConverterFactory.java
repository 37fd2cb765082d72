package io.sydarix.vpn.net;

import com.google.gson.Gson;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.ResponseBody;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit.Converter;

/**
 * Retrofit converter factory that parses like plain Gson. It reports JSON parse errors to an
 * optional logger before rethrowing them.
 */
public final class GsonLoggingConverterFactory extends Converter.Factory {

  public interface Logger {
    void log(String jsonError);
  }

  /**
   * Create an instance using a default {@link Gson} instance for conversion, without a logger.
   */
  public static GsonLoggingConverterFactory create() {
    return create(new Gson(), null);
  }

  /**
   * Create an instance using {@code gson} for conversion; JSON errors are reported to {@code log}.
   */
  public static GsonLoggingConverterFactory create(Gson gson, Logger log) {
    return new GsonLoggingConverterFactory(gson, log);
  }

  private final Gson gson;
    private final Logger log;

  /**
   * gson is required and null throws at once. The logger may be null, in which case errors are
   * only rethrown.
   */
  private GsonLoggingConverterFactory(Gson gson, Logger logger) {
    if (gson == null) throw new NullPointerException("gson == null");
    this.gson = gson;
      this.log = logger;
  }

  @Override
  public Converter<ResponseBody, ?> fromResponseBody(Type type, Annotation[] annotations) {
    return new GsonLoggingResponseBodyConverter<>(gson, type, log);
  }

  /**
   * Requests and responses share the same Gson and logger.
   */
  @Override
  public Converter<?, RequestBody> toRequestBody(Type type, Annotation[] annotations) {
    return new GsonLoggingRequestBodyConverter<>(gson, type, log);
  }
}
