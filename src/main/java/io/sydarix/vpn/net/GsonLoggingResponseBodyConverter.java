/*
 * Turns a response body into the requested type with Gson, reporting JSON parse failures to an
 * optional logger before rethrowing them.
 */
package io.sydarix.vpn.net;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;

import org.apache.commons.io.IOUtils;

import retrofit.Converter;

public class GsonLoggingResponseBodyConverter<T> implements Converter<ResponseBody, T> {
  private final Gson gson;
  private final Type type;
    private final GsonLoggingConverterFactory.Logger log;

    GsonLoggingResponseBodyConverter(Gson gson, Type type, GsonLoggingConverterFactory.Logger log) {
    this.gson = gson;
    this.type = type;
        this.log = log;
  }

  @Override public T convert(ResponseBody value) throws IOException {
    Reader reader = value.charStream();
    try {
        return gson.fromJson(reader, type);
    } catch (JsonParseException exception) {
        if(log != null) {
            log.log("JSON error: " + exception.getMessage());
        }

        // Rethrowing keeps the failure visible to Retrofit; IO errors pass through without being
        // logged.
        throw exception;
    } finally {
      // Runs on success and failure alike, so the body's stream is closed once conversion ends.
      IOUtils.closeQuietly(reader);
    }
  }
}
