/*
 * Plain holder of a user's identity, profile and session values.
 */
package com.alnolia.tv.user;

public class User {
    public String id;
    public String username;
    public String avatar;
    public String sessionId;
    public String jumpKey;
    public String nickName;
}
