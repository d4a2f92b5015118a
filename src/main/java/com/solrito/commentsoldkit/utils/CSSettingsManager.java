/*
 * Parses the bundled settings JSON into a single CSAppConfig when constructed, then serves that
 * config and two of its flags.
 */
package com.solrito.commentsoldkit.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.solrito.commentsoldkit.entities.CSAppConfig;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;
import javax.inject.Singleton;

/** The shop's settings, read once from res/raw/settings.json. */
@Singleton
public class CSSettingsManager {
    private final CSAppConfig appConfig;

    @Inject
    public CSSettingsManager(Context context) {
        // Try-with-resources closes the reader either way. An IOException becomes an
        // IllegalStateException, so an unreadable resource fails construction rather than leaving
        // appConfig unset.
        try (Reader reader = new InputStreamReader(
                context.getResources().openRawResource(com.solrito.commentsoldkit.R.raw.settings), StandardCharsets.UTF_8)) {
            // Gson maps the JSON keys onto CSAppConfig's fields by reflection; no type adapters
            // are registered here.
            appConfig = new Gson().fromJson(reader, CSAppConfig.class);
        } catch (IOException e) {
            throw new IllegalStateException("settings.json unreadable", e);
        }
    }

    public CSAppConfig getAppConfig() {
        return appConfig;
    }

    public boolean allowCheckout() {
        return appConfig.isCheckoutAllowed();
    }

    public boolean showPDPClip() {
        return appConfig.isPdpClipEnabled();
    }
}
