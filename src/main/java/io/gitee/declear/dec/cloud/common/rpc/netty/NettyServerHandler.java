/*
 * Routes each inbound message of the server pipeline by its decoded type: a DECP context and an
 * HTTP request each go to a different NettyServer method, and anything else is released because no
 * handler follows. Idle events and exceptions both close the connection, so a peer must reconnect
 * after either.
 */
package io.gitee.declear.dec.cloud.common.rpc.netty;

import io.gitee.declear.dec.cloud.common.remoting.DecRemoteContext;
import io.gitee.declear.dec.cloud.common.web.DefaultDecHttpRequest;
import io.gitee.declear.dec.cloud.common.web.DefaultDecHttpResponse;
import io.gitee.declear.dec.cloud.common.web.context.DecWebContext;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.ReferenceCountUtil;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Last handler of the server pipeline: DECP contexts go to the remote context manager, HTTP requests to the
 * web context manager; an idle channel is closed.
 */
public class NettyServerHandler extends ChannelInboundHandlerAdapter {
    private static final Logger log = LoggerFactory.getLogger(NettyServerHandler.class);

    private final NettyServer nettyServer;

    public NettyServerHandler(NettyServer nettyServer) {
        this.nettyServer = nettyServer;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        if (msg instanceof DecRemoteContext<?> context) {
            nettyServer.receiveRemoteContext((DecRemoteContext<Serializable>) context);
        } else if (msg instanceof FullHttpRequest request) {
            try {
                // The response starts empty and the channel travels with the web context, so the
                // answer can be written back on the connection the request came in on.
                nettyServer.receiveWebContext(new DecWebContext(new DefaultDecHttpRequest(request),
                        new DefaultDecHttpResponse(), null, ctx.channel()));
            } finally {
                // The request buffer is released once receiveWebContext returns or throws, so
                // nothing may read the request's content after that unless it copied it first.
                request.release();
            }
        } else {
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
        log.error("netty server channel {} error, closed.", ctx.channel().remoteAddress(), cause);
        ctx.close();
    }
}
