package com.pelnono.app.bean;

import java.io.Serializable;

/**
 * 下载文件信息
 */
public class DownloadBean implements Serializable {
    /**
     * Fields start as empty strings, so readers get "" rather than null unless a caller assigns
     * null.
     */
    public String name = "";     // 文件名
    public String url = "";      // 下载地址
    public String mimeType = ""; // MIME 类型
    public long size;            // 文件大小
    public long time;            // 时间戳
}
