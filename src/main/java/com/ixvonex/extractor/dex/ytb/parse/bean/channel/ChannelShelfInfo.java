/*
 * Write-only bean with setters and no getters. Its fields reach the host only through BaseBean's
 * Gson conversion, which reads the private fields directly.
 */
package com.ixvonex.extractor.dex.ytb.parse.bean.channel;

import com.ixvonex.extractor.dex.ytb.parse.bean.BaseBean;
import java.util.ArrayList;
import java.util.List;

/**
 * One shelf of a channel's featured tab: its videos, playlists or channels.
 */
public class ChannelShelfInfo extends BaseBean {
    private String title = "";
    private String subTitle = "";
    private String infoType = "";
    private String actionType = "";
    private String clickTrackingParams = "";
    private String url = "";
    private String apiUrl = "";
    private String browseId = "";
    /**
     * Typed List<?> so a shelf can carry any item bean, and Gson writes each element by its
     * runtime type.
     */
    private List<?> itemList = new ArrayList<>();

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setInfoType(String infoType) {
        this.infoType = infoType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public void setClickTrackingParams(String clickTrackingParams) {
        this.clickTrackingParams = clickTrackingParams;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public void setBrowseId(String browseId) {
        this.browseId = browseId;
    }

    /**
     * Stores the given list itself. A null argument is kept, and Gson then leaves itemList out of
     * the JSON.
     */
    public void setItemList(List<?> itemList) {
        this.itemList = itemList;
    }
}
