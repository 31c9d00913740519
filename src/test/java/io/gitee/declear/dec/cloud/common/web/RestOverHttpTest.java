/*
 * Sends real HTTP requests with the JDK HttpClient to an index node whose context path is "api".
 * An echo service registered with that index backs the remote call. Both nodes are started once
 * and shared. send targets the index's port, sends no body whatever the method, and adds a Cookie
 * header only when one is given. The tests cover path mapping, 404 and 500 answers, sessions kept
 * by cookie, and a response that waits for a remote result.
 */
package io.gitee.declear.dec.cloud.common.web;

import io.gitee.declear.dec.cloud.common.constants.Constants;
import io.gitee.declear.dec.cloud.common.node.TestNodeApplication;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.awaitility.Awaitility;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The controllers of a node answer plain HTTP on the node's port, under dec.cloud.context-path.
 */
class RestOverHttpTest {

    /**
     * One client serves all requests: five seconds to connect, and each request sets its own
     * ten-second timeout.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    private static ConfigurableApplicationContext index;

    private static ConfigurableApplicationContext echo;

    /**
     * Static because send builds every URI from it.
     */
    private static int indexPort;

    @BeforeAll
    static void startNodes() throws Exception {
        indexPort = TestNodeApplication.freePort();
        index = TestNodeApplication.start("index", "index", indexPort, null, "dec.cloud.context-path=api");
        echo = TestNodeApplication.start("service", "echo", TestNodeApplication.freePort(),
                "127.0.0.1:" + indexPort);
    }

    @AfterAll
    static void closeNodes() {
        // The null checks let cleanup run even if startNodes failed before creating a node.
        if (echo != null) {
            echo.close();
        }
        if (index != null) {
            index.close();
        }
    }

    private static HttpResponse<String> send(String method, String path, String cookie) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + indexPort + path))
                .timeout(Duration.ofSeconds(10)).method(method, HttpRequest.BodyPublishers.noBody());
        if (cookie != null) {
            builder.header("Cookie", cookie);
        }
        return CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void answersMappedUrisUnderContextPathAndErrorsOtherwise() throws Exception {
        // The mapped path follows the "api" prefix; the name query parameter shapes the reply.
        HttpResponse<String> hello = send("GET", "/api/test/hello?name=Ada", null);
        assertEquals(200, hello.statusCode());
        assertEquals("hello Ada", hello.body());

        assertEquals("test root", send("GET", "/api/test", null).body());
        // A path under the prefix with no mapping gets 404.
        assertEquals(404, send("GET", "/api/test/missing", null).statusCode());

        // A handler that fails gets 500 with the fixed error body.
        HttpResponse<String> boom = send("POST", "/api/test/boom", null);
        assertEquals(500, boom.statusCode());
        assertEquals(Constants.DEC_CLOUD_WEB_SERVER_INTERNAL_ERROR, boom.body());
    }

    @Test
    void keepsSessionByCookie() throws Exception {
        HttpResponse<String> first = send("GET", "/api/test/session?name=a", null);
        assertEquals("previous null", first.body());
        // Only the first request in a session gets Set-Cookie. split(";")[0] keeps the name=value
        // pair and drops the cookie attributes, giving a value fit for the Cookie header.
        String setCookie = first.headers().firstValue("Set-Cookie").orElseThrow();
        assertTrue(setCookie.startsWith(Constants.DEC_CLOUD_WEB_SERVER_SESSION_ID + "="), setCookie);
        String cookie = setCookie.split(";")[0];

        HttpResponse<String> second = send("GET", "/api/test/session?name=b", cookie);
        assertEquals("previous a", second.body());
        // Sending the cookie back reaches the same session, which reports the earlier "a" and sets
        // no new cookie.
        assertTrue(second.headers().firstValue("Set-Cookie").isEmpty());

        // With no cookie a new session starts, so nothing earlier is seen.
        assertEquals("previous null", send("GET", "/api/test/session?name=c", null).body());
    }

    @Test
    void answersWithDeferredRemoteResult() throws Exception {
        // The echo endpoint depends on the index having learned the service's cloud APIs, so the
        // test waits up to fifteen seconds. "ab" repeated twice gives "abab".
        Awaitility.await().atMost(Duration.ofSeconds(15))
                .until(() -> !TestNodeApplication.resources(index).getCloudApiMap().isEmpty());
        HttpResponse<String> response = send("GET", "/api/test/echo?text=ab", null);
        assertEquals(200, response.statusCode());
        assertEquals("abab", response.body());
    }
}
