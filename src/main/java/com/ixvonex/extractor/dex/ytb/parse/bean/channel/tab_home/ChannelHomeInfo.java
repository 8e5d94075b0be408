/*
 * Mutable bean filled through its setters and turned into JSON by BaseBean. Gson reads the fields,
 * not the getters, so the output keys are the field names. Strings start empty and both lists
 * start as empty ArrayLists, so an unfilled page still serializes with every key present.
 */
package com.ixvonex.extractor.dex.ytb.parse.bean.channel.tab_home;

import com.ixvonex.extractor.dex.ytb.parse.bean.BaseBean;
import com.ixvonex.extractor.dex.ytb.parse.bean.channel.ChannelShelfInfo;
import com.ixvonex.extractor.dex.ytb.parse.bean.channel.ChannelTabInfo;
import java.util.ArrayList;
import java.util.List;

/**
 * A channel's home page: its header, its tabs and the featured tab's shelves.
 */
public class ChannelHomeInfo extends BaseBean {
    private String id = "";
    private String url = "";
    private String title = "";
    private String image = "";
    private String desc = "";
    private String contentType = "";
    private String banner = "";
    private String subscriberCount = "";
    private String videoCount = "";
    /**
     * Primitive, so it is false until set and can never be null in the JSON.
     */
    private boolean subscribed;
    private String subscribeUrl = "";
    private String subscribeParam = "";
    private String subscribeClickParams = "";
    private String unsubscribeUrl = "";
    private String unsubscribeParam = "";
    private String unsubscribeClickParams = "";
    private List<ChannelTabInfo> tabList = new ArrayList<>();
    private List<ChannelShelfInfo> shelfList = new ArrayList<>();

    /**
     * There is no getId, so the id reaches JSON only through the field. Like every setter here, it
     * stores the argument unchanged: a null string stays null, and Gson then leaves that key out
     * instead of writing the empty default.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public String getSubscriberCount() {
        return subscriberCount;
    }

    public void setSubscriberCount(String subscriberCount) {
        this.subscriberCount = subscriberCount;
    }

    public String getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(String videoCount) {
        this.videoCount = videoCount;
    }

    /**
     * Named getSubscribed rather than isSubscribed, which makes no difference to the JSON because
     * Gson uses the field name.
     */
    public boolean getSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public String getSubscribeUrl() {
        return subscribeUrl;
    }

    public void setSubscribeUrl(String subscribeUrl) {
        this.subscribeUrl = subscribeUrl;
    }

    public String getSubscribeParam() {
        return subscribeParam;
    }

    public void setSubscribeParam(String subscribeParam) {
        this.subscribeParam = subscribeParam;
    }

    public String getSubscribeClickParams() {
        return subscribeClickParams;
    }

    public void setSubscribeClickParams(String subscribeClickParams) {
        this.subscribeClickParams = subscribeClickParams;
    }

    public String getUnsubscribeUrl() {
        return unsubscribeUrl;
    }

    public void setUnsubscribeUrl(String unsubscribeUrl) {
        this.unsubscribeUrl = unsubscribeUrl;
    }

    public String getUnsubscribeParam() {
        return unsubscribeParam;
    }

    public void setUnsubscribeParam(String unsubscribeParam) {
        this.unsubscribeParam = unsubscribeParam;
    }

    public String getUnsubscribeClickParams() {
        return unsubscribeClickParams;
    }

    public void setUnsubscribeClickParams(String unsubscribeClickParams) {
        this.unsubscribeClickParams = unsubscribeClickParams;
    }

    /**
     * Returns the live list, so a caller can add tabs in place without calling setTabList.
     */
    public List<ChannelTabInfo> getTabList() {
        return tabList;
    }

    /**
     * Keeps the passed list itself. Null is stored as is, and Gson then omits tabList from the
     * JSON.
     */
    public void setTabList(List<ChannelTabInfo> tabList) {
        this.tabList = tabList;
    }

    public List<ChannelShelfInfo> getShelfList() {
        return shelfList;
    }

    /**
     * Same as setTabList: the argument becomes the shelf list, with no copy and no null check.
     */
    public void setShelfList(List<ChannelShelfInfo> shelfList) {
        this.shelfList = shelfList;
    }
}
