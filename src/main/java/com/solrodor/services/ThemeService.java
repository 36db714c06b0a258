/*
 * Reads the stored theme of the current event and replaces it in two steps: downloadTheme fetches
 * a theme into this instance and reports to the delegate, then installTheme stores it. Both steps
 * must use the same ThemeService, because the downloaded theme is held only in its field. Themes
 * are keyed by eventId, with one per event after an install.
 */
package com.solrodor.services;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.solrodor.helpers.ZipThemeSeeder;
import com.solrodor.model.Event;
import com.solrodor.model.Theme;
import com.solrodor.model.rest.RestModel;

import java.sql.SQLException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The themes of the events. Written in Java so that the current theme is read both as
 * `currentTheme` and as `getCurrentTheme()`.
 */
public class ThemeService extends AbstractService {
    private static final String TAG = ThemeService.class.getSimpleName();

    /**
     * The theme the last downloadTheme received, waiting for installTheme.
     */
    private Theme downloadedTheme;

    public ThemeService(Context context) {
        super(context);
    }

    /**
     * The stored theme of the current event. Without a current event or a theme for it, a default
     * theme (default colours, no features) is returned, so the result is never null.
     */
    public Theme getCurrentTheme() {
        // Each call creates an EventService and reads the current event anew, so the result
        // follows makeCurrent at once.
        Event event = new EventService(getContext()).getCurrentEvent();
        Theme theme = null;
        if (event != null) {
            try {
                theme = findTheme(event.getId());
            } catch (SQLException e) {
                Log.e(TAG, "Theme query error", e);
            }
        }
        // The default is a fresh, unsaved Theme built on each call.
        return theme != null ? theme : new Theme();
    }

    /**
     * Fetches the event's theme from the backend and keeps it for installTheme. The delegate hears
     * serviceFinished when it arrived, serviceFailed otherwise.
     */
    public void downloadTheme(Event event) {
        // The callback runs on the main thread, so downloadedTheme is written there, and a later
        // download replaces an earlier one.
        getRest().getRestTheme().get(event.getId(), new Callback<Theme>() {
            @Override
            public void success(Theme theme, Response response) {
                downloadedTheme = theme;
                ServiceDelegate delegate = getDelegate();
                if (delegate != null) {
                    delegate.serviceFinished(ThemeService.this);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "Theme download failed", error);
                ServiceDelegate delegate = getDelegate();
                if (delegate != null) {
                    // 404 is the status whose body messages are shown; other failures get the
                    // generic text.
                    delegate.serviceFailed(ThemeService.this, getErrorMessage(404, error));
                }
            }
        });
    }

    /**
     * Stores the downloaded theme in place of its event's stored one. Returns true when it was
     * installed, false when nothing was downloaded, the stored theme is the same, or storing
     * failed. The bundled ticket codes that a log-out deleted are seeded again first.
     */
    public boolean installTheme() {
        // Seeding runs on every call, before the checks, so it happens even when nothing is
        // installed.
        new ZipThemeSeeder(getContext()).seedToModel();
        Theme theme = downloadedTheme;
        if (theme == null) {
            return false;
        }
        try {
            Theme stored = findTheme(theme.getEventId());
            // Equal JSON text for the stored and the downloaded theme counts as unchanged, so an
            // install that would change nothing writes nothing and returns false.
            if (stored != null && RestModel.GSON.toJson(stored).equals(RestModel.GSON.toJson(theme))) {
                return false;
            }
            Dao<Theme, Integer> dao = getModel().getThemeDao();
            DeleteBuilder<Theme, Integer> deleteBuilder = dao.deleteBuilder();
            // Every theme of the event is removed first, so a downloaded theme with a different id
            // does not leave an old one beside it.
            deleteBuilder.where().eq("eventId", theme.getEventId());
            deleteBuilder.delete();
            dao.createOrUpdate(theme);
            Log.i(TAG, "Installed theme " + theme.getId() + " of event " + theme.getEventId());
            return true;
        } catch (SQLException e) {
            Log.e(TAG, "Theme could not be installed", e);
            return false;
        }
    }

    public boolean deleteAllThemes() {
        try {
            // Afterwards, getCurrentTheme returns the default theme until one is installed again.
            getModel().getThemeDao().deleteBuilder().delete();
            return true;
        } catch (SQLException e) {
            Log.e(TAG, "Themes delete all error", e);
            return false;
        }
    }

    private Theme findTheme(int eventId) throws SQLException {
        // Takes the first match only; after installTheme there is one theme per event.
        return getModel().getThemeDao().queryBuilder().where().eq("eventId", eventId).queryForFirst();
    }
}
