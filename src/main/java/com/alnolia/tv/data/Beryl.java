/*
 * Plain record of a beryl type, an expiry date string and an int mobile field.
 */
package com.alnolia.tv.data;

public class Beryl {
    public int berylType;
    public String berylExpireDate;
    public int isMobile;
}
