/*
 * Maps one ad entry between org.json objects and plain fields, in both directions. fromJson reads
 * each scalar with an empty or zero default and keeps ext as raw JSON text. It builds the
 * download, tracker, image and video parts through the nested classes' own fromJson methods, which
 * share parseStringArray for string lists. toJson rebuilds the JSON by hand: it writes "" for null
 * strings, turns ext back into an object when it parses, and leaves out any nested object or list
 * that is null. The nested classes have no serializer of their own, and getters and setters pass
 * the stored references straight through.
 */
package com.sytezo.core.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * RTB 广告响应 Bean
 *
 * 与接口返回的 JSON 结构对应，支持全部字段反序列化
 */
public class RtbAdInfo implements Serializable {

    /**
     * After fromJson, every String field here holds "" rather than null when its key is missing,
     * because optString falls back to an empty string. A bean built with new or filled by setters
     * can still hold nulls, which toJson writes as "".
     */
    private String adId;
    private String adLabel;
    private String adType;
    /**
     * Becomes 0 when the key is absent or not numeric. org.json also converts numeric strings, so
     * "bidPrice":"2.5" reads as 2.5.
     */
    private double bidPrice;
    private String creativeId;
    private String deeplinkUrl;
    private String description;
    /**
     * Read with optLong and a zero fallback, so a missing value reads as 0.
     */
    private long expireTime;
    /**
     * Compact JSON text of the ext object, or "" when ext is missing or is not an object; toJson
     * parses it back.
     */
    private String ext;
    private String iconUrl;
    private String interactionType;
    private String landingUrl;
    private String quickAppLink;
    private String title;
    private String detailUrl;

    // 嵌套对象
    private AppDownloadInfo appDownloadInfo;

    // 数组
    private List<String> clickUrls;
    /**
     * clickUrls, impressionUrls and winUrls are non-null after fromJson, because parseStringArray
     * returns an empty list for a missing array. eventTrackers and images below do not follow this
     * rule.
     */
    private List<String> impressionUrls;
    private List<String> winUrls;
    /**
     * Null after fromJson when the array is missing, and empty when the array holds no object
     * entries, so callers must check for null.
     */
    private List<EventTracker> eventTrackers;
    private List<ImageInfo> images;
    /**
     * Null unless the JSON carries a video object.
     */
    private VideoInfo video;

    // ───────── 静态工厂方法 ─────────

    /**
     * 从 JSONObject 解析为 RtbAdInfo
     */
    public static RtbAdInfo fromJson(JSONObject json) {
        // Null input gives null rather than an empty bean.
        if (json == null) return null;

        RtbAdInfo info = new RtbAdInfo();
        info.adId = json.optString("adId");
        info.adLabel = json.optString("adLabel");
        info.adType = json.optString("adType");
        info.bidPrice = json.optDouble("bidPrice", 0);
        info.creativeId = json.optString("creativeId");
        info.deeplinkUrl = json.optString("deeplinkUrl");
        info.description = json.optString("description");
        info.expireTime = json.optLong("expireTime", 0);
        info.iconUrl = json.optString("iconUrl");
        info.interactionType = json.optString("interactionType");
        info.landingUrl = json.optString("landingUrl");
        info.quickAppLink = json.optString("quickAppLink");
        info.title = json.optString("title");
        info.detailUrl = json.optString("detailUrl");

        // ext 为 JSON 对象时转为字符串，否则置空
        JSONObject extObj = json.optJSONObject("ext");
        // optJSONObject returns null for any value that is not an object, so a string ext such as
        // "abc" ends up as "", not "abc".
        if (extObj != null) {
            info.ext = extObj.toString();
        } else {
            info.ext = "";
        }

        // appDownloadInfo
        JSONObject appObj = json.optJSONObject("appDownloadInfo");
        if (appObj != null) {
            // Left null when appDownloadInfo is absent or is not an object, so getAppDownloadInfo
            // can return null.
            info.appDownloadInfo = AppDownloadInfo.fromJson(appObj);
        }

        // clickUrls
        info.clickUrls = parseStringArray(json.optJSONArray("clickUrls"));

        // impressionUrls
        info.impressionUrls = parseStringArray(json.optJSONArray("impressionUrls"));

        // winUrls
        info.winUrls = parseStringArray(json.optJSONArray("winUrls"));

        // eventTrackers
        JSONArray etArr = json.optJSONArray("eventTrackers");
        // Entries that are not objects are skipped, so [{...}, "x", {...}] gives two trackers in
        // their original order.
        if (etArr != null) {
            info.eventTrackers = new ArrayList<>();
            for (int i = 0; i < etArr.length(); i++) {
                JSONObject etObj = etArr.optJSONObject(i);
                if (etObj != null) {
                    info.eventTrackers.add(EventTracker.fromJson(etObj));
                }
            }
        }

        // images
        JSONArray imgArr = json.optJSONArray("images");
        // Same skipping rule as eventTrackers, and a missing array likewise leaves images null.
        if (imgArr != null) {
            info.images = new ArrayList<>();
            for (int i = 0; i < imgArr.length(); i++) {
                JSONObject imgObj = imgArr.optJSONObject(i);
                if (imgObj != null) {
                    info.images.add(ImageInfo.fromJson(imgObj));
                }
            }
        }

        // video
        JSONObject videoObj = json.optJSONObject("video");
        if (videoObj != null) {
            info.video = VideoInfo.fromJson(videoObj);
        }

        return info;
    }

