/*
 * Parses the adList array of a list response into RtbAdInfo beans by calling RtbAdInfo.fromJson on
 * each object entry and skipping anything else. After fromJson, adList is non-null, and a missing
 * or non-array adList gives an empty list.
 */
package com.sytezo.core.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * RTB 广告列表响应 Bean
 *
 * 与接口返回的 JSON 结构对应：{"adList":[]}
 */
public class RtbAdListResponse implements Serializable {

    private List<RtbAdInfo> adList;

    /**
     * 从 JSONObject 解析为 RtbAdListResponse
     */
    public static RtbAdListResponse fromJson(JSONObject json) {
        // A null object gives null, not an empty response.
        if (json == null) return null;

        RtbAdListResponse response = new RtbAdListResponse();

        // Example: {"adList":[{...},"x",{...}]} yields two ads, in array order.
        JSONArray arr = json.optJSONArray("adList");
        List<RtbAdInfo> list = new ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject adObj = arr.optJSONObject(i);
                if (adObj != null) {
                    RtbAdInfo info = RtbAdInfo.fromJson(adObj);
                    if (info != null) {
                        list.add(info);
                    }
                }
            }
        }
        response.adList = list;

        return response;
    }

    public List<RtbAdInfo> getAdList() {
        return adList;
    }

    public void setAdList(List<RtbAdInfo> adList) {
        this.adList = adList;
    }

    @Override
    public String toString() {
        // Prints only the item count, not the ads themselves.
        return "RtbAdListResponse{" +
                "adList=" + (adList != null ? adList.size() + " items" : "null") +
                '}';
    }
}
