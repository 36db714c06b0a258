/*
 * Builds one Retrofit adapter for a backend URL and creates every REST interface from it, so all
 * of them share the Gson converter, the request thread, the main-thread callbacks and the header
 * interceptor. The interceptor looks up the current user and event through UserService and
 * EventService each time a request is made, so a change to either takes effect on the next request
 * without rebuilding this object. The shared GSON instance also serves other code that needs the
 * same JSON form, such as ThemeService comparing themes.
 */
package com.solrodor.model.rest;

import android.content.Context;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.j256.ormlite.dao.ForeignCollection;
import com.solrodor.model.Event;
import com.solrodor.model.User;
import com.solrodor.services.EventService;
import com.solrodor.services.user.UserService;
import com.solrodor.walkingchallenge.app.MyApp;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.android.MainThreadExecutor;
import retrofit.converter.GsonConverter;

/**
 * The REST interfaces of one backend. Each request names the current user and event in the headers
 * X-User-Id and X-Event-Id, read when the request is made.
 */
public class RestModel {
    private final RestUser restUser;
    private final RestStepsBlock restStepsBlock;
    private final RestStepsBlockBatch restStepsBlockBatch;
    private final RestStepsConsolidation restStepsConsolidation;
    private final RestDevice restDevice;
    private final RestStat restStat;
    private final RestRanking restRanking;
    private final RestGroupRanking restGroupRanking;
    private final RestPersonalStat restPersonalStat;
    private final RestAnalyzeQR restAnalyzeQR;
    private final RestTheme restTheme;

    /**
     * Each instance starts its own single-thread executor, so requests are ordered only among
     * interfaces taken from the same RestModel.
     */
    public RestModel(String endpointUrl) {
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(endpointUrl)
                .setConverter(new GsonConverter(GSON))
                // one request at a time, in the order the app makes them (e.g. unpair's delete before the new pairing's
                // create); answers come back on the main thread
                .setExecutors(Executors.newSingleThreadExecutor(), new MainThreadExecutor())
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        Context context = MyApp.Companion.applicationContext();
                        User user = new UserService(context).getCurrentUser();
                        // When no user is current, the header is left out and the request is still
                        // sent.
                        if (user != null) request.addHeader("X-User-Id", String.valueOf(user.getId()));
                        // EventService reads its preferences and queries the event table here for
                        // every request.
                        Event event = new EventService(context).getCurrentEvent();
                        if (event != null) request.addHeader("X-Event-Id", String.valueOf(event.getId()));
                    }
                })
                .build();
        restUser = adapter.create(RestUser.class);
        restStepsBlock = adapter.create(RestStepsBlock.class);
        restStepsBlockBatch = adapter.create(RestStepsBlockBatch.class);
        restStepsConsolidation = adapter.create(RestStepsConsolidation.class);
        restDevice = adapter.create(RestDevice.class);
        restStat = adapter.create(RestStat.class);
        restRanking = adapter.create(RestRanking.class);
        restGroupRanking = adapter.create(RestGroupRanking.class);
        restPersonalStat = adapter.create(RestPersonalStat.class);
        restAnalyzeQR = adapter.create(RestAnalyzeQR.class);
        restTheme = adapter.create(RestTheme.class);
    }

    public RestUser getRestUser() {
        return restUser;
    }

    public RestStepsBlock getRestStepsBlock() {
        return restStepsBlock;
    }

    public RestStepsBlockBatch getRestStepsBlockBatch() {
        return restStepsBlockBatch;
    }

    public RestStepsConsolidation getRestStepsConsolidation() {
        return restStepsConsolidation;
    }

    public RestDevice getRestDevice() {
        return restDevice;
    }

    public RestStat getRestStat() {
        return restStat;
    }

    public RestRanking getRestRanking() {
        return restRanking;
    }

    public RestGroupRanking getRestGroupRanking() {
        return restGroupRanking;
    }

    public RestPersonalStat getRestPersonalStat() {
        return restPersonalStat;
    }

    public RestAnalyzeQR getRestAnalyzeQR() {
        return restAnalyzeQR;
    }

    public RestTheme getRestTheme() {
        return restTheme;
    }

    /**
     * Dates travel as UTC ISO 8601 with milliseconds (2025-03-01T08:00:00.000Z); read also without
     * milliseconds, with an offset, or as epoch milliseconds. ORMLite foreign collections are left out.
     */
    public static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
                @Override
                public void write(JsonWriter out, Date value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                    } else {
                        // A new formatter is made for each value because GSON is shared and
                        // SimpleDateFormat is not thread-safe.
                        out.value(format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(value));
                    }
                }

                @Override
                public Date read(JsonReader in) throws IOException {
                    // A JSON null must be consumed with nextNull, or the reader would stay on that
                    // token.
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    // Numbers are taken as milliseconds since the epoch; for example, 0 becomes
                    // the epoch start.
                    if (in.peek() == JsonToken.NUMBER) return new Date(in.nextLong());
                    String text = in.nextString();
                    // The most specific pattern comes first. parse reads only as much text as its
                    // pattern needs and ignores the rest, so the date-only pattern would also
                    // accept a full timestamp and drop its time. XXX accepts both Z and an offset
                    // such as +02:00, and a date-only value becomes midnight UTC.
                    for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd"}) {
                        try {
                            return format(pattern).parse(text);
                        } catch (ParseException ignored) {
                            // next pattern
                        }
                    }
                    // This exception makes conversion of the whole response fail, so the callback
                    // gets a failure instead of a partly read object.
                    throw new JsonParseException("Unreadable date: " + text);
                }
            })
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    // The choice rests on the declared type, so only fields declared as
                    // ForeignCollection or a subtype are skipped.
                    return ForeignCollection.class.isAssignableFrom(f.getDeclaredClass());
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            })
            .create();

    private static SimpleDateFormat format(String pattern) {
        // Locale.US keeps the digits ASCII whatever the device's locale. The UTC zone makes
        // writing and reading agree, and a pattern without an offset is read as UTC.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
