/*
 * Holds one Gson-mapped authority entry with a url, an int return state, a sub id and a private
 * type that is turned into a profile level.
 */
package com.alnolia.tv.data;

import com.google.gson.annotations.SerializedName;

public class AuthorityData {
    @SerializedName("url")
    public String url;
    @SerializedName("rtn")
    public int state;

    public int subid;
    private int type;

    /**
     * Maps type 320, 480 and 720 to profiles 1, 2 and 3; any other type, including the field's
     * default 0, gives 0.
     */
    public int getProfile() {
        int profile;
        switch (this.type) {
            case 320:
                profile = 1;
                break;
            case 480:
                profile = 2;
                break;
            case 720:
                profile = 3;
                break;
            default:
                profile = 0;
                break;
        }
        return profile;
    }
}
