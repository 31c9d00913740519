package io.gitee.declear.dec.cloud.example;

import io.gitee.declear.dec.cloud.common.annotation.DecCloudInBound;
import io.gitee.declear.dec.cloud.common.annotation.DecCloudService;

/**
 * Calls {@link GreetingProvider#greet(String)} on a node of the instance "greeting".
 */
@DecCloudService(instance = "greeting")
public interface GreetingService {

    @DecCloudInBound
    String greet(String name);
}
