/*
 * Checks that TLS settings on the index decide whether a service can register with it. Every test
 * starts its own index on a free port with the TLS overrides and closes both nodes through
 * try-with-resources. A service given the same overrides must appear in the index's service map. A
 * service without them must never appear.
 */
package io.gitee.declear.dec.cloud.common.rpc.netty;

import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import static io.gitee.declear.dec.cloud.common.node.TestNodeApplication.freePort;
import static io.gitee.declear.dec.cloud.common.node.TestNodeApplication.resources;
import static io.gitee.declear.dec.cloud.common.node.TestNodeApplication.start;
import static org.awaitility.Awaitility.await;

class TlsRegistrationTest {

    /**
     * Property overrides passed to start. The certificate file serves both as the server's key
     * certificate chain and as the client's trust collection, so each side trusts what the other
     * presents.
     */
    private static final String[] TLS = {"dec.cloud.netty.ssl-enabled=true",
            "dec.cloud.netty.server-key-cert-chain-path=classpath:tls/cert.pem",
            "dec.cloud.netty.server-private-key-path=classpath:tls/key.pem",
            "dec.cloud.netty.client-trust-cert-collection-path=classpath:tls/cert.pem"};

    @Test
    void serviceWithTlsRegistersWithTlsIndex() throws Exception {
        int indexPort = freePort();
        int servicePort = freePort();
        // A null index address lets the index run alone; try-with-resources closes the service
        // before the index.
        try (ConfigurableApplicationContext index = start("index", "index", indexPort, null, TLS);
             ConfigurableApplicationContext service = start("service", "tls", servicePort, "127.0.0.1:" + indexPort,
                     TLS)) {
            // The registration key is host:port/instance; ten seconds bounds the wait.
            await().atMost(Duration.ofSeconds(10))
                    .until(() -> resources(index).getServiceMap().containsKey("127.0.0.1:" + servicePort + "/tls"));
        }
    }

    @Test
    void plainServiceCannotRegisterWithTlsIndex() throws Exception {
        int indexPort = freePort();
        try (ConfigurableApplicationContext index = start("index", "index", indexPort, null, TLS);
             ConfigurableApplicationContext service = start("service", "plain", freePort(), "127.0.0.1:" + indexPort)) {
            // during makes Awaitility require the map to stay empty for the whole two seconds, so
            // a late registration still fails the test; atMost caps the wait at three.
            await().during(Duration.ofSeconds(2)).atMost(Duration.ofSeconds(3))
                    .until(() -> resources(index).getServiceMap().isEmpty());
        }
    }
}
