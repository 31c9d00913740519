package io.gitee.declear.dec.cloud.common.rpc.protocol;

import io.gitee.declear.dec.cloud.common.constants.Constants;
import io.gitee.declear.dec.cloud.common.exception.ChannelConnectException;
import io.gitee.declear.dec.cloud.common.remoting.DecRemoteContext;
import io.gitee.declear.dec.cloud.common.rpc.netty.NettyGlobalResourceManager;
import io.gitee.declear.dec.cloud.common.rpc.protocol.pack.DecCloudProtocolPack;
import io.netty.channel.Channel;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Sends DECP packs through the node's Netty client: data to the context's destination, results back to its
 * origin. An open client channel is reused, otherwise the client connects.
 */
public class DecCloudProtocol implements Protocol {

    @Autowired
    private NettyGlobalResourceManager globalResourceManager;

    @Override
    public void sendData(DecRemoteContext<Serializable> remoteContext, DecCloudProtocolPack dataPack) throws InterruptedException {
        send(remoteContext.getCloudDestination().getAddress(), dataPack);
    }

    /**
     * Sends the context to its destination like sendData, with the file's bytes as the last data element.
     */
    @Override
    public void sendFile(DecRemoteContext<Serializable> remoteContext, File file) throws InterruptedException {
        List<Serializable> dataList = remoteContext.getParamList() == null ? new ArrayList<>()
                : new ArrayList<>(remoteContext.getParamList());
        try {
            dataList.add(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        DecCloudProtocolPack pack = new DecCloudProtocolPack();
        pack.setType(remoteContext.getType());
        pack.setVersion(Constants.DEC_CLOUD_CODE_PROTOCOL_VERSION);
        pack.setId(remoteContext.getId());
        pack.setCloudOrigin(remoteContext.getCloudOrigin());
        pack.setCloudDestination(remoteContext.getCloudDestination());
        pack.setDataList(dataList);
        sendData(remoteContext, pack);
    }

    @Override
    public void sendResult(DecRemoteContext<Serializable> remoteContext, DecCloudProtocolPack backPack) throws InterruptedException {
        send(remoteContext.getCloudOrigin().getAddress(), backPack);
    }

    /**
     * Writes the pack and waits for the write. A failed connect or write is thrown as ChannelConnectException.
     */
    private void send(InetSocketAddress address, DecCloudProtocolPack pack) throws InterruptedException {
        try {
            Channel channel = globalResourceManager.getClientChannel(address);
            if (channel == null || !channel.isActive()) {
                channel = globalResourceManager.getNettyClient().connect(address);
            }
            channel.writeAndFlush(pack).sync();
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            throw new ChannelConnectException(String.format("send data to %s error: %s", address, e));
        }
    }
}
