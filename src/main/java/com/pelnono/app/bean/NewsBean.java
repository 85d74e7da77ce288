/*
 * Holds one news item as public, mutable fields whose strings start empty. The type field chooses
 * the layout: TYPE_GRID by default, or TYPE_BIG.
 */
package com.pelnono.app.bean;

import java.io.Serializable;

/**
 * 新闻信息实体类
 */
public class NewsBean implements Serializable {
    public static final int TYPE_GRID = 1; // 宫格（Grid）样式
    public static final int TYPE_BIG  = 0; // 大图（BigImage）样式

    public int type = TYPE_GRID;       // 默认宫格样式
    public String title = "";          // 标题
    public String source = "";         // 来源
    public String category = "";       // 分类
    public String tag = "";            // 标签
    public String url = "";            // 跳转 URL
    public String summary = "";        // 摘要
    public int imageRes = 0;           // 本地图片资源 ID
    public String imageUrl = "";       // 网络图片地址

    public NewsBean() {}

    /**
     * Sets only these five fields, so tag, summary, imageRes and imageUrl keep their empty or zero
     * defaults.
     */
    public NewsBean(int type, String title, String source, String category, String url) {
        this.type = type;
        this.title = title;
        this.source = source;
        this.category = category;
        this.url = url;
    }
}
