/*
 * Boots each test node as its own Spring context from one shared configuration. The node's type,
 * instance name, port and index address are passed as command-line arguments. It also offers
 * helpers the tests share: reaching a node's resource manager, picking a free port, and building
 * the api record that EchoProvider#echo is announced under.
 */
package io.gitee.declear.dec.cloud.common.node;

import io.gitee.declear.dec.cloud.common.remoting.resource.DecCloudApi;
import io.gitee.declear.dec.cloud.common.remoting.resource.DecCloudResourceManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ComponentScan;

/**
 * A node application for the tests: every node scans this package, so each has the provider, the caller
 * types and the controller.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@ComponentScan
public class TestNodeApplication {

    /**
     * Starts a node; properties are key=value pairs that override dec-cloud.yml.
     */
    public static ConfigurableApplicationContext start(String type, String instance, int port, String indexUrl,
                                                       String... properties) {
        // A null indexUrl becomes an empty value, as used by the index node, which itself has no
        // index to join.
        List<String> args = new ArrayList<>(List.of("--dec.cloud.type=" + type, "--dec.cloud.instance=" + instance,
                "--dec.cloud.port=" + port, "--dec.cloud.index.url=" + (indexUrl == null ? "" : indexUrl)));
        for (String property : properties) {
            // Each extra property, such as "a.b=c", is passed on as --a.b=c.
            args.add("--" + property);
        }
        // WebApplicationType.NONE keeps Spring Boot from starting its own web server; the node
        // answers HTTP on its own port.
        return new SpringApplicationBuilder(TestNodeApplication.class).web(WebApplicationType.NONE)
                .logStartupInfo(false).run(args.toArray(new String[0]));
    }

    public static DecCloudResourceManager resources(ConfigurableApplicationContext node) {
        return node.getBean(DecCloudResourceManager.class);
    }

    public static int freePort() throws IOException {
        // Binding port 0 lets the operating system pick a free port. The socket closes on return,
        // so the port is free but not held for the caller.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * EchoProvider#echo as a provider on this host's port announces it.
     */
    public static DecCloudApi echoApi(int port) {
        DecCloudApi api = new DecCloudApi();
        api.setAddress(new InetSocketAddress("127.0.0.1", port));
        // Instance echo matches the instance named by EchoService's @DecCloudService.
        api.setInstance("echo");
        api.setBeanClass(EchoProvider.class);
        api.setInterfaceMethod("echo");
        // These parameter types must match EchoProvider#echo(String, int) for the api to name that
        // method.
        api.setParameterTypes(new Class<?>[]{String.class, int.class});
        return api;
    }
}
