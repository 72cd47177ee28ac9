/*
 * One eagerly built instance shares the login entity across the process; it stays null until
 * setChannelLoginEntity is called, so callers of getChannelLoginEntity must allow for null.
 */
package com.jaltano.sdk.entity;

import com.jaltano.channel.entity.ChannelLoginEntity;

/**
 * Holds the channel user who is logged in.
 */
public class BnSdkData {

    private static BnSdkData instance = new BnSdkData();

    private ChannelLoginEntity channelLoginEntity;

    public static BnSdkData getInstance() {
        return instance;
    }

    public ChannelLoginEntity getChannelLoginEntity() {
        return channelLoginEntity;
    }

    public void setChannelLoginEntity(ChannelLoginEntity channelLoginEntity) {
        this.channelLoginEntity = channelLoginEntity;
    }
}
