// Stand-in for the IM SDK's channel manager: channels cached in memory; a fetch asks the app's
// channel-info provider and caches its answer; each saved channel goes to the refresh listeners.
package com.xinbida.wukongim.manager;

import com.xinbida.wukongim.entity.WKChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelManager {
    public interface IGetChannelInfo {
        WKChannel onGetChannelInfo(String channelID, byte channelType);
    }

    public interface IRefreshChannel {
        void onRefreshChannel(WKChannel channel, boolean isEnd);
    }

    private final Map<String, WKChannel> channels = new ConcurrentHashMap<>();
    private final Map<String, IRefreshChannel> refreshListeners = new ConcurrentHashMap<>();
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
        for (IRefreshChannel listener : refreshListeners.values()) {
            listener.onRefreshChannel(channel, true);
        }
    }

    public void addOnRefreshChannelInfo(String key, IRefreshChannel listener) {
        refreshListeners.put(key, listener);
    }

    public void removeRefreshChannelInfo(String key) {
        refreshListeners.remove(key);
    }

    public void fetchChannelInfo(String channelID, byte channelType) {
        IGetChannelInfo current = provider;
        WKChannel channel = current == null ? null : current.onGetChannelInfo(channelID, channelType);
        if (channel != null) {
            saveOrUpdateChannel(channel);
        }
    }
}
