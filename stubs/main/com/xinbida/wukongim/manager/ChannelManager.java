// Stand-in for the IM SDK's channel manager: channels cached in memory; a fetch asks the app's
// channel-info provider and caches its answer.
package com.xinbida.wukongim.manager;

import com.xinbida.wukongim.entity.WKChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelManager {
    public interface IGetChannelInfo {
        WKChannel onGetChannelInfo(String channelID, byte channelType);
    }

    private final Map<String, WKChannel> channels = new ConcurrentHashMap<>();
    private volatile IGetChannelInfo provider;

    public void addOnGetChannelInfoListener(IGetChannelInfo provider) {
        this.provider = provider;
    }

    /** The cached channel, or null. */
    public WKChannel getChannel(String channelID, byte channelType) {
        return channels.get(channelType + "/" + channelID);
    }

    public void saveOrUpdateChannel(WKChannel channel) {
        channels.put(channel.channelType + "/" + channel.channelID, channel);
    }

    public void fetchChannelInfo(String channelID, byte channelType) {
        IGetChannelInfo current = provider;
        WKChannel channel = current == null ? null : current.onGetChannelInfo(channelID, channelType);
        if (channel != null) {
            saveOrUpdateChannel(channel);
        }
    }
}
