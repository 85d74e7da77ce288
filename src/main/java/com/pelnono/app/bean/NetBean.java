/*
 * Pairs a page title with its URL; HomeFragment builds these from paired string-array resources.
 */
package com.pelnono.app.bean;

import java.io.Serializable;

/**
 * 网页条目：书签、历史、导航站点与热搜
 */
public class NetBean implements Serializable {
    public String title = "";
    public String url = "";

    public NetBean(String title, String url) {
        this.title = title;
        this.url = url;
    }
}
