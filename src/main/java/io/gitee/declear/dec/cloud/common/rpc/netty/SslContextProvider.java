/*
 * Builds the two Netty TLS contexts from settings read through PropertiesManager. The server
 * always loads its own chain and key, and asks for client certificates only when a trust
 * collection is set. The client presents a certificate only when a chain path is set, and without
 * a trust collection Netty uses the JDK's default trust.
 */
package io.gitee.declear.dec.cloud.common.rpc.netty;

import io.gitee.declear.dec.cloud.common.constants.Constants;
import io.gitee.declear.dec.cloud.common.property.PropertiesManager;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.core.io.ClassPathResource;

/**
 * TLS contexts from the configured PEM files; a path with the classpath: prefix names a classpath resource.
 * Where a trust collection is set, it checks the peer.
 */
public final class SslContextProvider {

    private SslContextProvider() {
    }

    public static SslContext getServerSslContext(PropertiesManager propertiesManager) throws IOException {
        SslContextBuilder builder;
        try (InputStream keyCertChain = open(propertiesManager.getProperty(Constants.DEC_CLOUD_NETTY_SSL_SERVER_KEY_CERT_CHAIN_PATH));
             InputStream privateKey = open(propertiesManager.getProperty(Constants.DEC_CLOUD_NETTY_SSL_SERVER_PRIVATE_KEY_PATH))) {
            // Both paths must be set, and a null password means the key is not encrypted; the
            // builder parses the PEM data during the call, so the streams can close when the try
            // ends.
            builder = SslContextBuilder.forServer(keyCertChain, privateKey,
                    propertiesManager.getProperty(Constants.DEC_CLOUD_NETTY_SSL_SERVER_KEY_PASSWORD));
        }
        String trustCertCollection = propertiesManager.getProperty(Constants.DEC_CLOUD_NETTY_SSL_SERVER_TRUST_CERT_COLLECTION_PATH);
        if (trustCertCollection != null) {
            try (InputStream trust = open(trustCertCollection)) {
                // With REQUIRE, the handshake fails for a client that presents no certificate or
                // one that does not chain to this collection.
                builder.trustManager(trust).clientAuth(ClientAuth.REQUIRE);
            }
        }
        return builder.build();
    }

    public static SslContext getClientSslContext(PropertiesManager propertiesManager) throws IOException {
        SslContextBuilder builder = SslContextBuilder.forClient();
        String keyCertChainPath = propertiesManager.getProperty(Constants.DEC_CLOUD_NETTY_SSL_CLIENT_KEY_CERT_CHAIN_PATH);
        if (keyCertChainPath != null) {
            try (InputStream keyCertChain = open(keyCertChainPath);
                 InputStream privateKey = open(propertiesManager.getProperty(Constants.DEC_CLOUD_NETTY_SSL_CLIENT_PRIVATE_KEY_PATH))) {
                // The private key path is read only in this branch, so it must be set whenever the
                // chain path is.
                builder.keyManager(keyCertChain, privateKey,
                        propertiesManager.getProperty(Constants.DEC_CLOUD_NETTY_SSL_CLIENT_KEY_PASSWORD));
            }
        }
        String trustCertCollection = propertiesManager.getProperty(Constants.DEC_CLOUD_NETTY_SSL_CLIENT_TRUST_CERT_COLLECTION_PATH);
        if (trustCertCollection != null) {
            try (InputStream trust = open(trustCertCollection)) {
                builder.trustManager(trust);
            }
        }
        return builder.build();
    }

    private static InputStream open(String path) throws IOException {
        // For example, "classpath:ssl/node.pem" opens the resource ssl/node.pem, and any other
        // path is opened as a file; a missing file or resource throws an IOException.
        return path.startsWith(Constants.DEC_CLOUD_CLASSPATH_URL_PREFIX)
                ? new ClassPathResource(path.substring(Constants.DEC_CLOUD_CLASSPATH_URL_PREFIX.length())).getInputStream()
                : new FileInputStream(path);
    }
}
