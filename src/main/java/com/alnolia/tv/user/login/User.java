/*
 * Plain holder for an account's identity, session and display fields.
 */
package com.alnolia.tv.user.login;

public class User {

    public String id;
    public String username;
    public String sessionId;
    public String jumpKey;
    public String avatar;
    public String nickName;
}
