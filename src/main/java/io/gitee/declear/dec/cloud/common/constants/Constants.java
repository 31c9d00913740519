package io.gitee.declear.dec.cloud.common.constants;

import java.util.regex.Pattern;

/**
 * base constants
 */
public interface Constants {

    /**
     * netty epoll enable key
     */
    String NETTY_EPOLL_ENABLE_KEY = "netty.epoll.enable";

    /**
     * os name
     */
    String OS_NAME_KEY = "os.name";

    /**
     * linux prefix
     */
    String OS_LINUX_PREFIX = "linux";

    /**
     * default io threads
     */
    int DEFAULT_IO_THREADS = Math.min(Runtime.getRuntime().availableProcessors() + 1, 32);

    /**
     * netty boss pool name
     */
    String EVENT_LOOP_SERVER_BOSS_POOL_NAME = "netty_server_boss";

    /**
     * netty worker pool name
     */
    String EVENT_LOOP_SERVER_WORKER_POOL_NAME = "netty_server_worker";

    /**
     * client worker pool name
     */
    String EVENT_LOOP_CLIENT_WORKER_POOL_NAME = "netty_client_worker";

    /**
     * netty epoll enable default value
     */
    String NETTY_EPOLL_ENABLE_DEFAULT_VALUE = "false";

    /**
     * default channel idle timeout
     */
    int NETTY_CHANNEL_IDLE_TIMEOUT_DEFAULT_VALUE = 60000;

    /**
     * netty server default shutdown timeout
     */
    int NETTY_SERVER_DEFAULT_SHUTDOWN_TIMEOUT = 10000;

    /**
     * netty client default connect timeout
     */
    int NETTY_CLIENT_DEFAULT_CONNECT_TIMEOUT = 3000;

    /**
     * netty client default shutdown timeout
     */
    int NETTY_CLIENT_DEFAULT_SHUTDOWN_TIMEOUT = 10000;

    /**
     * netty client heart beat timeout
     */
    int NETTY_CLIENT_DEFAULT_HEARTBEAT = 60_000;

    /**
     * dec cloud netty channel idle key
     */
    String DEC_CLOUD_NETTY_CHANNEL_IDLE_TIMEOUT_KEY = "dec.cloud.netty.channel.idle.timeout";

    /**
     * dec cloud netty client socks key
     */
    String DEC_CLOUD_NETTY_CLIENT_SOCKS_PROXY_HOST_KEY = "dec.cloud.netty.client.socks5.proxy.host";

    /**
     * dec cloud netty client socks key
     */
    String DEC_CLOUD_NETTY_CLIENT_SOCKS_PROXY_PORT_KEY = "dec.cloud.netty.client.socks5.proxy.port";

    /**
     * dec cloud netty ssl enable key
     */
    String DEC_CLOUD_NETTY_SSL_ENABLED_KEY = "dec.cloud.netty.ssl-enabled";

    /**
     * dec cloud netty ssl server key cert chain path
     */
    String DEC_CLOUD_NETTY_SSL_SERVER_KEY_CERT_CHAIN_PATH = "dec.cloud.netty.server-key-cert-chain-path";

    /**
     * dec cloud netty ssl server private key path
     */
    String DEC_CLOUD_NETTY_SSL_SERVER_PRIVATE_KEY_PATH = "dec.cloud.netty.server-private-key-path";

    /**
     * dec cloud netty ssl server trust cert collection path
     */
    String DEC_CLOUD_NETTY_SSL_SERVER_TRUST_CERT_COLLECTION_PATH = "dec.cloud.netty.server-trust-cert-collection-path";

    /**
     * dec cloud netty ssl server private key password
     */
    String DEC_CLOUD_NETTY_SSL_SERVER_KEY_PASSWORD = "dec.cloud.netty.server-key-password";


    /**
     * dec cloud netty ssl client key cert chain path
     */
    String DEC_CLOUD_NETTY_SSL_CLIENT_KEY_CERT_CHAIN_PATH = "dec.cloud.netty.client-key-cert-chain-path";

    /**
     * dec cloud netty ssl client private key path
     */
    String DEC_CLOUD_NETTY_SSL_CLIENT_PRIVATE_KEY_PATH = "dec.cloud.netty.client-private-key-path";

    /**
     * dec cloud netty ssl client trust cert collection path
     */
    String DEC_CLOUD_NETTY_SSL_CLIENT_TRUST_CERT_COLLECTION_PATH = "dec.cloud.netty.client-trust-cert-collection-path";

    /**
     * dec cloud netty ssl client private key password
     */
    String DEC_CLOUD_NETTY_SSL_CLIENT_KEY_PASSWORD = "dec.cloud.netty.client-key-password";


    /**
     * dec cloud yml
     */
    String DEC_CLOUD_YML_FILE = "dec-cloud.yml";

    /**
     * dec cloud type
     */
    String DEC_CLOUD_TYPE = "dec.cloud.type";

