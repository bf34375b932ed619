/*
 * Holds a Gson-mapped authority reply with a state, product id and an array of entries, and lazily
 * groups those entries by sub id into a cached map.
 */
package com.alnolia.tv.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AuthorityInfo {
    @SerializedName("rtn")
    public int state;
    @SerializedName("productid")
    public int id;
    @SerializedName("data")
    public AuthorityData[] datas;
    private HashMap<Integer,List<AuthorityData>> epMaps;

    /**
     * Builds the map only on the first call that sees a non-empty array, then keeps returning that
     * same map even if the array changes later; it returns null while the array is null or empty.
     */
    public HashMap<Integer, List<AuthorityData>> ensureMap(){
        List<AuthorityData> epList;
        if(epMaps==null&&datas!=null&&datas.length>0){
            int epLength=datas.length;
            epMaps=new HashMap<Integer,List<AuthorityData>>();
            for (int i = 0; i < epLength; ++i) {
                AuthorityData ep = datas[i];
                // Entries sharing a sub id land in one list in array order, e.g. sub ids 2, 5, 2
                // give {2: [first, third], 5: [second]}.
                if (epMaps.containsKey(ep.subid)) {
                    epList=epMaps.get(ep.subid);
                } else {
                    epList=new ArrayList<AuthorityData>();
                }
                epList.add(ep);
                epMaps.put(ep.subid, epList);
            }
        }
        return epMaps;
    }

    public static final int SUCCESS = 0;
    public static final int IVALID_PRODUCT = 1;
    public static final int NO_GCID = 2;
}
