package io.sydarix.vpn.net;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import okio.Buffer;

import org.apache.commons.io.IOUtils;

import retrofit.Converter;

public class GsonLoggingRequestBodyConverter<T> implements Converter<T, RequestBody> {
  private static final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");
  private static final Charset UTF_8 = Charset.forName("UTF-8");

  private final Gson gson;
  private final Type type;
    private final GsonLoggingConverterFactory.Logger log;

    GsonLoggingRequestBodyConverter(Gson gson, Type type, GsonLoggingConverterFactory.Logger log) {
    this.gson = gson;
    this.type = type;
        this.log = log;
  }

  /**
   * A serialization failure is logged and then rethrown, so Retrofit still reports the call as
   * failed.
   */
  @Override public RequestBody convert(T value) throws IOException {
    Buffer buffer = new Buffer();
    Writer writer = new OutputStreamWriter(buffer.outputStream(), UTF_8);
    try {
        gson.toJson(value, type, writer);
        // The writer is flushed before the buffer is read, so the whole JSON is in the body.
        writer.flush();
        return RequestBody.create(MEDIA_TYPE, buffer.readByteString());
    } catch (JsonParseException exception) {
        if(log != null) {
            log.log("JSON error: " + exception.getMessage());
        }

        throw exception;
    } finally {
      IOUtils.closeQuietly(writer);
    }
  }
}