    /**
     * Shared by fromJson and EventTracker.fromJson, and returns a new mutable list for each call,
     * even when arr is null. optString turns non-string items into text, so ["a", "", 5] becomes
     * ["a", "5"] with the empty item dropped.
     */
    private static List<String> parseStringArray(JSONArray arr) {
        List<String> list = new ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                String val = arr.optString(i);
                if (val != null && !val.isEmpty()) {
                    list.add(val);
                }
            }
        }
        return list;
    }

    // ───────── getter/setter ─────────

    public String getAdId() {
        return adId;
    }

    public String getAdLabel() {
        return adLabel;
    }

    public String getAdType() {
        return adType;
    }

    public AppDownloadInfo getAppDownloadInfo() {
        return appDownloadInfo;
    }

    public double getBidPrice() {
        return bidPrice;
    }

    /**
     * Returns the stored list itself, so changes the caller makes show up in this bean and in
     * later toJson output.
     */
    public List<String> getClickUrls() {
        return clickUrls;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getDeeplinkUrl() {
        return deeplinkUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public List<EventTracker> getEventTrackers() {
        return eventTrackers;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public String getExt() {
        return ext;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public List<ImageInfo> getImages() {
        return images;
    }

    public List<String> getImpressionUrls() {
        return impressionUrls;
    }

    public String getInteractionType() {
        return interactionType;
    }

    public String getLandingUrl() {
        return landingUrl;
    }

    public String getQuickAppLink() {
        return quickAppLink;
    }

    public String getTitle() {
        return title;
    }

    public VideoInfo getVideo() {
        return video;
    }

    public List<String> getWinUrls() {
        return winUrls;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setAdLabel(String adLabel) {
        this.adLabel = adLabel;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    public void setAppDownloadInfo(AppDownloadInfo appDownloadInfo) {
        this.appDownloadInfo = appDownloadInfo;
    }

    public void setBidPrice(double bidPrice) {
        this.bidPrice = bidPrice;
    }

    public void setClickUrls(List<String> clickUrls) {
        this.clickUrls = clickUrls;
    }

    public void setCreativeId(String creativeId) {
        this.creativeId = creativeId;
    }

    public void setDeeplinkUrl(String deeplinkUrl) {
        this.deeplinkUrl = deeplinkUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public void setEventTrackers(List<EventTracker> eventTrackers) {
        this.eventTrackers = eventTrackers;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setImages(List<ImageInfo> images) {
        this.images = images;
    }

    public void setImpressionUrls(List<String> impressionUrls) {
        this.impressionUrls = impressionUrls;
    }

    public void setInteractionType(String interactionType) {
        this.interactionType = interactionType;
    }

    public void setLandingUrl(String landingUrl) {
        this.landingUrl = landingUrl;
    }

    public void setQuickAppLink(String quickAppLink) {
        this.quickAppLink = quickAppLink;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVideo(VideoInfo video) {
        this.video = video;
    }

    public void setWinUrls(List<String> winUrls) {
        this.winUrls = winUrls;
    }

    /**
     * 序列化为 JSON 字符串，出错时返回 "{}"
     */
    public String toJson() {
        // Everything is built inside one try block, so any failure throws away the partial result
        // and yields "{}".
        try {
            JSONObject json = new JSONObject();
            // Null strings are written as "", so every scalar key appears in the output even when
            // it was never set.
            json.put("adId", adId != null ? adId : "");
            json.put("adLabel", adLabel != null ? adLabel : "");
            json.put("adType", adType != null ? adType : "");
            // JSONObject.put rejects NaN and infinite doubles with a JSONException, so after
            // setBidPrice(Double.NaN) the whole method returns "{}".
            json.put("bidPrice", bidPrice);
            json.put("creativeId", creativeId != null ? creativeId : "");
            json.put("deeplinkUrl", deeplinkUrl != null ? deeplinkUrl : "");
            json.put("description", description != null ? description : "");
            json.put("expireTime", expireTime);
            json.put("iconUrl", iconUrl != null ? iconUrl : "");
            json.put("interactionType", interactionType != null ? interactionType : "");
            json.put("landingUrl", landingUrl != null ? landingUrl : "");
            json.put("quickAppLink", quickAppLink != null ? quickAppLink : "");
            json.put("title", title != null ? title : "");
            json.put("detailUrl", detailUrl != null ? detailUrl : "");

            // ext：能解析为 JSON 对象时按对象写入，否则按原字符串写入
            if (ext != null && !ext.isEmpty()) {
                // An ext of {"a":1} is written as a nested object. Text that does not parse as an
                // object, such as abc or [1], is written as a plain string, and a null or empty
                // ext leaves the key out. fromJson reads back only the object form, so a string
                // ext becomes "" after a round trip.
                try {
                    JSONObject extObj = new JSONObject(ext);
                    json.put("ext", extObj);
                } catch (Exception e) {
                    json.put("ext", ext);
                }
            }

            // appDownloadInfo
            if (appDownloadInfo != null) {
                // Written inline with the same null-to-"" rule, because AppDownloadInfo has no
                // toJson of its own; packageSize goes out as a number.
                JSONObject appObj = new JSONObject();
                appObj.put("appName", appDownloadInfo.getAppName() != null ? appDownloadInfo.getAppName() : "");
                appObj.put("downloadMidPage",
                        appDownloadInfo.getDownloadMidPage() != null ? appDownloadInfo.getDownloadMidPage() : "");
                appObj.put("downloadUrl",
                        appDownloadInfo.getDownloadUrl() != null ? appDownloadInfo.getDownloadUrl() : "");
                appObj.put("marketUrl",
                        appDownloadInfo.getMarketUrl() != null ? appDownloadInfo.getMarketUrl() : "");
                appObj.put("openUrl",
                        appDownloadInfo.getOpenUrl() != null ? appDownloadInfo.getOpenUrl() : "");
                appObj.put("packageName",
                        appDownloadInfo.getPackageName() != null ? appDownloadInfo.getPackageName() : "");
                appObj.put("packageSize", appDownloadInfo.getPackageSize());
                appObj.put("regNumber",
                        appDownloadInfo.getRegNumber() != null ? appDownloadInfo.getRegNumber() : "");
                json.put("appDownloadInfo", appObj);
            }

            // clickUrls
            if (clickUrls != null) {
                // The list is wrapped as it is, so an empty list writes [] and a null list leaves
                // the key out. fromJson reads both of these back as an empty list.
                JSONArray clickArr = new JSONArray(clickUrls);
                json.put("clickUrls", clickArr);
            }

            // impressionUrls
            if (impressionUrls != null) {
                JSONArray impArr = new JSONArray(impressionUrls);
                json.put("impressionUrls", impArr);
            }

            // winUrls
            if (winUrls != null) {
                JSONArray winArr = new JSONArray(winUrls);
                json.put("winUrls", winArr);
            }

            // eventTrackers
            if (eventTrackers != null) {
                JSONArray etArr = new JSONArray();
                for (EventTracker et : eventTrackers) {
                    // A null entry in eventTrackers throws here and is caught below, which turns
                    // the whole output into "{}". A tracker with null urls is written without the
                    // urls key.
                    JSONObject etObj = new JSONObject();
                    etObj.put("eventType", et.getEventType() != null ? et.getEventType() : "");
                    if (et.getUrls() != null) {
                        JSONArray urlsArr = new JSONArray(et.getUrls());
                        etObj.put("urls", urlsArr);
                    }
                    etArr.put(etObj);
                }
                json.put("eventTrackers", etArr);
            }

            // images
            if (images != null) {
                JSONArray imgArr = new JSONArray();
                for (ImageInfo img : images) {
                    // Each image always gets url, width and height, and a size of 0 is written as
                    // 0 rather than left out.
                    JSONObject imgObj = new JSONObject();
                    imgObj.put("url", img.getUrl() != null ? img.getUrl() : "");
                    imgObj.put("width", img.getWidth());
                    imgObj.put("height", img.getHeight());
                    imgArr.put(imgObj);
                }
                json.put("images", imgArr);
            }

            // video
            if (video != null) {
                // All six video keys are written, with null URLs as "".
                JSONObject videoObj = new JSONObject();
                videoObj.put("coverUrl",
                        video.getCoverUrl() != null ? video.getCoverUrl() : "");
                videoObj.put("duration", video.getDuration());
                videoObj.put("forceDuration", video.getForceDuration());
                videoObj.put("height", video.getHeight());
                videoObj.put("url", video.getUrl() != null ? video.getUrl() : "");
                videoObj.put("width", video.getWidth());
                json.put("video", videoObj);
            }

            return json.toString();
        } catch (Exception e) {
            // The stack trace is printed and "{}" is returned, so a failure looks the same as an
            // empty object to the caller.
            e.printStackTrace();
            return "{}";
        }
    }

    // ───────── Override ─────────

    @Override
    public String toString() {
        // Shows only a few identifying fields plus the video URL; toJson gives the full data.
        return "RtbAdInfo{" +
                "adId='" + adId + '\'' +
                ", adType='" + adType + '\'' +
                ", bidPrice=" + bidPrice +
                ", creativeId='" + creativeId + '\'' +
                ", title='" + title + '\'' +
                ", landingUrl='" + landingUrl + '\'' +
                ", video=" + (video != null ? video.getUrl() : "null") +
                '}';
    }

    // ───────── 内部静态类 ─────────

    /**
     * 事件追踪信息
     */
    public static class EventTracker implements Serializable {
        private String eventType;
        private List<String> urls;

        /**
         * Calls optString on json directly, so json must not be null; the outer fromJson passes
         * only non-null objects. urls is non-null afterwards.
         */
        public static EventTracker fromJson(JSONObject json) {
            EventTracker et = new EventTracker();
            et.eventType = json.optString("eventType");
            et.urls = parseStringArray(json.optJSONArray("urls"));
            return et;
        }

        public String getEventType() {
            return eventType;
        }

        public List<String> getUrls() {
            return urls;
        }

        public void setEventType(String eventType) {
            this.eventType = eventType;
        }

        public void setUrls(List<String> urls) {
            this.urls = urls;
        }
    }

    /**
     * 图片信息
     */
    public static class ImageInfo implements Serializable {
        private String url;
        private int width;
        private int height;

        public static ImageInfo fromJson(JSONObject json) {
            ImageInfo img = new ImageInfo();
            img.url = json.optString("url");
            // A missing or non-numeric width or height reads as 0.
            img.width = json.optInt("width", 0);
            img.height = json.optInt("height", 0);
            return img;
        }

        public int getHeight() {
            return height;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setWidth(int width) {
            this.width = width;
        }
    }

    /**
     * APP 下载信息
     */
    public static class AppDownloadInfo implements Serializable {
        private String appName;
        private String downloadMidPage;
        private String downloadUrl;
        private String marketUrl;
        private String openUrl;
        private String packageName;
        private long packageSize;
        private String regNumber;

        /**
         * json must not be null. String fields become "" when missing, and packageSize becomes 0.
         */
        public static AppDownloadInfo fromJson(JSONObject json) {
            AppDownloadInfo info = new AppDownloadInfo();
            info.appName = json.optString("appName");
            info.downloadMidPage = json.optString("downloadMidPage");
            info.downloadUrl = json.optString("downloadUrl");
            info.marketUrl = json.optString("marketUrl");
            info.openUrl = json.optString("openUrl");
            info.packageName = json.optString("packageName");
            info.packageSize = json.optLong("packageSize", 0);
            info.regNumber = json.optString("regNumber");
            return info;
        }

        public String getAppName() {
            return appName;
        }

        public String getDownloadMidPage() {
            return downloadMidPage;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public String getMarketUrl() {
            return marketUrl;
        }

        public String getOpenUrl() {
            return openUrl;
        }

        public String getPackageName() {
            return packageName;
        }

        public long getPackageSize() {
            return packageSize;
        }

        public String getRegNumber() {
            return regNumber;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public void setDownloadMidPage(String downloadMidPage) {
            this.downloadMidPage = downloadMidPage;
        }

        public void setDownloadUrl(String downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        public void setMarketUrl(String marketUrl) {
            this.marketUrl = marketUrl;
        }

        public void setOpenUrl(String openUrl) {
            this.openUrl = openUrl;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public void setPackageSize(long packageSize) {
            this.packageSize = packageSize;
        }

        public void setRegNumber(String regNumber) {
            this.regNumber = regNumber;
        }
    }

    /**
     * 视频信息
     */
    public static class VideoInfo implements Serializable {
        private String coverUrl;
        private int duration;
        private int forceDuration;
        private int height;
        private String url;
        private int width;

        /**
         * Each int reads as 0 when its key is missing, and both URLs become "" when absent.
         */
        public static VideoInfo fromJson(JSONObject json) {
            VideoInfo video = new VideoInfo();
            video.coverUrl = json.optString("coverUrl");
            video.duration = json.optInt("duration", 0);
            video.forceDuration = json.optInt("forceDuration", 0);
            video.height = json.optInt("height", 0);
            video.url = json.optString("url");
            video.width = json.optInt("width", 0);
            return video;
        }

        public String getCoverUrl() {
            return coverUrl;
        }

        public int getDuration() {
            return duration;
        }

        public int getForceDuration() {
            return forceDuration;
        }

        public int getHeight() {
            return height;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public void setCoverUrl(String coverUrl) {
            this.coverUrl = coverUrl;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public void setForceDuration(int forceDuration) {
            this.forceDuration = forceDuration;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setWidth(int width) {
            this.width = width;
        }
    }
}
