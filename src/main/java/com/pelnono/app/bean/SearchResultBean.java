/*
 * Holds one search result as public, mutable fields whose strings start empty.
 */
package com.pelnono.app.bean;

import java.io.Serializable;

/**
 * 搜索结果实体类
 */
public class SearchResultBean implements Serializable {
    public String title = "";
    public String desc = "";
    public String source = "";
    public String url = "";
    public String type = "资讯";       // 结果类型
    public boolean hasThumb = false;
    public String imageUrl = "";

    public SearchResultBean() {}

    /**
     * Leaves url and imageUrl empty and hasThumb false; only this constructor replaces the preset
     * type literal.
     */
    public SearchResultBean(String title, String desc, String source, String type) {
        this.title = title;
        this.desc = desc;
        this.source = source;
        this.type = type;
    }
}
