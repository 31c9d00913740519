package io.gitee.declear.dec.cloud.example;

import io.gitee.declear.dec.cloud.common.annotation.DecCloudOutBound;

import org.springframework.stereotype.Component;

/**
 * Announced by a service node to the index nodes; other nodes call it through {@link GreetingService}.
 */
@Component
public class GreetingProvider {

    @DecCloudOutBound
    public String greet(String name) {
        return "Hello, " + name + "!";
    }
}
