package io.gitee.declear.dec.cloud.common.remoting.resource;

import lombok.Data;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.Map;

/**
 * The cloud resource entity.
 */
@Data
public class DecCloudResource implements Serializable {

    /**
     * Changing this id makes instances serialized under the old id unreadable.
     */
    private static final long serialVersionUID = -642258114275188300L;

    /**
     * Address of resource.
     */
    private InetSocketAddress address;

    /**
     * Type of resource.
     */
    private String type;

    /**
     * Instance of resource.
     */
    private String instance;

    /**
     * CloudApiMap
     */
    private Map<String, DecCloudApi> cloudApiMap;

    /**
     * RestfulApiMap
     */
    private Map<String, RestfulApi> restfulApiMap;

    /**
     * If the resource is active.
     */
    private Boolean isActive;

    /**
     * If the api info is complete.
     */
    private Boolean isApiComplete;

    /**
     * idGenerator
     */
    public String generateId() {
        return String.format("%s:%d/%s", this.address.getAddress().getHostAddress(), this.address.getPort(),
                this.instance);
    }

}
