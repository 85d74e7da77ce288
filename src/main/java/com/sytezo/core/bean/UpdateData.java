/*
 * Serializable holder for an app-update record with notes, download URL, update type, version code
 * and version name. AppUpdatDialog displays versionName and notes and downloads from downloadUrl.
 * updateType and versionCode have only setters in this class.
 */
package com.sytezo.core.bean;

import java.io.Serializable;

public class UpdateData implements Serializable {

    private String notes;
    private String downloadUrl;
    private int updateType;
    private int versionCode;
    private String versionName;

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setUpdateType(int updateType) {
        this.updateType = updateType;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
