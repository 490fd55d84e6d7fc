package com.evdelix.union.dl_base.channelapi;

import android.app.Activity;

public class ChannelInterface {
    /**
     * The game's activity, recorded by the channel's onCreate.
     */
    public static Activity sActivity;
}
