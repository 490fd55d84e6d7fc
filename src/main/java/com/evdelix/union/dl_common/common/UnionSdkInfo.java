/*
 * Process-wide holder, created eagerly, for the game channel id. The id stays null until it is
 * set, and reads and writes take no lock.
 */
package com.evdelix.union.dl_common.common;

/**
 * The channel settings read once by the channel's initCfg.
 */
public class UnionSdkInfo {
    private static final UnionSdkInfo INSTANCE = new UnionSdkInfo();

    private String gameChannelId;

    public static UnionSdkInfo getInstance() {
        return INSTANCE;
    }

    public String getGameChannelId() {
        return gameChannelId;
    }

    public void setGameChannelId(String gameChannelId) {
        this.gameChannelId = gameChannelId;
    }
}
