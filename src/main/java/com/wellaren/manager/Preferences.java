/*
 * Keeps each module's user name and password in the private "forum" store, under keys built from
 * the module id, such as user_1 and password_1 for module 1.
 */
package com.wellaren.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.data.forum.ForumModule;

/**
 * The stored user name and password of each forum module.
 */
public final class Preferences {
    private final SharedPreferences store;

    public Preferences(Context context) {
        store = context.getSharedPreferences("forum", Context.MODE_PRIVATE);
    }

    public String getForumUserName(ForumModule module) {
        // Returns null when nothing was stored.
        return store.getString("user_" + module.id, null);
    }

    public String getForumPassword(ForumModule module) {
        return store.getString("password_" + module.id, null);
    }

    public void setForumUserName(ForumModule module, String value) {
        // apply updates the in-memory values at once and writes to disk later; a null value
        // removes the key.
        store.edit().putString("user_" + module.id, value).apply();
    }

    public void setForumPassword(ForumModule module, String value) {
        store.edit().putString("password_" + module.id, value).apply();
    }
}
