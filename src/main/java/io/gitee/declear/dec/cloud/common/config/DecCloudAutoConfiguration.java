/*
 * Registers the node's beans: settings, hardware figures, the resource and remote-context
 * managers, the invoker, the DECP protocol, the Netty resource holder, the web context manager,
 * and the Netty server and client. For beans declared with initMethod and destroyMethod, Spring
 * calls init after injection and calls shutdown when the context closes, so their resources last
 * as long as the application.
 */
package io.gitee.declear.dec.cloud.common.config;

import io.gitee.declear.dec.cloud.common.property.HardWareInfoManager;
import io.gitee.declear.dec.cloud.common.property.PropertiesManager;
import io.gitee.declear.dec.cloud.common.remoting.DecRemoteContextManager;
import io.gitee.declear.dec.cloud.common.remoting.invoke.DecCloudInvoker;
import io.gitee.declear.dec.cloud.common.remoting.resource.DecCloudResourceManager;
import io.gitee.declear.dec.cloud.common.rpc.netty.NettyClient;
import io.gitee.declear.dec.cloud.common.rpc.netty.NettyGlobalResourceManager;
import io.gitee.declear.dec.cloud.common.rpc.netty.NettyServer;
import io.gitee.declear.dec.cloud.common.rpc.protocol.DecCloudProtocol;
import io.gitee.declear.dec.cloud.common.web.context.DecWebContextManager;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Import;

/**
 * Makes the application a dec cloud node: the beans under the names DecCloudDefinitionRegistry switches on.
 */
@AutoConfiguration
@Import(DecCloudDefinitionRegistry.class)
public class DecCloudAutoConfiguration {

    /**
     * Static, because DecCloudDefinitionRegistry fetches it while bean definitions are still being registered.
     */
    @Bean
    public static PropertiesManager propertiesManager() {
        return new PropertiesManager();
    }

    @Bean
    public HardWareInfoManager hardWareInfoManager() {
        return new HardWareInfoManager();
    }

    /**
     * init runs only after the bean's injected fields are set, so it may use the other beans;
     * shutdown runs when the context closes.
     */
    @Bean(initMethod = "init", destroyMethod = "shutdown")
    public DecCloudResourceManager decCloudResourceManager() {
        return new DecCloudResourceManager();
    }

    @Bean(initMethod = "init", destroyMethod = "shutdown")
    public DecRemoteContextManager decRemoteContextManager() {
        return new DecRemoteContextManager();
    }

    @Bean
    public DecCloudInvoker decCloudInvoker() {
        return new DecCloudInvoker();
    }

    @Bean
    public DecCloudProtocol decCloudProtocol() {
        return new DecCloudProtocol();
    }

    /**
     * It has no lifecycle of its own; its server, client and channel map are filled through its
     * setters and addClientChannel.
     */
    @Bean
    public NettyGlobalResourceManager nettyGlobalResourceManager() {
        return new NettyGlobalResourceManager();
    }

    @Bean(initMethod = "init", destroyMethod = "shutdown")
    public DecWebContextManager decWebContextManager() {
        return new DecWebContextManager();
    }

    @Bean(initMethod = "init", destroyMethod = "shutdown")
    public NettyServer nettyServer() {
        return new NettyServer();
    }

    /**
     * Created after the server, so a node listens before it registers.
     */
    @Bean(initMethod = "init", destroyMethod = "shutdown")
    @DependsOn("nettyServer")
    public NettyClient nettyClient() {
        return new NettyClient();
    }
}
