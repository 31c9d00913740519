/*
 * Starts an index and a reporting service once, shared by all tests, and checks through captured
 * console output how the service's failures reach its main index. The tests cover a report made
 * before any main index is chosen, which still arrives after a sync. They cover a failed call to a
 * stopped provider, which is reported with the provider's address, and a report to an unreachable
 * index, which doesn't throw. They also cover a throwing success callback, which sends its pack
 * just once. The second test puts back the main index it swaps out.
 */
package io.gitee.declear.dec.cloud.common.remoting;

import io.gitee.declear.common.utils.CommonUtils;
import io.gitee.declear.dec.cloud.common.constants.Constants;
import io.gitee.declear.dec.cloud.common.node.EchoService;
import io.gitee.declear.dec.cloud.common.node.TestNodeApplication;
import io.gitee.declear.dec.cloud.common.remoting.invoke.DecCloudInvoker;
import io.gitee.declear.dec.cloud.common.remoting.resource.DecCloudResource;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

import static io.gitee.declear.dec.cloud.common.node.TestNodeApplication.resources;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * A service reports the failures it could not recover from to its main index, which logs them.
 */
@ExtendWith(OutputCaptureExtension.class)
class ExceptionReportTest {

    private static ConfigurableApplicationContext index;
    private static ConfigurableApplicationContext service;
    /**
     * Uses the form host:port/instance, the same form the index prints in its log line.
     */
    private static String serviceId;

    @BeforeAll
    static void startNodes() throws Exception {
        int indexPort = TestNodeApplication.freePort();
        int servicePort = TestNodeApplication.freePort();
        index = TestNodeApplication.start("index", "index", indexPort, null);
        service = TestNodeApplication.start("service", "reporter", servicePort, "127.0.0.1:" + indexPort);
        serviceId = "127.0.0.1:" + servicePort + "/reporter";
        // Waits until the service knows an index, so that no test starts before registration.
        await().until(() -> !resources(service).getIndexMap().isEmpty());
    }

    @AfterAll
    static void stopNodes() {
        service.close();
        index.close();
    }

    @Test
    void failuresReachTheMainIndexBeforeAndAfterItIsChosen(CapturedOutput output) throws Exception {
        // Right after startup no main index has been chosen, so the report below is made before
        // one exists.
        assertNull(resources(service).getMainIndex());
        service.getBean(DecRemoteContextManager.class).pushException2Index(new IllegalStateException("early failure"));
        // Calls the private sync step by reflection, so that a main index gets chosen within the
        // test.
        ReflectionTestUtils.invokeMethod(resources(service).getRecruitProcessor(), "syncResourceListFromService");
        // The index logs the service id followed by the exception's toString.
        await().until(() -> output.getOut().contains(
                "dec cloud '" + serviceId + "' report exception: java.lang.IllegalStateException: early failure"));

        // a call to a provider whose node has stopped fails, and the failure is reported too
        int stoppedPort = TestNodeApplication.freePort();
        DecCloudResource stopped = new DecCloudResource();
        stopped.setAddress(new InetSocketAddress("127.0.0.1", stoppedPort));
        stopped.setInstance("echo");
        // A resource and an api at a port where nothing listens, so the echo call below is sent to
        // a node that isn't running.
        resources(service).putServiceCloudResource(stopped);
        resources(service).putServiceCloudApi(TestNodeApplication.echoApi(stoppedPort));

        // The call returns at once and leaves its remote context in DecRemoteContextHolder on this
        // thread.
        service.getBean(EchoService.class).echo("a", 1);
        CompletableFuture<Serializable> outcome = new CompletableFuture<>();
        DecRemoteContextHolder.getRemoteContext().onComplete(outcome::complete);
        // A failed call completes with the internal-error text as its value; the test waits at
        // most ten seconds.
        assertEquals(Constants.DEC_CLOUD_WEB_SERVER_INTERNAL_ERROR, outcome.get(10, TimeUnit.SECONDS));
        // The report names the failed api by its address and instance.
        await().until(() -> output.getOut().contains("address=/127.0.0.1:" + stoppedPort + ", instance=echo, beanClass=class"));
    }

    @Test
    void aReportThatCannotReachTheMainIndexIsNotReportedAgain() throws Exception {
        // Saved so that finally can restore the real main index for the tests that run afterwards.
        DecCloudResource mainIndex = resources(service).getMainIndex();
        DecCloudResource stoppedIndex = new DecCloudResource();
        // An index at a free port where nothing listens, so a report sent to it can't be
        // delivered.
        stoppedIndex.setAddress(new InetSocketAddress("127.0.0.1", TestNodeApplication.freePort()));
        resources(service).setMainIndex(stoppedIndex);
        try {
            // Delivery fails, yet the push must not throw.
            assertDoesNotThrow(() -> service.getBean(DecRemoteContextManager.class)
                    .pushException2Index(new IllegalStateException("lost")));
        } finally {
            resources(service).setMainIndex(mainIndex);
        }
    }

    @Test
    void aFailingSuccessCallbackSendsThePackOnce(CapturedOutput output) throws Exception {
        // A pack of type DEC_CLOUD_CODE_PROTOCOL_TYPE_12 going from service to index, carrying one
        // parameter, "sent once", which the index logs as a report.
        DecRemoteContext<Serializable> context = new DecRemoteContext<>();
        context.setId(CommonUtils.UUID());
        context.setType(Constants.DEC_CLOUD_CODE_PROTOCOL_TYPE_12);
        context.setCloudOrigin(resources(service).getCloudOrigin());
        context.setCloudDestination(resources(index).getCloudOrigin());
        List<Serializable> paramList = new ArrayList<>();
        paramList.add("sent once");
        context.setParamList(paramList);

        // The callback given to invoke throws, and the test expects that exception to come back
        // out of invoke.
        assertThrows(IllegalStateException.class, () -> service.getBean(DecCloudInvoker.class).invoke(context,
                sent -> {
                    throw new IllegalStateException("callback failed");
                }, null));
        await().until(() -> output.getOut().contains("report exception: sent once"));
        // Waits half a second more, so that a second send, if one happened, would have time to
        // appear before the count.
        Thread.sleep(500);
        // A limit of -1 keeps trailing empty strings, so the number of pieces minus one counts the
        // occurrences exactly: output ending in the phrase once splits into 2 pieces, which is 1
        // occurrence.
        assertEquals(1, output.getOut().split("report exception: sent once", -1).length - 1);
    }
}
