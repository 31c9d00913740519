/*
 * Ends the client's inbound path: each message that reaches it is either passed to the owning
 * NettyClient or released, and both the idle case and the error case end in ctx.close().
 */
package io.gitee.declear.dec.cloud.common.rpc.netty;

import io.gitee.declear.dec.cloud.common.remoting.DecRemoteContext;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.ReferenceCountUtil;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Last handler of the client pipeline: closes an idle channel (NettyGlobalResourceManager then drops it) and
 * hands a DecRemoteContext that reaches it to the client.
 */
public class NettyClientHandler extends ChannelInboundHandlerAdapter {
    private static final Logger log = LoggerFactory.getLogger(NettyClientHandler.class);

    private final NettyClient nettyClient;

    public NettyClientHandler(NettyClient nettyClient) {
        this.nettyClient = nettyClient;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // The generic type is erased at runtime, hence the wildcard pattern and the unchecked
        // cast.
        if (msg instanceof DecRemoteContext<?> context) {
            nettyClient.receiveRemoteContext((DecRemoteContext<Serializable>) context);
        } else {
            // No handler after this one frees the message, so a reference-counted message such as
            // a ByteBuf would leak without this release.
            ReferenceCountUtil.release(msg);
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            ctx.close();
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Once the channel is closed, the next send to that address finds no active channel and
        // DecCloudProtocol connects again.
        log.error("netty client channel {} error, closed.", ctx.channel().remoteAddress(), cause);
        ctx.close();
    }
}
