/*
 * Holds the figures as boxed Longs so that a missing figure stays distinct from zero.
 */
package com.wellaren.data.forum;

/**
 * The forum's figures; null where the forum gave none.
 */
public final class ForumStatistics {
    public Long totalThreads;
    public Long totalPosts;
    public Long totalMembers;
    public Long activeMembers;
    public Long totalOnline;
    public Long guestOnline;
}
