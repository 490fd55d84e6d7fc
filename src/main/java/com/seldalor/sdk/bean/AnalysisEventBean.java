package com.seldalor.sdk.bean;

/**
 * One analysis event: when it happened, in seconds, and its name.
 */
public class AnalysisEventBean {
    private long create_time;
    private String event;

    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public long getCreate_time() {
        return create_time;
    }

    public String getEvent() {
        return event;
    }
}
