/*
 * A channel with a title and a type that carries an array of movies.
 */
package com.alnolia.tv.data;

public class Channel {
    public String title;
    public String type;
    public Movie[] movies;
}
