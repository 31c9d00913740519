package io.gitee.declear.dec.cloud.common.rpc.protocol;

import io.gitee.declear.dec.cloud.common.remoting.DecRemoteContext;
import io.gitee.declear.dec.cloud.common.rpc.protocol.pack.DecCloudProtocolPack;

import java.io.File;
import java.io.Serializable;

public interface Protocol {
    /**
     * send dec protocol data
     * @param remoteContext dec context
     * @param dataPack dec protocol pack
     */
    void sendData(DecRemoteContext<Serializable> remoteContext, DecCloudProtocolPack dataPack) throws InterruptedException;

    /**
     * send file
     * @param remoteContext dec context
     * @param file file
     */
    void sendFile(DecRemoteContext<Serializable> remoteContext, File file) throws InterruptedException;

    /**
     * send result
     * @param remoteContext dec context
     * @param backPack dec pack result
     */
    void sendResult(DecRemoteContext<Serializable> remoteContext, DecCloudProtocolPack backPack) throws InterruptedException;
}
