package io.gitee.declear.dec.cloud.common.rpc.netty;

import io.netty.channel.Channel;
import lombok.Getter;
import lombok.Setter;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the node's Netty server, its Netty client and the client's open channels by address.
 */
@Getter
@Setter
public class NettyGlobalResourceManager {

    private NettyServer nettyServer;

    private NettyClient nettyClient;

    private final Map<InetSocketAddress, Channel> clientChannelMap = new ConcurrentHashMap<>();

    /**
     * Keeps the channel until it closes; a closed channel is dropped so it is not reused.
     */
    public void addClientChannel(InetSocketAddress address, Channel channel) {
        clientChannelMap.put(address, channel);
        channel.closeFuture().addListener(future -> clientChannelMap.remove(address, channel));
    }

    public Channel getClientChannel(InetSocketAddress address) {
        return clientChannelMap.get(address);
    }

    public void removeClientChannel(InetSocketAddress address) {
        clientChannelMap.remove(address);
    }
}
