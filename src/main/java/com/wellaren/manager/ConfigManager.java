/*
 * Loads the bundled properties once, in the constructor, into a Config whose fields stay public
 * and writable afterwards.
 */
package com.wellaren.manager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the app's settings from settings.properties, which ships with the app.
 */
public final class ConfigManager {
    public final Config config = new Config();

    public ConfigManager() {
        Properties settings = new Properties();
        try (InputStream in = ConfigManager.class.getResourceAsStream("/settings.properties")) {
            settings.load(in);
        } catch (IOException e) {
            // A read failure stops construction, and with it the app's start.
            throw new IllegalStateException("settings.properties can't be read", e);
        }
        config.PrimaryBgColor = settings.getProperty("PrimaryBgColor");
        config.ActionBarBgColor = settings.getProperty("ActionBarBgColor");
        // Long.parseLong throws NumberFormatException when ForumModuleId is missing or not a
        // number, which also stops construction.
        config.ForumModuleId = Long.parseLong(settings.getProperty("ForumModuleId"));
        config.ForumUrl = settings.getProperty("ForumUrl");
    }

    /**
     * Its field names match the property keys they are read from.
     */
    public static final class Config {
        // "DARK" for the dark theme, any other value for the light one
        public String PrimaryBgColor;
        public String ActionBarBgColor;
        public long ForumModuleId;
        public String ForumUrl;
    }
}
