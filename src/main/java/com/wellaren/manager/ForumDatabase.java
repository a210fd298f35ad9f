/*
 * Holds the one configured forum module and fills it from that forum: each load posts a request,
 * parses the reply's properties into the module, and leaves earlier data in place when the request
 * fails. Credentials live here in plain fields set through setCredentials and are sent with
 * sign-in and sign-out. Statistics messages are kept apart from the figures, so getForumStatistics
 * can report the last reply's message alongside whatever figures are held. Every request runs on
 * the calling thread.
 */
package com.wellaren.manager;

import android.text.TextUtils;

import com.wellaren.data.forum.ForumConfig;
import com.wellaren.data.forum.ForumModule;
import com.wellaren.data.forum.ForumStatistics;
import com.wellaren.data.forum.ForumUser;
import com.wellaren.helper.ErrorLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The forum modules and what is loaded from their forums. A forum answers each request over HTTP
 * with properties, and with a message when it refuses one.
 */
public final class ForumDatabase {
    public String userName;
    public String password;
    /**
     * Keyed by module id; the constructor adds the only entry.
     */
    private final Map<Long, ForumModule> modules = new HashMap<Long, ForumModule>();
    // The message that came back with each module's last statistics load
    private final Map<Long, String> statisticsMessages = new HashMap<Long, String>();

    public ForumDatabase(ConfigManager.Config config) {
        ForumModule module = new ForumModule();
        module.id = config.ForumModuleId;
        module.forumUrl = config.ForumUrl;
        modules.put(module.id, module);
    }

    /**
     * Returns null for any id but the configured one, and the load methods then throw
     * NullPointerException.
     */
    public ForumModule getForumModule(long id) {
        return modules.get(id);
    }

    public void setCredentials(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public boolean hasCredentials() {
        // TextUtils.isEmpty is true for both null and "", so either field being null or empty
        // means no credentials.
        return !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password);
    }

    public void loadForumConfig(long id) {
        ForumModule module = getForumModule(id);
        Result<Properties> reply = call(module, "config");
        // On failure the earlier forumConfig stays, and reply.data, which is null after a network
        // error, is never read.
        if (reply.success) {
            ForumConfig config = new ForumConfig();
            config.peopleVisible = reply.data.getProperty("peopleVisible");
            config.signUpEnabled = reply.data.getProperty("signUpEnabled");
            config.searchEnabled = reply.data.getProperty("searchEnabled");
            config.messagesEnabled = reply.data.getProperty("messagesEnabled");
            config.conversationsEnabled = reply.data.getProperty("conversationsEnabled");
            config.restricted = reply.data.getProperty("restricted");
            module.forumConfig = config;
        }
    }

    /** Signs in with the held credentials; without them, or when the forum refuses, no user. */
    public void loadUser(long id) {
        ForumModule module = getForumModule(id);
        // Cleared before the request, so a user from an earlier sign-in never outlives a refused
        // or unreachable one.
        module.user = null;
        if (hasCredentials()) {
            Result<Properties> reply = call(module, "signin", "name", userName, "password", password);
            if (reply.success) {
                ForumUser user = new ForumUser();
                user.userName = reply.data.getProperty("userName");
                user.userId = reply.data.getProperty("userId");
                user.avatarUrl = reply.data.getProperty("avatarUrl");
                module.user = user;
            }
        }
    }

    /** Returns whether the forum signed the held credentials' member out. */
    public boolean signOut(long id) {
        // The && skips the request when no credentials are held; neither module.user nor the
        // credentials change here.
        return hasCredentials() && call(getForumModule(id), "signout", "name", userName, "password", password).success;
    }

    public void loadForumModule(long id) {
        ForumModule module = getForumModule(id);
        Result<Properties> reply = call(module, "statistics");
        // Stored even on failure, so the message always describes the latest attempt; a network
        // error stores null.
        statisticsMessages.put(id, reply.message);
        // A failed load keeps the earlier statistics in place.
        if (reply.success) {
            ForumStatistics statistics = new ForumStatistics();
            statistics.totalThreads = figure(reply.data, "totalThreads");
            statistics.totalPosts = figure(reply.data, "totalPosts");
            statistics.totalMembers = figure(reply.data, "totalMembers");
            statistics.activeMembers = figure(reply.data, "activeMembers");
            statistics.totalOnline = figure(reply.data, "totalOnline");
            statistics.guestOnline = figure(reply.data, "guestOnline");
            module.statistics = statistics;
        }
    }

    public Result<ForumStatistics> getForumStatistics(long id) {
        ForumStatistics statistics = getForumModule(id).statistics;
        // success reflects whether figures are held, not whether the last load worked: after a
        // successful load and then a refused one, this returns the old figures with the refused
        // reply's message.
        return new Result<ForumStatistics>(statistics != null, statistics, statisticsMessages.get(id));
    }

    private static Long figure(Properties reply, String name) {
        String value = reply.getProperty(name);
        // A value that isn't a whole number makes Long.valueOf throw NumberFormatException, which
        // propagates out of loadForumModule.
        return value == null ? null : Long.valueOf(value);
    }

    /** Posts the form to the module's forum. A forum that can't be reached gives no data. */
    private static Result<Properties> call(ForumModule module, String request, String... form) {
        try {
            StringBuilder body = new StringBuilder();
            // form holds name and value pairs, so its length must be even; for ("name", "a b",
            // "password", "x&y") the body is name=a+b&password=x%26y, and with no pairs it is
            // empty.
            for (int i = 0; i < form.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            // The request name becomes the last path segment: a forumUrl of base and "statistics"
            // give base/statistics.
            HttpURLConnection connection = (HttpURLConnection) new URL(module.forumUrl + "/" + request).openConnection();
            // setDoOutput makes the connection send its body as a POST, even when the body is
            // empty.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            // Only status 200 counts as success; any other status still has its body read, from
            // the error stream, so the forum's message reaches the caller.
            boolean success = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            Properties reply = new Properties();
            try (InputStream in = success ? connection.getInputStream() : connection.getErrorStream()) {
                reply.load(in);
            }
            // The message is read from the reply either way, so a successful reply may carry one
            // too.
            return new Result<Properties>(success, reply, reply.getProperty("message"));
        } catch (IOException e) {
            // Network and reading failures become a failed Result with no data and no message, so
            // callers must check success before reading data.
            ErrorLogger.log(e);
            return new Result<Properties>(false, null, null);
        }
    }

    /**
     * Pairs a success flag with the payload and the forum's message; data is null after a network
     * error.
     */
    public static final class Result<T> {
        public final boolean success;
        public final T data;
        public final String message;

        public Result(boolean success, T data, String message) {
            this.success = success;
            this.data = data;
            this.message = message;
        }
    }
}
