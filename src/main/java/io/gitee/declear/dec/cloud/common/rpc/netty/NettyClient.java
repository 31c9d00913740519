/*
 * Opens and tracks outgoing Netty connections for the cloud protocol. init must run first: it
 * registers this client with the global resource manager, builds the worker event loop group, and
 * sets up a bootstrap whose per-channel pipeline holds the encoders, an idle-state handler and
 * NettyClientHandler, with optional SSL and SOCKS5 handlers placed in front. connect and
 * disConnect add and remove channels by address in the shared resource manager.
 * receiveRemoteContext passes incoming contexts to the context manager, and shutdown stops the
 * worker group.
 */
package io.gitee.declear.dec.cloud.common.rpc.netty;

import io.gitee.declear.common.utils.CommonUtils;
import io.gitee.declear.dec.cloud.common.constants.Constants;
import io.gitee.declear.dec.cloud.common.exception.ChannelConnectException;
import io.gitee.declear.dec.cloud.common.property.PropertiesManager;
import io.gitee.declear.dec.cloud.common.remoting.DecRemoteContext;
import io.gitee.declear.dec.cloud.common.remoting.DecRemoteContextManager;
import io.gitee.declear.dec.cloud.common.rpc.protocol.code.DecCloudCodeAdapter;
import io.gitee.declear.dec.cloud.common.rpc.protocol.code.DecCloudPackageCodeAdapter;
import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.proxy.Socks5ProxyHandler;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.concurrent.Future;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 主动连接到服务端的Netty客户端。
 */
public class NettyClient {

    private static final Logger log = LoggerFactory.getLogger(NettyClient.class);

    /**
     * Used when the SSL property is unset, so SSL is off unless configured.
     */
    private static final String DEC_CLOUD_NETTY_SSL_ENABLED_DEFAULT_VALUE = "false";

    /**
     * Properties Manager.
     */
    @Autowired
    private PropertiesManager propertiesManager;

    /**
     * GlobalResourceManager
     */
    @Autowired
    private NettyGlobalResourceManager globalResourceManager;

    /**
     * DecRemoteContextManager
     */
    @Autowired
    private DecRemoteContextManager decRemoteContextManager;

    /**
     * bootstrap
     */
    private Bootstrap bootstrap;

    /**
     * workerGroup
     */
    private EventLoopGroup workerGroup;

