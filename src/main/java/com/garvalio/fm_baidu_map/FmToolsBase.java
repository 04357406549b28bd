package com.garvalio.fm_baidu_map;

/**
 * Base of the map plugin's tools; a location client disposes its tools with itself.
 */
public abstract class FmToolsBase {

    /**
     * Implementations release their resources here when the owning location client is disposed.
     */
    public abstract void dispose();
}
