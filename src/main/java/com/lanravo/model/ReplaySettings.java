/*
 * Replay encoder and streaming settings parsed from JSON. The encoder values have setters so they
 * can be changed locally, while the streaming host and port are read-only.
 */
package com.lanravo.model;

/**
 * Encoder and streaming settings of the replay recording.
 */
public class ReplaySettings {

    private int bitRate;
    private int frameRate;
    private int keyFrameInterval;
    /**
     * Kept as the server's string; it is not parsed here.
     */
    private String scale;
    private String host;
    /**
     * Zero when the JSON has no port.
     */
    private int port;

    public int getBitRate() {
        return bitRate;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getKeyFrameInterval() {
        return keyFrameInterval;
    }

    public void setKeyFrameInterval(int keyFrameInterval) {
        this.keyFrameInterval = keyFrameInterval;
    }

    public String getScale() {
        return scale;
    }

    public void setScale(String scale) {
        this.scale = scale;
    }

    /** Host of the streaming server. */
    public String getHost() {
        return host;
    }

    /** Port of the streaming server. */
    public int getPort() {
        return port;
    }
}
