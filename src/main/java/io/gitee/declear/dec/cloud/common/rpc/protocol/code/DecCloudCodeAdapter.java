/*
 * Encodes DecCloudProtocolPack objects into DECP frame bodies and decodes DECP frames back into
 * DecRemoteContext objects, using Java serialization for the API descriptors and the data values.
 * The decoder expects each frame to begin with the protocol name, which this encoder does not
 * write; DecCloudPackageCodeAdapter adds the name when sending and restores it when receiving.
 * Every deserialization, of API descriptors and data alike, goes through one ObjectInputFilter
 * built in the constructor from the allowed package prefixes. Input that does not start with the
 * protocol name is passed on unchanged as a retained slice, so later handlers such as the HTTP
 * codec can consume it.
 */
package io.gitee.declear.dec.cloud.common.rpc.protocol.code;

import io.gitee.declear.common.utils.CommonUtils;
import io.gitee.declear.dec.cloud.common.constants.Constants;
import io.gitee.declear.dec.cloud.common.exception.DecCloudServiceException;
import io.gitee.declear.dec.cloud.common.remoting.DecRemoteContext;
import io.gitee.declear.dec.cloud.common.remoting.resource.DecCloudApi;
import io.gitee.declear.dec.cloud.common.rpc.protocol.pack.DecCloudProtocolPack;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.MessageToByteEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DecCloudCodeAdapter {
    private static final Logger log = LoggerFactory.getLogger(DecCloudCodeAdapter.class);
    /**
     * The protocol name length doubles as the minimum input size, because fewer bytes cannot hold
     * the name.
     */
    private static final Integer MIN_SIZE_OF_BYTE_BUF = Constants.DEC_CLOUD_CODE_PROTOCOL_NAME_LENGTH;
    private final ChannelOutboundHandlerAdapter decCloudEncoder = new InternalEncoder();
    private final ChannelInboundHandlerAdapter decCloudDecoder = new InternalDecoder();
    private final ObjectInputFilter objectInputFilter;

    /**
     * With no packages given, only classes under java.* and io.gitee.declear can be deserialized.
     */
    public DecCloudCodeAdapter() {
        this(List.of());
    }

    /**
     * @param packages the application's packages: a frame's objects must be of classes in them, in java.* or in
     *                 this library; others are refused.
     */
    public DecCloudCodeAdapter(List<String> packages) {
        // Builds a JDK filter pattern in which "x.**" admits package x and its subpackages and the
        // final "!*" rejects every other class. For example, packages [com.example] give
        // "java.**;io.gitee.declear.**;com.example.**;!*".
        StringBuilder pattern = new StringBuilder("java.**;io.gitee.declear.**;");
        packages.forEach(basePackage -> pattern.append(basePackage).append(".**;"));
        this.objectInputFilter = ObjectInputFilter.Config.createFilter(pattern.append("!*").toString());
    }

    public ChannelOutboundHandlerAdapter getEncoder() {
        return decCloudEncoder;
    }

    public ChannelInboundHandlerAdapter getDecoder() {
        return decCloudDecoder;
    }

    /**
     * Writes the body layout that the decoder reads: a short type, the version bytes, and the id
     * bytes. Origin and destination each follow as a short flag (1 present, 0 absent), and when
     * present an int length plus the serialized bytes. Last come an int count, that many int
     * lengths, and then the serialized data. The decoder reads version and id at fixed lengths, so
     * these strings must encode to exactly the configured numbers of UTF-8 bytes.
     */
    private class InternalEncoder extends MessageToByteEncoder<DecCloudProtocolPack> {
        @Override
        protected void encode(ChannelHandlerContext ctx, DecCloudProtocolPack pack, ByteBuf out) throws Exception {
            // write type
            out.writeShort(pack.getType());
            // write version
            out.writeBytes(pack.getVersion().getBytes(StandardCharsets.UTF_8));
            // write id
            out.writeBytes(pack.getId().getBytes(StandardCharsets.UTF_8));
            // write cloud api
            if (pack.getCloudOrigin() != null) {
                out.writeShort(1);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                oos.writeObject(pack.getCloudOrigin());
                byte[] originBytes = bos.toByteArray();
                out.writeInt(originBytes.length);
                out.writeBytes(originBytes);
            } else {
                out.writeShort(0);
            }
            if (pack.getCloudDestination() != null) {
                out.writeShort(1);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                oos.writeObject(pack.getCloudDestination());
                byte[] destinationBytes = bos.toByteArray();
                out.writeInt(destinationBytes.length);
                out.writeBytes(destinationBytes);
            } else {
                out.writeShort(0);
            }
            // write data list
            if (CommonUtils.isNotEmpty(pack.getDataList())) {
                out.writeInt(pack.getDataList().size());
                // Every value is serialized first, because all lengths are written before any
                // body. For example, two values of 80 and 120 bytes produce count 2, then lengths
                // 80 and 120, then 200 bytes of data.
                byte[][] dataBytes = new byte[pack.getDataList().size()][];
                for (int i = 0; i < pack.getDataList().size(); i++) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    ObjectOutputStream oos = new ObjectOutputStream(bos);
                    oos.writeObject(pack.getDataList().get(i));
                    dataBytes[i] = bos.toByteArray();
                }
                for (byte[] dataByte : dataBytes) {
                    out.writeInt(dataByte.length);
                }
                for (byte[] dataByte : dataBytes) {
                    out.writeBytes(dataByte);
                }
            } else {
                // An empty or null list is written as count 0, which the decoder turns into a null
                // list.
                out.writeInt(0);
            }
        }
    }

    private class InternalDecoder extends ByteToMessageDecoder {
        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf input, List<Object> out) throws Exception {
            // Input too short to hold the name is passed downstream untouched. It is retained so
            // it outlives ByteToMessageDecoder's cumulation buffer.
            if (input.readableBytes() < MIN_SIZE_OF_BYTE_BUF) {
                out.add(input.readRetainedSlice(input.readableBytes()));
                return;
            }
            String protocol = readString(input, DecCloudCodeAdapter.MIN_SIZE_OF_BYTE_BUF);
            // 非DEC协议依次传递给下一个ChannelHandler
            if (!Objects.equals(protocol, Constants.DEC_CLOUD_CODE_PROTOCOL_NAME)) {
                // Rewinds over the name just read, so the slice passed on starts at the original
                // first byte.
                input.readerIndex(input.readerIndex() - MIN_SIZE_OF_BYTE_BUF);
                out.add(input.readRetainedSlice(input.readableBytes()));
                return;
            }
            // From here on, every read assumes a complete frame, which packDecoder supplies in
            // NettyServer's pipeline.
            short type = input.readShort();
            String version = readString(input, Constants.DEC_CLOUD_CODE_PROTOCOL_VERSION_LENGTH);
            String id = readString(input, Constants.DEC_CLOUD_CODE_PROTOCOL_PACK_ID_LENGTH);
            DecCloudApi cloudOrigin = null;
            DecCloudApi cloudDestination = null;
            if (input.readShort() == 1) {
                cloudOrigin = processCloudApi(input);
            }
            if (input.readShort() == 1) {
                cloudDestination = processCloudApi(input);
            }
            List<Serializable> dataList = processDataList(input);
            // build context
            DecRemoteContext<Serializable> context = new DecRemoteContext<>();
            context.setId(id);
            context.setType(type);
            // Only version 1.0.0 frames are accepted. Any other version throws, and
            // ByteToMessageDecoder reports this through the pipeline as a decoder exception.
            if (Objects.equals(Constants.DEC_CLOUD_CODE_PROTOCOL_VERSION_1_0_0, version)) {
                // Invocation types carry origin, destination and parameters, and result types
                // carry a status and a value in the data list. Any other type yields no output, so
                // that frame is dropped.
                switch (type) {
                    // invoke types
                    case Constants.DEC_CLOUD_CODE_PROTOCOL_TYPE_1:
                    case Constants.DEC_CLOUD_CODE_PROTOCOL_TYPE_4:
                    case Constants.DEC_CLOUD_CODE_PROTOCOL_TYPE_6:
                    case Constants.DEC_CLOUD_CODE_PROTOCOL_TYPE_8:
                    case Constants.DEC_CLOUD_CODE_PROTOCOL_TYPE_10:
                    case Constants.DEC_CLOUD_CODE_PROTOCOL_TYPE_12:
                        context.setCloudOrigin(cloudOrigin);
                        context.setCloudDestination(cloudDestination);
                        context.setParamList(dataList);
                        out.add(context);
                        break;
                    // result types: back status, then result or failure
                    case Constants.DEC_CLOUD_CODE_PROTOCOL_TYPE_2:
                    case Constants.DEC_CLOUD_CODE_PROTOCOL_TYPE_5:
                    case Constants.DEC_CLOUD_CODE_PROTOCOL_TYPE_7:
                    case Constants.DEC_CLOUD_CODE_PROTOCOL_TYPE_9:
                    case Constants.DEC_CLOUD_CODE_PROTOCOL_TYPE_11:
                        // The first data element must be a Short status. On success the second
                        // element is the result; otherwise the second element must be a Throwable.
                        context.setBackStatus((Short) dataList.get(0));
                        if (Objects.equals(context.getBackStatus(), DecRemoteContext.REMOTE_CONTEXT_BACK_STATUS_SUCCESS)) {
                            context.setResult(dataList.get(1));
                        } else {
                            context.setFailure((Throwable) dataList.get(1));
                        }
                        out.add(context);
                        break;
                    default:
                }
            } else {
                log.error("dec cloud protocol version not match.");
                throw new DecCloudServiceException("dec cloud protocol version not match.");
            }
        }

        /**
         * Reads the count, then all lengths, then each serialized object through the filter. A
         * count of 0 or less returns null instead of an empty list.
         */
        private List<Serializable> processDataList(ByteBuf input) throws IOException, ClassNotFoundException {
            int dataNum = input.readInt();
            List<Serializable> dataList = null;
            if (dataNum > 0) {
                dataList = new ArrayList<>(dataNum);
                // Lengths come before the bodies, as in the encoder's layout, so they are all
                // collected before any object is read.
                int[] dataLengthArray = new int[dataNum];
                for (int i = 0; i < dataNum; i++) {
                    dataLengthArray[i] = input.readInt();
                }
                for (int i = 0; i < dataNum; i++) {
                    byte[] objectBytes = new byte[dataLengthArray[i]];
                    input.readBytes(objectBytes);
                    ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(objectBytes));
                    // A class outside the allowed packages makes readObject throw
                    // InvalidClassException.
                    ois.setObjectInputFilter(objectInputFilter);
                    dataList.add((Serializable) ois.readObject());
                }
            }
            return dataList;
        }

        /**
         * Consumes exactly length bytes; this reads the fixed-width name, version and id fields.
         */
        private String readString(ByteBuf input, int length) {
            byte[] bytes = new byte[length];
            input.readBytes(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }

        /**
         * Reads an int length and then that many serialized bytes, applies the same filter used
         * for data values, and casts the result to DecCloudApi.
         */
        private DecCloudApi processCloudApi(ByteBuf input) throws IOException, ClassNotFoundException {
            int length = input.readInt();
            byte[] objectBytes = new byte[length];
            input.readBytes(objectBytes);
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(objectBytes));
            ois.setObjectInputFilter(objectInputFilter);
            return (DecCloudApi) ois.readObject();
        }
    }
}
