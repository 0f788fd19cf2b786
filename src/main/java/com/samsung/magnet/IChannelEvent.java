/*
 * Shared by ChannelEvent, DataEvent and FileEvent so each exposes its channel's name.
 */
package com.samsung.magnet;

interface IChannelEvent {

    public String getChannelName();
}
