/*
 * Carries the arguments of one file-transfer notification for a channel and node. Its fields match
 * the parameters of the file callbacks in IMagnetChannelListener, and the constructor stores every
 * value as given.
 */
package com.samsung.magnet;

class FileEvent implements IChannelEvent {
    public String channelName;
    public String nodeName;
    public String fileName;
    public String hash;
    public String fileType;
    public String exchangeId;
    public long fileSize;
    public long offset;
    public long chunkSize;
    /**
     * Matches the int reason argument passed to IMagnetChannelListener.onFileFailed.
     */
    public int reason;
    public String tmpFilePath;

    FileEvent(String channelName, String nodeName, String fileName, String hash, String fileType,
            String exchangeId, long fileSize, long offset, long chunckSize, int reason,
            String tmpPath) {
        this.channelName = channelName;
        this.nodeName = nodeName;
        this.fileName = fileName;
        this.hash = hash;
        this.fileType = fileType;
        this.exchangeId = exchangeId;
        this.fileSize = fileSize;
        this.offset = offset;
        this.chunkSize = chunckSize;
        this.reason = reason;
        this.tmpFilePath = tmpPath;
    }

    public String getChannelName() {
        return channelName;
    }
}
