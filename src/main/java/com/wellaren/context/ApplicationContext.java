/*
 * Builds the app-wide objects once at start, in the order their dependencies need: the config
 * first, since ForumDatabase takes its Config to create the forum module, then preferences and
 * Fresco. Screens reach them through the public fields.
 */
package com.wellaren.context;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.wellaren.manager.ConfigManager;
import com.wellaren.manager.ForumDatabase;
import com.wellaren.manager.Preferences;

public class ApplicationContext extends Application {
    public ConfigManager configManager;
    public Preferences preferences;
    public ForumDatabase forumDatabase;

    @Override
    public void onCreate() {
        super.onCreate();
        configManager = new ConfigManager();
        preferences = new Preferences(this);
        forumDatabase = new ForumDatabase(configManager.config);
        Fresco.initialize(this);
    }
}
