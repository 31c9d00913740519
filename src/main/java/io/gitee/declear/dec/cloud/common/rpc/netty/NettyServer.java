/*
 * Runs the Netty TCP server that takes both DECP frames and HTTP requests on one port, and hands
 * decoded remote and web contexts to their managers. init() must run first, because it builds the
 * bootstrap and the boss and worker groups that start() binds and shutdown() closes. Each accepted
 * channel gets a pipeline where the DECP frame decoder and the DECP object decoder come before the
 * HTTP codec, so bytes that are not DECP fall through to HTTP handling. start() keeps the bound
 * channel so that shutdown() can close it before stopping both event loop groups.
 */
package io.gitee.declear.dec.cloud.common.rpc.netty;

import io.gitee.declear.common.utils.CommonUtils;
import io.gitee.declear.dec.cloud.common.constants.Constants;
import io.gitee.declear.dec.cloud.common.property.PropertiesManager;
import io.gitee.declear.dec.cloud.common.remoting.DecRemoteContext;
import io.gitee.declear.dec.cloud.common.remoting.DecRemoteContextManager;
import io.gitee.declear.dec.cloud.common.rpc.protocol.code.DecCloudCodeAdapter;
import io.gitee.declear.dec.cloud.common.rpc.protocol.code.DecCloudHttpCodeAdapter;
import io.gitee.declear.dec.cloud.common.rpc.protocol.code.DecCloudPackageCodeAdapter;
import io.gitee.declear.dec.cloud.common.web.context.DecWebContext;
import io.gitee.declear.dec.cloud.common.web.context.DecWebContextManager;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.concurrent.Future;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurationPackages;

public class NettyServer {
    private static final Logger log = LoggerFactory.getLogger(NettyServer.class);
    private static final String DEC_CLOUD_NETTY_SSL_ENABLED_DEFAULT_VALUE = "false";
    @Autowired
    private PropertiesManager propertiesManager;
    @Autowired
    private NettyGlobalResourceManager globalResourceManager;
    @Autowired
    private DecRemoteContextManager decRemoteContextManager;
    @Autowired
    private DecWebContextManager decWebContextManager;
    @Autowired
    private BeanFactory beanFactory;
    private ServerBootstrap bootstrap;
    private Channel channel;
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;

