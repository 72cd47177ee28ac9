package com.jaltano.sdk.entity;

/**
 * The game's details, filled by the game before SdkManager.init.
 */
public class SdkInfo {
    public String gameId;
    public String appId;
    public String xmlChannel;
    public String advertisingId;
}