    /**
     * dec cloud type - index
     */
    String DEC_CLOUD_TYPE_INDEX = "index";

    /**
     * dec cloud type - service
     */
    String DEC_CLOUD_TYPE_SERVICE = "service";
    /**
     * dec cloud type - gateway
     */
    String DEC_CLOUD_TYPE_GATEWAY = "gateway";

    /**
     * dec cloud instance name
     */
    String DEC_CLOUD_INSTANCE_NAME = "dec.cloud.instance";

    /**
     * dec cloud instance context path
     */
    String DEC_CLOUD_CONTEXT_PATH = "dec.cloud.context-path";


    /**
     * dec cloud instance port
     */
    String DEC_CLOUD_PORT = "dec.cloud.port";


    /**
     * dec cloud index server url
     */
    String DEC_CLOUD_INDEX_URL = "dec.cloud.index.url";

    /**
     * dec cloud classpath url prefix
     */
    String DEC_CLOUD_CLASSPATH_URL_PREFIX = "classpath:";

    /**
     * local ip pattern
     */
    Pattern LOCAL_IP_PATTERN = Pattern.compile("127(\\.\\d{1,3}){3}$");

    /**
     * local host
     */
    String LOCAL_HOST = "localhost";

    /**
     * dec cloud remoting protocol name
     */
    String DEC_CLOUD_CODE_PROTOCOL_NAME = "DECP";

    /**
     * dec cloud remoting protocol name length
     */
    int DEC_CLOUD_CODE_PROTOCOL_NAME_LENGTH = 4;

    /**
     * dec cloud remoting protocol type
     */
    short DEC_CLOUD_CODE_PROTOCOL_TYPE_1 = 1;

    /**
     * dec cloud remoting protocol type
     */
    short DEC_CLOUD_CODE_PROTOCOL_TYPE_2 = 2;

    /**
     * dec cloud remoting protocol type
     */
    short DEC_CLOUD_CODE_PROTOCOL_TYPE_3 = 3;

    /**
     * dec cloud remoting protocol type
     */
    short DEC_CLOUD_CODE_PROTOCOL_TYPE_4 = 4;

    /**
     * dec cloud remoting protocol type
     */
    short DEC_CLOUD_CODE_PROTOCOL_TYPE_5 = 5;

    /**
     * dec cloud remoting protocol type
     */
    short DEC_CLOUD_CODE_PROTOCOL_TYPE_6 = 6;

    /**
     * dec cloud remoting protocol type
     */
    short DEC_CLOUD_CODE_PROTOCOL_TYPE_7 = 7;

    /**
     * dec cloud remoting protocol type
     */
    short DEC_CLOUD_CODE_PROTOCOL_TYPE_8 = 8;

    /**
     * dec cloud remoting protocol type
     */
    short DEC_CLOUD_CODE_PROTOCOL_TYPE_9 = 9;

    /**
     * dec cloud remoting protocol type
     */
    short DEC_CLOUD_CODE_PROTOCOL_TYPE_10 = 10;

    /**
     * dec cloud remoting protocol type
     */
    short DEC_CLOUD_CODE_PROTOCOL_TYPE_11 = 11;

    /**
     * dec cloud remoting protocol type
     */
    short DEC_CLOUD_CODE_PROTOCOL_TYPE_12 = 12;

    /**
     * dec cloud remoting protocol version - 1.0.0
     */
    String DEC_CLOUD_CODE_PROTOCOL_VERSION_1_0_0 = "1.0.0";

    /**
     * dec cloud remoting protocol version
     */
    String DEC_CLOUD_CODE_PROTOCOL_VERSION = DEC_CLOUD_CODE_PROTOCOL_VERSION_1_0_0;

    /**
     * dec cloud remoting protocol version length
     */
    int DEC_CLOUD_CODE_PROTOCOL_VERSION_LENGTH = 5;

    /**
     * dec cloud remoting protocol pack id length
     */
    int DEC_CLOUD_CODE_PROTOCOL_PACK_ID_LENGTH = 32;

    
    /**
     * web server  internal error message
     */
    String DEC_CLOUD_WEB_SERVER_INTERNAL_ERROR = "Web Server Internal Error.";

    /**
     * web server header set cookie
     */
    String DEC_CLOUD_WEB_SERVER_SET_COOKIE = "Set-Cookie";

    /**
     * web server header cookie
     */
    String DEC_CLOUD_WEB_SERVER_COOKIE = "Cookie";

    /**
     * web server header session key
     */
    String DEC_CLOUD_WEB_SERVER_SESSION_ID = "DEC_SESSION_ID";

    /**
     * web server session expire minutes
     */
    long DEC_CLOUD_WEB_SERVER_SESSION_EXPIRE_TIME_MINUTES = 30;

    /**
     * dec cloud http uri split character
     */
    char DEC_CLOUD_HTTP_URI_SPLIT_CHARACTER = '/';

}