    /**
     * 初始化方法。
     */
    public void init() {
        this.globalResourceManager.setNettyClient(this);
        this.bootstrap = new Bootstrap();
        // The group created here serves every channel the bootstrap opens, and it is the group
        // shutdown later stops.
        this.workerGroup = NettyEventLoopFactory.eventLoopGroup(Constants.DEFAULT_IO_THREADS, Constants.EVENT_LOOP_CLIENT_WORKER_POOL_NAME);
        this.bootstrap.group(this.workerGroup)
                .option(ChannelOption.SO_KEEPALIVE, Boolean.TRUE)
                .option(ChannelOption.TCP_NODELAY, Boolean.TRUE)
                .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                .channel(NettyEventLoopFactory.socketChannelClass())
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        // initChannel runs for each new connection, so each channel gets its own
                        // adapter instances, and the SSL and proxy properties are read at connect
                        // time, not at init.
                        DecCloudCodeAdapter decCloudCodeAdapter = new DecCloudCodeAdapter();
                        DecCloudPackageCodeAdapter decCloudPackageCodeAdapter = new DecCloudPackageCodeAdapter();
                        // Outbound writes pass from the tail toward the head, so decCloudEncoder
                        // runs before packEncoder. The idle handler fires reader-idle events after
                        // NETTY_CLIENT_DEFAULT_HEARTBEAT milliseconds without reads; the two zeros
                        // disable the writer-idle and all-idle checks.
                        ch.pipeline()
                                // encode
                                .addLast("packEncoder", decCloudPackageCodeAdapter.getEncoder())
                                .addLast("decCloudEncoder", decCloudCodeAdapter.getEncoder())
                                .addLast("clientIdleHandler", new IdleStateHandler(Constants.NETTY_CLIENT_DEFAULT_HEARTBEAT, 0, 0,
                                        TimeUnit.MILLISECONDS))
                                .addLast("handler", new NettyClientHandler(NettyClient.this));

                        // 如果配置的DEC Cloud处于SSL模式下，则以SSLContext构造netty的ssl处理器添加在管道第一位进行加密处理。
                        boolean sslEnabled = Boolean.parseBoolean(NettyClient.this.propertiesManager.getProperty(
                                Constants.DEC_CLOUD_NETTY_SSL_ENABLED_KEY, DEC_CLOUD_NETTY_SSL_ENABLED_DEFAULT_VALUE));
                        // The SSL handler goes in front of the encoders, so encoded bytes are
                        // encrypted last on the way out and decrypted first on the way in.
                        if (sslEnabled) {
                            ch.pipeline().addFirst(SslContextProvider.getClientSslContext(NettyClient.this
                                    .propertiesManager).newHandler(ch.alloc()));
                        }

                        // 如果配置了socks5代理主机且它不是本机地址，则通过代理进行连接。
                        String socksProxyHost = NettyClient.this.propertiesManager.getProperty(
                                Constants.DEC_CLOUD_NETTY_CLIENT_SOCKS_PROXY_HOST_KEY);
                        // Proxy hosts that resolve to this machine are skipped. The port property
                        // is parsed only when a proxy applies, so a missing or non-numeric port
                        // throws NumberFormatException during channel setup.
                        if (socksProxyHost != null && !NettyClient.this.isLocalHost(socksProxyHost)) {
                            // Socks5 Proxy.
                            int socksProxyPort = Integer.parseInt(NettyClient.this.propertiesManager.getProperty(
                                    Constants.DEC_CLOUD_NETTY_CLIENT_SOCKS_PROXY_PORT_KEY));
                            // Added first after the SSL handler, so the proxy handler sits at the
                            // head and the SOCKS5 handshake runs in plain text before TLS goes
                            // through the tunnel.
                            Socks5ProxyHandler socks5ProxyHandler = new Socks5ProxyHandler(
                                    new InetSocketAddress(socksProxyHost, socksProxyPort));
                            // 添加到管道第一位。
                            ch.pipeline().addFirst(socks5ProxyHandler);
                        }

                    }  // initChannel
                });// initHandler
        log.info("netty client init complete.");
    }  // init

    /**
     * 连接到服务端。
     */
    public Channel connect(InetSocketAddress address) throws InterruptedException {
        // sync waits until the attempt completes and rethrows a failed connect's cause, so by the
        // next line the future is already done.
        ChannelFuture future = this.bootstrap.connect(address).sync();
        final boolean ret =  future.awaitUninterruptibly(Constants.NETTY_CLIENT_DEFAULT_CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
        if (ret && future.isSuccess()) {
            Channel channel = future.channel();
            channel.closeFuture();
            // Registered under the same address that disConnect later uses to find and close it.
            this.globalResourceManager.addClientChannel(address, channel);
            return channel;
        }
        // Reached when the wait timed out or the future reports failure.
        throw new ChannelConnectException(String.format("connect server: %s error.", address));
    }

    /**
     * 断开连接。
     */
    public void disConnect(InetSocketAddress address) throws InterruptedException {
        // An address with no registered channel is ignored.
        Channel channel = this.globalResourceManager.getClientChannel(address);
        if (channel != null) {
            // Close is not waited on; the entry is removed from the manager right after the
            // request.
            channel.close();
            this.globalResourceManager.removeClientChannel(address);
        }
    }

    /**
     * 关闭Netty客户端。
     */
    public void shutdown() {
        try {
            long timeout = Constants.NETTY_CLIENT_DEFAULT_SHUTDOWN_TIMEOUT;
            // The quiet period is capped at 2000 ms, or at the whole timeout if that is smaller: a
            // 5000 ms timeout gives 2000 ms, and a 1000 ms timeout gives 1000 ms.
            long quietPeriod = Math.min(2000L, timeout);
            final Future<?> workerGroupShutdownFuture = workerGroup.shutdownGracefully(quietPeriod,
                    timeout, TimeUnit.MILLISECONDS);
            // Blocks until the group terminates. Any error, including a null group when init never
            // ran, is logged rather than thrown.
            workerGroupShutdownFuture.syncUninterruptibly();
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Passes the context to the manager through putProcessRemoteContext; this class does no
     * processing of its own.
     */
    public void receiveRemoteContext(DecRemoteContext<Serializable> context) {
        this.decRemoteContextManager.putProcessRemoteContext(context);
    }

    /**
     * True if the host equals this machine's address string, matches LOCAL_IP_PATTERN, or equals
     * LOCAL_HOST ignoring case. An IOException from the local address lookup surfaces from channel
     * setup.
     */
    private Boolean isLocalHost(String host) throws IOException {
        return Objects.equals(CommonUtils.getLocalHostAddress().getHostAddress(), host) ||
                Constants.LOCAL_IP_PATTERN.matcher(host).matches() ||
                Constants.LOCAL_HOST.equalsIgnoreCase(host);
    }

}
