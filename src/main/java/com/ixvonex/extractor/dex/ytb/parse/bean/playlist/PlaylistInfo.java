/*
 * Holds one playlist page: its details, owner, counts, selected privacy, its videos, and its like
 * state with the request values for liking and unliking. Every String field starts empty and the
 * video list starts as an empty ArrayList, so a field that no parser sets reads as empty, not
 * null. Apart from getVideoList, the class has only setters, and each one stores its argument as
 * given.
 */
package com.ixvonex.extractor.dex.ytb.parse.bean.playlist;

import com.ixvonex.extractor.dex.ytb.parse.bean.BaseBean;
import com.ixvonex.extractor.dex.ytb.parse.bean.video.VideoItem;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist's page: its details, its like and privacy state, and its videos.
 */
public class PlaylistInfo extends BaseBean {
    /**
     * ListingParsersTest expects true when the page or continuation ends with a continuation
     * entry, and false when a message stands in place of the items.
     */
    private boolean hasMoreVideo;
    private List<VideoItem> videoList = new ArrayList<>();
    private String id = "";
    private String url = "";
    private String title = "";
    private String image = "";
    private String desc = "";
    private String contentType = "";
    private String browserId = "";
    /**
     * In ListingParsersTest this is the alert's text runs joined, so the runs 1 and hidden give 1
     * hidden.
     */
    private String reason = "";
    private String channelId = "";
    private String channelUrl = "";
    private String channelName = "";
    private String channelImage = "";
    /**
     * Counts stay as the page shows them, such as 3 videos and 1,024 views, rather than as
     * numbers.
     */
    private String videoCount = "";
    private String viewCount = "";
    private String lastUpdateTime = "";
    /**
     * The icon type of the privacy entry marked as selected, such as PRIVACY_UNLISTED.
     */
    private String privacySelected = "";
    private boolean like;
    /**
     * ListingParsersTest expects the like and removeLike values to swap with the default status.
     * With default INDIFFERENT, likeUrl is /like; with default LIKE, it is /removelike.
     */
    private String likeUrl = "";
    private String likeTrackingParams = "";
    private String likeEndpoint = "";
    private String removeLikeUrl = "";
    private String removeLikeTrackingParams = "";
    private String removeLikeEndpoint = "";

    public void setHasMoreVideo(boolean hasMoreVideo) {
        this.hasMoreVideo = hasMoreVideo;
    }

    public List<VideoItem> getVideoList() {
        return videoList;
    }

    /**
     * Keeps the given list itself, so later changes to that list show here.
     */
    public void setVideoList(List<VideoItem> videoList) {
        this.videoList = videoList;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setBrowserId(String browserId) {
        this.browserId = browserId;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setChannelUrl(String channelUrl) {
        this.channelUrl = channelUrl;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setChannelImage(String channelImage) {
        this.channelImage = channelImage;
    }

    public void setVideoCount(String videoCount) {
        this.videoCount = videoCount;
    }

    public void setViewCount(String viewCount) {
        this.viewCount = viewCount;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setPrivacySelected(String privacySelected) {
        this.privacySelected = privacySelected;
    }

    public void setLike(boolean like) {
        this.like = like;
    }

    public void setLikeUrl(String likeUrl) {
        this.likeUrl = likeUrl;
    }

    public void setLikeTrackingParams(String likeTrackingParams) {
        this.likeTrackingParams = likeTrackingParams;
    }

    public void setLikeEndpoint(String likeEndpoint) {
        this.likeEndpoint = likeEndpoint;
    }

    public void setRemoveLikeUrl(String removeLikeUrl) {
        this.removeLikeUrl = removeLikeUrl;
    }

    public void setRemoveLikeTrackingParams(String removeLikeTrackingParams) {
        this.removeLikeTrackingParams = removeLikeTrackingParams;
    }

    public void setRemoveLikeEndpoint(String removeLikeEndpoint) {
        this.removeLikeEndpoint = removeLikeEndpoint;
    }
}
