package io.gitee.declear.dec.cloud.common.remoting.resource;

import java.util.List;

/**
 * The load balance selector of cloud resources.
 */
public interface DecCloudLoadBalanceProcessor {

    /**
     * select one resource.
     *
     * @param sourceList source list.
     * @return final resource.
     */
    DecCloudApi loadBalance(List<DecCloudApi> sourceList);

}
