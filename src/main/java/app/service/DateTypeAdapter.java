/*
 * Converts Date values to and from JSON strings for Gson. Parsing accepts ISO-8601 text through
 * Joda-Time, while writing always uses a UTC "yyyy-MM-dd'T'HH:mm:ss" form without milliseconds or
 * zone.
 */
package app.service;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;

public class DateTypeAdapter implements JsonSerializer<Date>, JsonDeserializer<Date>{

    private DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
            Locale.US);

    public DateTypeAdapter(){
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public synchronized Date deserialize(JsonElement jsonElement, Type type,
                                         JsonDeserializationContext jsonDeserializationContext){
        // Joda parses ISO-8601 text, with or without an offset or milliseconds; text without an
        // offset is read in Joda's default time zone.
        DateTime dateTime = new DateTime(jsonElement.getAsString());
        return dateTime.toDate();
    }

    /**
     * Synchronized because the shared SimpleDateFormat is not thread-safe. Example: the epoch
     * instant is written as "1970-01-01T00:00:00".
     */
    @Override
    public synchronized JsonElement serialize(Date date, Type type,
                                              JsonSerializationContext jsonSerializationContext){
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JsonPrimitive(format.format(date));
    }
}