    /**
     * Registers this server with the global resource manager, then configures the bootstrap
     * without binding it. One boss thread accepts connections and Constants.DEFAULT_IO_THREADS
     * worker threads serve them.
     */
    public void init() {
            globalResourceManager.setNettyServer(this);
            // the application's packages, whose classes DECP frames may carry
            List<String> packages = AutoConfigurationPackages.get(beanFactory);
            bootstrap = new ServerBootstrap();
            bossGroup =
                    NettyEventLoopFactory.eventLoopGroup(1, Constants.EVENT_LOOP_SERVER_BOSS_POOL_NAME);
            workerGroup =
                    NettyEventLoopFactory.eventLoopGroup(Constants.DEFAULT_IO_THREADS, Constants.EVENT_LOOP_SERVER_WORKER_POOL_NAME);
            bootstrap
                    .group(bossGroup, workerGroup)
                    .channel(NettyEventLoopFactory.serverSocketChannelClass())
                    .option(ChannelOption.SO_REUSEADDR, Boolean.TRUE)
                    .childOption(ChannelOption.TCP_NODELAY, Boolean.TRUE)
                    .childOption(ChannelOption.SO_KEEPALIVE, Boolean.FALSE)
                    .childOption(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                    .childHandler(
                            new ChannelInitializer<SocketChannel>() {
                                @Override
                                protected void initChannel(SocketChannel ch) throws Exception {
                                    // Codecs are built for each channel because Netty's
                                    // ByteToMessageDecoder keeps buffered state per connection and
                                    // cannot be shared between channels.
                                    DecCloudCodeAdapter decCloudCodeAdapter = new DecCloudCodeAdapter(packages);
                                    DecCloudPackageCodeAdapter decCloudPackageCodeAdapter = new DecCloudPackageCodeAdapter();
                                    DecCloudHttpCodeAdapter decCloudHttpCodeAdapter = new DecCloudHttpCodeAdapter();
                                    // The idle timeout, in milliseconds, is read again for every
                                    // new connection and falls back to the built-in default when
                                    // the property is unset; a non-numeric value makes initChannel
                                    // throw.
                                    int idleTimeout = Integer.parseInt(
                                            propertiesManager.getProperty(
                                                    Constants.DEC_CLOUD_NETTY_CHANNEL_IDLE_TIMEOUT_KEY,
                                                    String.valueOf(Constants.NETTY_CHANNEL_IDLE_TIMEOUT_DEFAULT_VALUE)
                                            )
                                    );
                                    // Order matters here. packDecoder reassembles length-prefixed
                                    // DECP frames, decCloudDecoder turns them into
                                    // DecRemoteContext objects, and anything else passes through
                                    // both as raw bytes to HttpServerCodec. The aggregator caps a
                                    // full HTTP message at 512 * 1024 = 524288 bytes. With reader
                                    // and writer times of 0, IdleStateHandler fires only the
                                    // all-idle event, after idleTimeout ms without reads or
                                    // writes. Outbound data flows from tail to head, so the output
                                    // of decCloudHttpResponseEncoder is then encoded by
                                    // HttpServerCodec.
                                    ch.pipeline()
                                            .addLast("packDecoder", decCloudPackageCodeAdapter.getDecoder())
                                            .addLast("decCloudDecoder", decCloudCodeAdapter.getDecoder())
                                            .addLast("httpServerCoder", new HttpServerCodec())
                                            .addLast("decCloudHttpResponseEncoder", decCloudHttpCodeAdapter.getEncoder())
                                            .addLast("httpAggregator", new HttpObjectAggregator(512 * 1024))
                                            .addLast("serverIdleHandler", new IdleStateHandler(0, 0, idleTimeout, TimeUnit.MILLISECONDS))
                                            .addLast("handler", new NettyServerHandler(NettyServer.this));
                                    // ssl
                                    boolean sslEnabled = Boolean.parseBoolean(
                                            propertiesManager.getProperty(
                                                    Constants.DEC_CLOUD_NETTY_SSL_ENABLED_KEY,
                                                    DEC_CLOUD_NETTY_SSL_ENABLED_DEFAULT_VALUE
                                            )
                                    );
                                    // addFirst puts the TLS handler ahead of packDecoder, so every
                                    // decoder sees decrypted bytes.
                                    if (sslEnabled) {
                                        SslContext serverSslContext = SslContextProvider.getServerSslContext(propertiesManager);
                                        ch.pipeline().addFirst(serverSslContext.newHandler(ch.alloc()));
                                    }
                                }
                            });
            log.info("netty server init complete.");
    }

    /**
     * Blocks until the port is bound and throws if binding fails. bind(port) listens on the
     * wildcard address; the logged IP is only the host address that CommonUtils reports.
     */
    public void start(int port) throws InterruptedException, IOException {
            String bindIp =  CommonUtils.getLocalHostAddress().getHostAddress();
            ChannelFuture channelFuture = bootstrap.bind(port).sync();
            log.info("netty server bind ip: {} port: {}.", bindIp, port);
            // The bound channel is kept so that shutdown() can close the listening socket.
            this.channel = channelFuture.channel();
            this.channel.closeFuture();
    }

    public void shutdown() {
        try {
            if (channel != null) {
                channel.close();
            }
            long timeout = Constants.NETTY_SERVER_DEFAULT_SHUTDOWN_TIMEOUT;
            // The quiet period is capped at the timeout because shutdownGracefully rejects a quiet
            // period longer than the timeout. For example, a 1000 ms timeout gives a 1000 ms quiet
            // period, and a 10000 ms timeout gives 2000 ms.
            long quietPeriod = Math.min(2000L, timeout);
            Future<?> bossGroupShutdownFuture = bossGroup.shutdownGracefully(quietPeriod, timeout, TimeUnit.MILLISECONDS);
            Future<?> workerGroupShutdownFuture = workerGroup.shutdownGracefully(quietPeriod, timeout, TimeUnit.MILLISECONDS);
            // Both groups start shutting down before either is awaited, so they drain in parallel;
            // syncUninterruptibly keeps waiting even if the thread is interrupted.
            bossGroupShutdownFuture.syncUninterruptibly();
            workerGroupShutdownFuture.syncUninterruptibly();
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
        }
        log.info("netty server shutdown.");
    }

    /**
     * Hands a decoded DECP context to the remote context manager; the server itself keeps no
     * per-request state.
     */
    public void receiveRemoteContext(DecRemoteContext<Serializable> decRemoteContext) {
            decRemoteContextManager.putProcessRemoteContext(decRemoteContext);
    }

    public void receiveWebContext(DecWebContext decWebContext) {
            decWebContextManager.putProcessWebContext(decWebContext);
    }
}
