/*
 * Holds a click time and an event tag as plain strings, set together by the constructor and
 * replaceable through setters, with no parsing or checking of either value.
 */
package com.evdelix.union.dl_base.channelapi.bean;

public class ClickInfo {
    private String clickTime;
    private String eventTag;

    public ClickInfo(String clickTime, String eventTag) {
        this.clickTime = clickTime;
        this.eventTag = eventTag;
    }

    public void setClickTime(String clickTime) {
        this.clickTime = clickTime;
    }

    public void setEventTag(String eventTag) {
        this.eventTag = eventTag;
    }

    public String getClickTime() {
        return this.clickTime;
    }

    public String getEventTag() {
        return this.eventTag;
    }
}
