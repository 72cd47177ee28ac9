/*
 * Holds a channel user's uid; the upload test sends it as user_id.
 */
package com.jaltano.channel.entity;

public class ChannelLoginEntity {

    private String uid;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
