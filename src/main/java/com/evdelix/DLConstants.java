package com.evdelix;

public class DLConstants {

    /**
     * The server's update_level: no update, an update the player may skip, a forced update.
     */
    public enum UpdateLevel {
        OFF(0),
        NEW_VERSION(1),
        FOCUS(2);

        public final int value;

        UpdateLevel(int value) {
            this.value = value;
        }
    }
}
