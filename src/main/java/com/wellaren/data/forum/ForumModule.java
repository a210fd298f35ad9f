/*
 * Ties a forum's address to what ForumDatabase has loaded from it, and answers feature questions
 * from the loaded config.
 */
package com.wellaren.data.forum;

/**
 * A forum the app uses: where it is, and what has been loaded from it.
 */
public final class ForumModule {
    public long id;
    public String forumUrl;
    public ForumConfig forumConfig;
    public ForumUser user;
    public ForumStatistics statistics;

    public boolean isSignedIn() {
        return user != null;
    }

    /**
     * Each check is false until a config has been loaded, and also when the setting is missing or
     * holds any value but "1".
     */
    public boolean isSearchSupported() {
        return forumConfig != null && "1".equals(forumConfig.searchEnabled);
    }

    public boolean isMessageSupported() {
        return forumConfig != null && "1".equals(forumConfig.messagesEnabled);
    }

    public boolean isConversationSupported() {
        return forumConfig != null && "1".equals(forumConfig.conversationsEnabled);
    }

    public boolean isRestricted() {
        return forumConfig != null && "1".equals(forumConfig.restricted);
    }
}
