/*
 * Holds one data notification: the channel, the node, the payload type and the payload, an array
 * of byte arrays kept as the given reference without copying.
 */
package com.samsung.magnet;

class DataEvent implements IChannelEvent {
    public String channelName;
    public String nodeName;
    public String payloadType;
    public byte[][] payload;

    DataEvent(String channelName, String nodeName, String payloadType, byte[][] payload) {
        this.channelName = channelName;
        this.nodeName = nodeName;
        this.payloadType = payloadType;
        this.payload = payload;
    }

    public String getChannelName() {
        return channelName;
    }
}
