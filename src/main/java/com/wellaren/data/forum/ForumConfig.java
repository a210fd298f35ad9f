/*
 * Holds the forum's switches as raw strings; a setting the forum omitted stays null, which counts
 * as off.
 */
package com.wellaren.data.forum;

/**
 * The forum's settings as it answers them; "1" turns a setting on.
 */
public final class ForumConfig {
    public String peopleVisible;
    public String signUpEnabled;
    public String searchEnabled;
    public String messagesEnabled;
    public String conversationsEnabled;
    public String restricted;
}
