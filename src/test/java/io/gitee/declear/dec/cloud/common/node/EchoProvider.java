/*
 * Provider side of the tests' remote calls: its outbound methods return a computed result, throw a
 * failure, or build a result from sent file bytes.
 */
package io.gitee.declear.dec.cloud.common.node;

import io.gitee.declear.dec.cloud.common.annotation.DecCloudOutBound;

import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Component;

@Component
public class EchoProvider {

    @DecCloudOutBound
    public String echo(String text, int times) {
        // For example, "ab" with times 3 gives "ababab". A negative count throws
        // IllegalArgumentException.
        return text.repeat(times);
    }

    @DecCloudOutBound
    public String fail(String text) {
        throw new IllegalStateException(text);
    }

    @DecCloudOutBound
    public String file(String name, byte[] data) {
        return name + ": " + new String(data, StandardCharsets.UTF_8);
    }
}
