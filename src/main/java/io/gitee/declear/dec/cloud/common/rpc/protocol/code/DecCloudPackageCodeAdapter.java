/*
 * Frames DECP messages on the wire as the protocol name, a 4-byte length, then the body, and lets
 * traffic that is not DECP through unchanged. The encoder puts the name ahead of
 * LengthFieldPrepender's output. The decoder skips the name, lets LengthFieldBasedFrameDecoder cut
 * one frame and strip its length field, then prepends the name again so that DecCloudCodeAdapter's
 * decoder can recognise the frame.
 */
package io.gitee.declear.dec.cloud.common.rpc.protocol.code;

import io.gitee.declear.dec.cloud.common.constants.Constants;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DecCloudPackageCodeAdapter {
    private static final Logger log = LoggerFactory.getLogger(DecCloudPackageCodeAdapter.class);
    private final ChannelOutboundHandlerAdapter packEncoder = new InternalEncoder(4);
    /**
     * 限制DEC协议最大接收bytes
     */
    private final ChannelInboundHandlerAdapter packDecoder = new InternalDecoder(512 * 1024, 0, 4, 0, 4);

    public ChannelOutboundHandlerAdapter getEncoder() {
        return packEncoder;
    }

    public ChannelInboundHandlerAdapter getDecoder() {
        return packDecoder;
    }

    private class InternalEncoder extends LengthFieldPrepender {
        public InternalEncoder(int lengthFieldLength) {
            super(lengthFieldLength);
        }

        @Override
        protected void encode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) throws Exception {
            // 添加DEC协议识别标识
            out.add(ctx.alloc().buffer(Constants.DEC_CLOUD_CODE_PROTOCOL_NAME_LENGTH).writeBytes(Constants.DEC_CLOUD_CODE_PROTOCOL_NAME.getBytes(StandardCharsets.UTF_8)));
            // Output order is the name buffer first, then the length field and the message that
            // LengthFieldPrepender adds.
            super.encode(ctx, msg, out);
        }
    }

    private class InternalDecoder extends LengthFieldBasedFrameDecoder {

        public InternalDecoder(int maxFrameLength, int lengthFieldOffset, int lengthFieldLength, int lengthAdjustment, int initialBytesToStrip) {
            super(maxFrameLength, lengthFieldOffset, lengthFieldLength, lengthAdjustment, initialBytesToStrip);
        }

        @Override
        protected Object decode(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
            if (in.readableBytes() < Constants.DEC_CLOUD_CODE_PROTOCOL_NAME_LENGTH) {
                // the start of a split DECP frame waits for the rest
                if (Constants.DEC_CLOUD_CODE_PROTOCOL_NAME.startsWith(in.toString(StandardCharsets.UTF_8))) {
                    return null;
                }
                // Bytes that cannot begin the name are passed downstream as other traffic, such as
                // HTTP.
                return in.readRetainedSlice(in.readableBytes());
            }
            byte[] bytes = new byte[Constants.DEC_CLOUD_CODE_PROTOCOL_NAME_LENGTH];
            in.getBytes(in.readerIndex(), bytes);
            String protocol = new String(bytes, StandardCharsets.UTF_8);
            ByteBuf decProtocolBuf;
            if (protocol.startsWith(Constants.DEC_CLOUD_CODE_PROTOCOL_NAME)) {
                in.skipBytes(Constants.DEC_CLOUD_CODE_PROTOCOL_NAME_LENGTH);
                // super.decode returns null until the whole frame has arrived, and throws when the
                // frame exceeds the maximum length.
                decProtocolBuf = (ByteBuf) super.decode(ctx, in);
                if (null != decProtocolBuf) {
                    try {
                        // Copies the frame behind a fresh name, so the downstream decoder sees the
                        // name followed by the body; for example, a 100-byte body becomes a buffer
                        // of the name length plus 100 bytes.
                        return ctx.alloc().buffer(Constants.DEC_CLOUD_CODE_PROTOCOL_NAME_LENGTH + decProtocolBuf.readableBytes()).writeBytes(Constants.DEC_CLOUD_CODE_PROTOCOL_NAME.getBytes(StandardCharsets.UTF_8)).writeBytes(decProtocolBuf);
                    } finally {
                        // the frame has been copied, release the retained slice
                        decProtocolBuf.release();
                    }
                }
                // For an incomplete frame, rewinds over the skipped name so the next call detects
                // it again from the start.
                in.readerIndex(in.readerIndex() - Constants.DEC_CLOUD_CODE_PROTOCOL_NAME_LENGTH);
                return null;
            } else {
                // 非DEC协议依次传递给下一个ChannelHandler
                ByteBuf frame = in.retainedDuplicate();
                // Consuming the rest of the buffer ends the decode loop; the retained duplicate
                // keeps those bytes alive for the next handler.
                in.skipBytes(in.readableBytes());
                return frame;
            }
        }
    }
}
