package com.jaltano.channel.entity;

/**
 * The "data" of the server's answer to ChannelModel.uploadInfo; no field of it is read.
 */
public class ChannelUploadInfoEntity {
}
