// Stands in for the EZ SDK's constants: PTZ commands and actions, playback rates.
package com.videogo.openapi;

public class EZConstants {

    public enum EZPTZCommand {
        UP, DOWN, LEFT, RIGHT
    }

    public enum EZPTZAction {
        START, STOP
    }

    public enum EZPlaybackRate {
        RATE_1, RATE_2, RATE_4
    }
}
