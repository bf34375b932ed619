/*
 * Channel entry that persists only the channel type, filter group, url and background color. The
 * layout, type, logo, poster, index and title fields have no DbField and live in memory only. It
 * is Serializable with a fixed version id.
 */
package com.alnolia.data.local;

import com.alnolia.data.local.DbField.DataType;

import java.io.Serializable;

public class UgcChannelRecord extends BaseInfo implements Serializable{

	private static final long serialVersionUID = 4824572244573178673L;
	
	@DbField(isNull = false, name = "channel_type", type = DataType.TEXT)
    public String channel_type;
    @DbField(isNull = false, name = "filter_group", type = DataType.TEXT)
    public String filter_group;
    @DbField(isNull = false, name = "url", type = DataType.TEXT)
    public String url;
	/**
	 * The only nullable column, stored under bg_color.
	 */
	@DbField(name = "bg_color",isNull = true, type = DataType.INTEGER)
    public int bgColor;    
    public int layoutType;
    /**
     * Stays -1 until a caller sets a type.
     */
    public int type = -1;
    public String logoUrl ;
    public String posterUrl;
    public int index;
    public String title;
    
    /**
     * Of the five values set here, only url is a stored column.
     */
    public void set(int index,String title,String logoUrl, String posterUrl,String url)
    {
    	this.index = index;
    	this.title = title;
    	this.logoUrl = logoUrl;
    	this.posterUrl = posterUrl;
    	this.url = url;
    }

	@Override
	public String toString() {
		return "UgcChannelRecord [channel_type=" + channel_type
				+ ", filter_group=" + filter_group + ", url=" + url
				+ ", layoutType=" + layoutType + ", type=" + type
				+ ", logoUrl=" + logoUrl + ", posterUrl=" + posterUrl
				+ ", index=" + index + ", title=" + title 
				 + ", id=" + id + "]";
	}

}
