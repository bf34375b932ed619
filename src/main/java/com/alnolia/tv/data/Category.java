/*
 * Serializable holder of a filter array plus a single filter kept as orders.
 */
package com.alnolia.tv.data;

import java.io.Serializable;

public class Category implements Serializable{
    private static final long serialVersionUID = 1L;
    public Filter[] filters;
    public Filter orders;
}
