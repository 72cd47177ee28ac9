package com.jaltano.sdk.entity;

public class BnConstant {

    /**
     * The game server's base address comes from the system property jaltano.base.url.
     */
    public static final String UPLOAD_INFO_URL =
            System.getProperty("jaltano.base.url", "http://localhost:8080") + "/channel/upload_info";
}
