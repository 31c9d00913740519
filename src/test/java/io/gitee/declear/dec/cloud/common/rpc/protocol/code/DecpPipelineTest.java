/*
 * Tests the wire codec on Netty EmbeddedChannels without any sockets. wire pushes a pack through
 * the pair of encoders and gathers every emitted buffer into one. server builds the matching pair
 * of decoders, which turns those bytes back into a DecRemoteContext. The tests feed the bytes in
 * pieces, check which classes deserialization accepts, and check that bytes which are not this
 * protocol pass through.
 */
package io.gitee.declear.dec.cloud.common.rpc.protocol.code;

import io.gitee.declear.dec.cloud.common.constants.Constants;
import io.gitee.declear.dec.cloud.common.remoting.DecRemoteContext;
import io.gitee.declear.dec.cloud.common.remoting.resource.DecCloudApi;
import io.gitee.declear.dec.cloud.common.rpc.protocol.pack.DecCloudProtocolPack;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.DecoderException;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.util.LinkedMultiValueMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DecpPipelineTest {

    /**
     * Inbound data flows in pipeline order: the package decoder frames the bytes first, then the
     * code decoder builds the context.
     */
    private static EmbeddedChannel server() {
        return new EmbeddedChannel(new DecCloudPackageCodeAdapter().getDecoder(), new DecCloudCodeAdapter().getDecoder());
    }

    /**
     * Only address and instance are set, which is enough for origin and destination to compare
     * equal after a round trip.
     */
    private static DecCloudApi api(int port, String instance) {
        DecCloudApi api = new DecCloudApi();
        api.setAddress(new InetSocketAddress("127.0.0.1", port));
        api.setInstance(instance);
        return api;
    }

    private static DecCloudProtocolPack pack(List<Serializable> dataList) {
        DecCloudProtocolPack pack = new DecCloudProtocolPack();
        pack.setType(Constants.DEC_CLOUD_CODE_PROTOCOL_TYPE_1);
        pack.setVersion(Constants.DEC_CLOUD_CODE_PROTOCOL_VERSION);
        // A fixed 32-character id, so the decoded context's id can be compared directly.
        pack.setId("0123456789abcdef0123456789abcdef");
        pack.setCloudOrigin(api(7001, "origin"));
        pack.setCloudDestination(api(7002, "destination"));
        pack.setDataList(dataList);
        return pack;
    }

    /**
     * Outbound writes run from the pipeline's tail, so the code encoder handles the pack before
     * the package encoder frames it.
     */
    private static ByteBuf wire(DecCloudProtocolPack pack) {
        EmbeddedChannel client = new EmbeddedChannel(new DecCloudPackageCodeAdapter().getEncoder(),
                new DecCloudCodeAdapter().getEncoder());
        client.writeOutbound(pack);
        ByteBuf wire = Unpooled.buffer();
        // The encoders may emit several buffers; each is copied into one buffer and released, so
        // none leaks.
        for (ByteBuf part = client.readOutbound(); part != null; part = client.readOutbound()) {
            wire.writeBytes(part);
            part.release();
        }
        return wire;
    }

    @Test
    void packSplitInTwoDecodesToSameContext() {
        DecCloudProtocolPack pack = pack(List.of("text", 42));
        ByteBuf wire = wire(pack);

        EmbeddedChannel server = server();
        // readRetainedSlice advances wire's reader index and retains the slice, so wire stays
        // usable after the channel releases the slice. Two bytes make no frame, so nothing comes
        // out.
        server.writeInbound(wire.readRetainedSlice(2));
        assertNull(server.readInbound());
        // Half of what remains still leaves the frame incomplete.
        server.writeInbound(wire.readRetainedSlice(wire.readableBytes() / 2));
        assertNull(server.readInbound());
        // The rest completes the frame: exactly one context comes out, and the final null read
        // shows no second one.
        server.writeInbound(wire);
        DecRemoteContext<Serializable> context = server.readInbound();
        assertEquals(pack.getId(), context.getId());
        assertEquals(pack.getType(), context.getType());
        assertEquals(pack.getCloudOrigin(), context.getCloudOrigin());
        assertEquals(pack.getCloudDestination(), context.getCloudDestination());
        assertEquals(pack.getDataList(), context.getParamList());
        assertNull(server.readInbound());
    }

    @Test
    void objectsOfClassesOutsideJavaThisLibraryAndTheApplicationAreRefused() {
        // LinkedMultiValueMap is Serializable but its package is outside the default allowed set,
        // so decoding throws. A decoder built with "org.springframework.util" added to its list
        // accepts the same bytes.
        DecCloudProtocolPack pack = pack(List.of(new LinkedMultiValueMap<String, String>()));
        assertThrows(DecoderException.class, () -> server().writeInbound(wire(pack)));
        EmbeddedChannel application = new EmbeddedChannel(new DecCloudPackageCodeAdapter().getDecoder(),
                new DecCloudCodeAdapter(List.of("org.springframework.util")).getDecoder());
        application.writeInbound(wire(pack));
        DecRemoteContext<Serializable> context = application.readInbound();
        assertEquals(pack.getDataList(), context.getParamList());

        DecCloudProtocolPack refusedDestination = pack(List.of("text"));
        // The destination's bean class is checked as well; a refused Class there fails decoding
        // even though the data itself is a String.
        refusedDestination.getCloudDestination().setBeanClass(LinkedMultiValueMap.class);
        assertThrows(DecoderException.class, () -> server().writeInbound(wire(refusedDestination)));
    }

    @Test
    void httpBytesPassThroughUntouchedWhenTheyArriveInPieces() {
        // The request is cut at offsets 2 and 10. The decoders must pass these non-protocol bytes
        // on unchanged, so joining everything read gives back the exact request.
        String request = "GET /x HTTP/1.1\r\nHost: a\r\n\r\n";
        EmbeddedChannel server = server();
        server.writeInbound(Unpooled.copiedBuffer(request.substring(0, 2), StandardCharsets.US_ASCII));
        server.writeInbound(Unpooled.copiedBuffer(request.substring(2, 10), StandardCharsets.US_ASCII));
        server.writeInbound(Unpooled.copiedBuffer(request.substring(10), StandardCharsets.US_ASCII));
        StringBuilder passed = new StringBuilder();
        for (ByteBuf out = server.readInbound(); out != null; out = server.readInbound()) {
            passed.append(out.toString(StandardCharsets.US_ASCII));
            out.release();
        }
        assertEquals(request, passed.toString());
    }
}
