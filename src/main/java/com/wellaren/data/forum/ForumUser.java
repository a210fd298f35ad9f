/*
 * Holds the name, id and avatar address that the forum returned on sign-in.
 */
package com.wellaren.data.forum;

/**
 * The member signed in to a forum.
 */
public final class ForumUser {
    public String userName;
    public String userId;
    public String avatarUrl;
}
