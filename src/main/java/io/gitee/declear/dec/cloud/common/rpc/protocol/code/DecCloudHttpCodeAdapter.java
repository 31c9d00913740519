/*
 * Converts the framework's response objects into Netty HTTP responses on the way out. The encoder
 * turns each DecHttpResponse written to the channel into a FullHttpResponse for the HTTP codec,
 * and other outbound messages pass by untouched.
 */
package io.gitee.declear.dec.cloud.common.rpc.protocol.code;

import io.gitee.declear.dec.cloud.common.web.DecHttpResponse;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class DecCloudHttpCodeAdapter {
    /**
     * One adapter holds a single encoder, and getEncoder returns that same instance on every call.
     */
    private final ChannelOutboundHandlerAdapter decCloudHttpResponseEncoder = new InternalEncoder();

    public ChannelOutboundHandlerAdapter getEncoder() {
        return decCloudHttpResponseEncoder;
    }

    /**
     * Turns a DecHttpResponse into a full HTTP response with Content-Length, for the HTTP codec.
     */
    private static class InternalEncoder extends MessageToMessageEncoder<DecHttpResponse> {
        @Override
        protected void encode(ChannelHandlerContext ctx, DecHttpResponse response, List<Object> out) {
            // A null body becomes an empty one, which gives Content-Length 0.
            ByteBuf content = Unpooled.copiedBuffer(response.getBody() == null ? "" : response.getBody(),
                    StandardCharsets.UTF_8);
            FullHttpResponse httpResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                    HttpResponseStatus.valueOf(response.getStatus()), content);
            // This is set before the response's own headers are copied, so a Content-Type among
            // them replaces this default.
            httpResponse.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=UTF-8");
            response.getHeaders().forEach(httpResponse.headers()::set);
            // Set last, from the encoded bytes, so any copied Content-Length is overwritten;
            // "héllo" counts 6 bytes, not 5 characters.
            HttpUtil.setContentLength(httpResponse, content.readableBytes());
            out.add(httpResponse);
        }
    }
}
