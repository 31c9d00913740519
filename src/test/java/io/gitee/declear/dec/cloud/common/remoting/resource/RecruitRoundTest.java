/*
 * Exercises the recruit rounds of a small cluster: two index nodes, two service nodes and one
 * gateway, all in this JVM, kept in static fields shared by every test. startNodes gives both
 * indexes the address list of both. It gives the services and the gateway only the first index.
 * Each test calls round to invoke a scheduled method of a node's recruit processor reflectively on
 * the test thread, so a round runs at once rather than on its timer. The test then polls that
 * node's resource maps with Awaitility until the expected keys show up.
 */
package io.gitee.declear.dec.cloud.common.remoting.resource;

import io.gitee.declear.dec.cloud.common.node.EchoService;
import io.gitee.declear.dec.cloud.common.node.TestNodeApplication;
import io.gitee.declear.dec.cloud.common.remoting.DecRemoteContextHolder;

import java.io.Serializable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

import static io.gitee.declear.dec.cloud.common.node.TestNodeApplication.resources;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Two indexes that list each other, two services of different instances and a gateway; each round is driven
 * by calling the recruit processor's own scheduled method.
 */
class RecruitRoundTest {

    /**
     * Ids have the form host:port/instance, the same form as the keys of the resource maps the
     * tests look up.
     */
    private static String firstIndexId;
    private static String secondIndexId;
    private static String echoId;
    private static String gatewayId;
    private static ConfigurableApplicationContext firstIndex;
    private static ConfigurableApplicationContext secondIndex;
    private static ConfigurableApplicationContext echo;
    private static ConfigurableApplicationContext caller;
    private static ConfigurableApplicationContext gateway;

    @BeforeAll
    static void startNodes() throws Exception {
        // Both index ports are picked before either index starts, so each index can be given the
        // full comma-separated list holding itself and the other.
        int firstPort = TestNodeApplication.freePort();
        int secondPort = TestNodeApplication.freePort();
        String indexUrl = "127.0.0.1:" + firstPort + ",127.0.0.1:" + secondPort;
        firstIndex = TestNodeApplication.start("index", "index-1", firstPort, indexUrl);
        secondIndex = TestNodeApplication.start("index", "index-2", secondPort, indexUrl);
        firstIndexId = "127.0.0.1:" + firstPort + "/index-1";
        secondIndexId = "127.0.0.1:" + secondPort + "/index-2";
        String firstIndexUrl = "127.0.0.1:" + firstPort;
        int echoPort = TestNodeApplication.freePort();
        // The services and the gateway know only the first index's address; the second index can
        // hold them only through index rounds.
        echo = TestNodeApplication.start("service", "echo", echoPort, firstIndexUrl);
        caller = TestNodeApplication.start("service", "caller", TestNodeApplication.freePort(), firstIndexUrl);
        int gatewayPort = TestNodeApplication.freePort();
        gateway = TestNodeApplication.start("gateway", "gateway", gatewayPort, firstIndexUrl);
        echoId = "127.0.0.1:" + echoPort + "/echo";
        gatewayId = "127.0.0.1:" + gatewayPort + "/gateway";
        // Holds the tests back until the first index has both services and the gateway and echo
        // knows at least one index, so no round runs before registration has finished.
        await().until(() -> resources(firstIndex).getServiceMap().size() == 2
                && resources(firstIndex).getGatewayMap().size() == 1 && !resources(echo).getIndexMap().isEmpty());
    }

    @AfterAll
    static void stopNodes() {
        // Closes the clients first and the indexes last, the reverse of the order they were
        // started in.
        for (ConfigurableApplicationContext node : new ConfigurableApplicationContext[]{gateway, caller, echo, secondIndex, firstIndex}) {
            node.close();
        }
    }

    /**
     * ReflectionTestUtils reaches the method even when it is not public, and runs it synchronously
     * on the calling thread.
     */
    private static void round(ConfigurableApplicationContext node, String scheduledMethod) {
        ReflectionTestUtils.invokeMethod(resources(node).getRecruitProcessor(), scheduledMethod);
    }

    @Test
    void indexRoundsMakeTwoIndexesHoldEachOther() {
        // One round on each index; the test passes only once each index holds the other's id.
        round(firstIndex, "syncResourceListFromIndex");
        round(secondIndex, "syncResourceListFromIndex");
        await().until(() -> resources(firstIndex).getIndexMap().containsKey(secondIndexId)
                && resources(secondIndex).getIndexMap().containsKey(firstIndexId));
    }

    @Test
    void serviceRoundsLearnTheOthersAndCallTheirMethods() throws Exception {
        // The first round brings the caller the service and gateway entries, and only a further
        // round fills its cloud API map. The third round repeats the exchange to check for
        // duplicates.
        round(caller, "syncResourceListFromService");
        await().until(() -> resources(caller).getServiceMap().containsKey(echoId)
                && resources(caller).getGatewayMap().containsKey(gatewayId));
        round(caller, "syncResourceListFromService");
        await().until(() -> !resources(caller).getCloudApiMap().isEmpty());
        round(caller, "syncResourceListFromService");

        // Echoing "xy" twice gives "xyxy"; the result is read from the remote context that
        // DecRemoteContextHolder returns on this same thread, not from the call's return value.
        caller.getBean(EchoService.class).echo("xy", 2);
        CompletableFuture<Serializable> outcome = new CompletableFuture<>();
        DecRemoteContextHolder.getRemoteContext().onComplete(outcome::complete);
        assertEquals("xyxy", outcome.get(10, TimeUnit.SECONDS));
        Thread.sleep(500); // the third round's apis have arrived: they add no second copy
        // The key is instance#method(parameter types); exactly one entry means the repeated round
        // merged rather than appended.
        assertEquals(1, resources(caller).getCloudApiMap().get("echo#echo(java.lang.String,int)").size());
    }

    @Test
    void gatewayRoundsTakeTheRestfulApisOfTheServices() {
        // As with the caller, the gateway first learns echo's entry and only a second round brings
        // echo's RESTful APIs, keyed as METHOD#path.
        round(gateway, "syncResourceListFromGateway");
        await().until(() -> resources(gateway).getServiceMap().containsKey(echoId));
        round(gateway, "syncResourceListFromGateway");
        // The API map may still be null between rounds, so it is checked before the lookup.
        await().until(() -> resources(gateway).getServiceMap().get(echoId).getRestfulApiMap() != null
                && resources(gateway).getServiceMap().get(echoId).getRestfulApiMap().containsKey("GET#/test/hello"));
    }
}
