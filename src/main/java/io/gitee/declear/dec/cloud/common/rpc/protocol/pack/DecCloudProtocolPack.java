package io.gitee.declear.dec.cloud.common.rpc.protocol.pack;

import io.gitee.declear.dec.cloud.common.remoting.resource.DecCloudApi;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * One DECP message, as DecCloudCodeAdapter writes it: type, version, id, origin, destination and data.
 */
@Data
public class DecCloudProtocolPack {

    private Short type;

    private String version;

    private String id;

    private DecCloudApi cloudOrigin;

    private DecCloudApi cloudDestination;

    private List<Serializable> dataList;
}
