/*
 * Caller-side interface for instance echo. Its inbound methods match EchoProvider's by name and
 * parameter types, while the default method runs locally with no remote call.
 */
package io.gitee.declear.dec.cloud.common.node;

import io.gitee.declear.dec.cloud.common.annotation.DecCloudInBound;
import io.gitee.declear.dec.cloud.common.annotation.DecCloudService;

/**
 * Calls EchoProvider on a node of instance "echo".
 */
@DecCloudService(instance = "echo")
public interface EchoService {

    @DecCloudInBound
    String echo(String text, int times);

    @DecCloudInBound
    String fail(String text);

    default String local(String text) {
        return "local " + text;
    }
}
