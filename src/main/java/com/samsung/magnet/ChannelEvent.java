/*
 * Holds the channel and node names for one channel event, both public fields set once by the
 * constructor.
 */
package com.samsung.magnet;

class ChannelEvent implements IChannelEvent {
    public String channelName;
    public String nodeName;

    ChannelEvent(String channelName, String nodeName) {
        this.channelName = channelName;
        this.nodeName = nodeName;
    }

    public String getChannelName() {
        return channelName;
    }
}
