/*
 * Reply describing an error by numeric code and message.
 */
package com.alnolia.tv.data;

public class Error {
    public int code;
    public String message;
}
