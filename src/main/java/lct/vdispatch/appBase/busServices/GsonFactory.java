/*
 * Builds a Gson whose one custom rule is a DateTime adapter. The adapter writes ISO-8601 text in
 * UTC and reads either epoch milliseconds or ISO text. JSON null maps to null in both directions.
 */
package lct.vdispatch.appBase.busServices;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

import java.io.IOException;

import lct.vdispatch.appBase.utils.DateTimeHelper;

public class GsonFactory {
  /**
   * Joda DateTime goes over the wire as ISO-8601 text in UTC; a number is read as epoch millis.
   * Null fields are left out.
   */
  public static Gson create() {
    return new GsonBuilder()
        .registerTypeAdapter(DateTime.class, new TypeAdapter<DateTime>() {
          @Override
          public void write(JsonWriter out, DateTime value) throws IOException {
            if (value == null) {
              out.nullValue();
            } else {
              // 10:00 at +02:00 prints as 08:00:00.000Z, which is the same instant.
              out.value(ISODateTimeFormat.dateTime().withZoneUTC().print(value));
            }
          }

          @Override
          public DateTime read(JsonReader in) throws IOException {
            JsonToken token = in.peek();
            if (token == JsonToken.NULL) {
              // The null token must be consumed, or the reader stays on it and the next read
              // fails.
              in.nextNull();
              return null;
            }
            if (token == JsonToken.NUMBER) {
              return DateTimeHelper.fromMillisUtc(in.nextLong());
            }
            // withOffsetParsed keeps the text's offset, such as +02:00, instead of converting to
            // the default zone. Text that is not ISO-8601 throws IllegalArgumentException.
            return ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(in.nextString());
          }
        })
        .create();
  }
}
