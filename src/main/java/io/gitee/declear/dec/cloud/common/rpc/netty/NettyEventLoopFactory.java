/*
 * Chooses the Netty transport in one place. The same shouldEpoll test decides the event loop group
 * and both channel classes, because an epoll group accepts only epoll channels and an NIO group
 * only NIO ones. The test is repeated on every call, so all three must be fetched while the system
 * properties stay unchanged.
 */
package io.gitee.declear.dec.cloud.common.rpc.netty;

import io.gitee.declear.dec.cloud.common.constants.Constants;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.ServerSocketChannel;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.util.Locale;

/**
 * Event loops and channel classes: epoll when the netty.epoll.enable system property is true, the OS is Linux
 * and epoll is available; NIO otherwise.
 */
public final class NettyEventLoopFactory {

    private NettyEventLoopFactory() {
    }

    public static EventLoopGroup eventLoopGroup(int threads, String threadFactoryName) {
        DefaultThreadFactory threadFactory = new DefaultThreadFactory(threadFactoryName);
        // Threads are named after threadFactoryName, and a threads value of 0 lets Netty choose
        // its default count.
        return shouldEpoll() ? new EpollEventLoopGroup(threads, threadFactory)
                : new NioEventLoopGroup(threads, threadFactory);
    }

    public static Class<? extends SocketChannel> socketChannelClass() {
        return shouldEpoll() ? EpollSocketChannel.class : NioSocketChannel.class;
    }

    public static Class<? extends ServerSocketChannel> serverSocketChannelClass() {
        return shouldEpoll() ? EpollServerSocketChannel.class : NioServerSocketChannel.class;
    }

    private static boolean shouldEpoll() {
        // Lowercasing with Locale.ROOT keeps the OS comparison independent of the default locale;
        // Epoll.isAvailable, checked last, is false when the native transport cannot load.
        return Boolean.parseBoolean(System.getProperty(Constants.NETTY_EPOLL_ENABLE_KEY,
                Constants.NETTY_EPOLL_ENABLE_DEFAULT_VALUE))
                && System.getProperty(Constants.OS_NAME_KEY, "").toLowerCase(Locale.ROOT)
                .startsWith(Constants.OS_LINUX_PREFIX)
                && Epoll.isAvailable();
    }
}
