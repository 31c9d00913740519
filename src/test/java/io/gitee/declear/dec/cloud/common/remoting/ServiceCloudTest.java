/*
 * Runs an index node and a service node of instance echo once for the whole class and checks the
 * remote-call flow. The checks cover scanned maps at the index, registration and api announcement,
 * results and failures of calls from the index, files sent as the last argument, the choice among
 * providers, and re-registration after a restart. startService waits until the index holds the
 * service's apis and the service knows an index, so every test starts from a registered node. The
 * restart test replaces the shared service field, so tests after it use the new context.
 */
package io.gitee.declear.dec.cloud.common.remoting;

import io.gitee.declear.common.utils.CommonUtils;
import io.gitee.declear.dec.cloud.common.constants.Constants;
import io.gitee.declear.dec.cloud.common.exception.DecCloudServiceException;
import io.gitee.declear.dec.cloud.common.node.EchoService;
import io.gitee.declear.dec.cloud.common.node.TestNodeApplication;
import io.gitee.declear.dec.cloud.common.remoting.invoke.DecCloudInvoker;
import io.gitee.declear.dec.cloud.common.remoting.resource.DecCloudResource;
import io.gitee.declear.dec.cloud.common.remoting.resource.DecCloudResourceManager;
import io.gitee.declear.dec.cloud.common.rpc.protocol.DecCloudProtocol;

import java.io.File;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

import static io.gitee.declear.dec.cloud.common.node.TestNodeApplication.echoApi;
import static io.gitee.declear.dec.cloud.common.node.TestNodeApplication.resources;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * An index and a service of instance "echo": registration, announcement and remote calls.
 */
class ServiceCloudTest {

    private static int indexPort;
    /**
     * Chosen once, so a restarted service returns on the same port and the index entry keyed by
     * that address can be checked again.
     */
    private static int servicePort;
    private static ConfigurableApplicationContext index;
    private static ConfigurableApplicationContext service;

    @BeforeAll
    static void startNodes() throws Exception {
        indexPort = TestNodeApplication.freePort();
        servicePort = TestNodeApplication.freePort();
        index = TestNodeApplication.start("index", "index", indexPort, null);
        service = startService();
    }

    @AfterAll
    static void stopNodes() {
        service.close();
        index.close();
    }

    private static ConfigurableApplicationContext startService() {
        ConfigurableApplicationContext node = TestNodeApplication.start("service", "echo", servicePort, "127.0.0.1:" + indexPort);
        // Three conditions: the index holds some api, this port's entry is marked complete, and
        // the service knows an index. The wait lasts at most ten seconds.
        await().atMost(Duration.ofSeconds(10)).until(() -> !resources(index).getCloudApiMap().isEmpty()
                && isApiComplete() && !resources(node).getIndexMap().isEmpty());
        return node;
    }

    private static boolean isApiComplete() {
        // The index keeps service entries by instance name and then by address. A missing instance
        // or address makes get return null, and this line then throws.
        DecCloudResource entry = resources(index).getServiceInstanceMap().get("echo")
                .get(new InetSocketAddress("127.0.0.1", servicePort));
        // Boolean.TRUE.equals treats a null flag as not complete.
        return Boolean.TRUE.equals(entry.getIsApiComplete());
    }

    @Test
    void indexListensWithTheScannedMaps() throws Exception {
        // A plain TCP connect shows that the index's port is open.
        try (Socket socket = new Socket("127.0.0.1", indexPort)) {
            assertTrue(socket.isConnected());
        }
        DecCloudResourceManager resources = resources(index);
        // Outbound keys join the provider's class name with the signature, and inbound keys join
        // the instance with it. Restful keys are METHOD#path, with the controller's /test ahead of
        // /hello.
        assertTrue(resources.getOutBoundInterfaceMap().containsKey(
                "io.gitee.declear.dec.cloud.common.node.EchoProvider#echo(java.lang.String,int)"));
        assertTrue(resources.getInBoundInterfaceMap().containsKey("echo#echo(java.lang.String,int)"));
        assertTrue(resources.getRestfulApiMap().containsKey("GET#/test/hello"));
    }

    @Test
    void serviceStartsWhileNoIndexRuns() throws Exception {
        // The index URL points at a free port where nothing listens, so the service starts without
        // any index; try-with-resources closes it afterwards.
        try (ConfigurableApplicationContext lonely = TestNodeApplication.start("service", "lonely",
                TestNodeApplication.freePort(), "127.0.0.1:" + TestNodeApplication.freePort())) {
            assertTrue(resources(lonely).getIndexMap().isEmpty());
        }
    }

    @Test
    void registrationAndAnnouncementReachTheIndex() {
        String serviceId = "127.0.0.1:" + servicePort + "/echo";
        // The index keys service entries as host:port/instance.
        assertEquals("service", resources(index).getServiceMap().get(serviceId).getType());
        assertTrue(isApiComplete());
        // Three, the same count as EchoProvider's outbound methods.
        assertEquals(3, resources(index).getServiceInstanceMap().get("echo")
                .get(new InetSocketAddress("127.0.0.1", servicePort)).getCloudApiMap().size());
        // The key of the first index the service knows, in the form host:port/index.
        assertEquals("127.0.0.1:" + indexPort + "/index", resources(service).getIndexMap().keySet().iterator().next());
    }

    @Test
    void remoteCallBringsBackTheResultOrTheFailure() throws Exception {
        EchoService echoService = index.getBean(EchoService.class);
        // The default method runs locally, with no remote call.
        assertEquals("local x", echoService.local("x"));

        // A remote method returns null at once, and the result arrives later through the context
        // left in DecRemoteContextHolder.
        assertEquals(null, echoService.echo("ab", 3));
        // echo("ab", 3) on the provider gives "ababab".
        assertEquals("ababab", outcome(DecRemoteContextHolder.getRemoteContext()));

        echoService.fail("broken");
        DecRemoteContext<Serializable> failed = DecRemoteContextHolder.getRemoteContext();
        // A failure completes with the internal-error text, sets the back status to FAILURE and
        // keeps the failure on the context.
        assertEquals(Constants.DEC_CLOUD_WEB_SERVER_INTERNAL_ERROR, outcome(failed));
        assertEquals(DecRemoteContext.REMOTE_CONTEXT_BACK_STATUS_FAILURE, failed.getBackStatus());
        assertNotNull(failed.getFailure());
    }

    @Test
    void argumentsThatDoNotFitTheMethodComeBackAsAFailure() throws Exception {
        // "three" is a String where an int is expected, so invoking the provider's method throws
        // IllegalArgumentException, and that comes back as the failure.
        DecRemoteContext<Serializable> context = heldCallToEcho("echo(java.lang.String,int)", "ab", "three");
        index.getBean(DecCloudInvoker.class).invoke(context);
        assertEquals(Constants.DEC_CLOUD_WEB_SERVER_INTERNAL_ERROR, outcome(context));
        assertInstanceOf(IllegalArgumentException.class, context.getFailure());
    }

    @Test
    void sentFileArrivesAsTheLastArgument(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("note.txt"), "bytes of the file");
        // Only the name is passed as a parameter. sendFile adds the file's bytes as the last
        // argument, to fit file(String, byte[]); [B is the JVM name of byte[].
        DecRemoteContext<Serializable> context = heldCallToEcho("file(java.lang.String,[B)", "note.txt");
        DecCloudProtocol protocol = index.getBean(DecCloudProtocol.class);
        protocol.sendFile(context, file.toFile());
        assertEquals("note.txt: bytes of the file", outcome(context));
        // Sending a file that doesn't exist throws UncheckedIOException.
        assertThrows(UncheckedIOException.class, () -> protocol.sendFile(context, new File(dir.toFile(), "missing")));
    }

    /**
     * A call from the index to the echo service's method, held for its answer as DecCloudServiceBeanFactory holds one.
     */
    private static DecRemoteContext<Serializable> heldCallToEcho(String method, Serializable... params) {
        DecRemoteContext<Serializable> context = new DecRemoteContext<>();
        context.setId(CommonUtils.UUID());
        context.setType(Constants.DEC_CLOUD_CODE_PROTOCOL_TYPE_1);
        // The destination is the api record found under the instance, then the address, then a key
        // of the form host:port/echo#signature.
        context.setCloudDestination(resources(index).getServiceInstanceMap().get("echo")
                .get(new InetSocketAddress("127.0.0.1", servicePort)).getCloudApiMap()
                .get("127.0.0.1:" + servicePort + "/echo#" + method));
        context.setCloudOrigin(resources(index).getCloudOrigin());
        context.setParamList(new ArrayList<>(List.of(params)));
        // Empty handlers; the test reads the outcome through onComplete instead.
        context.setOnSuccess(result -> { });
        context.setOnFailure(failure -> { });
        // Registered as held, so that the answer coming back has a held context to complete.
        index.getBean(DecRemoteContextManager.class).putHoldRemoteContext(context);
        return context;
    }

    private static Serializable outcome(DecRemoteContext<Serializable> context) throws Exception {
        CompletableFuture<Serializable> outcome = new CompletableFuture<>();
        // onComplete receives the value on success or on failure, and the future turns it into a
        // blocking wait of at most ten seconds.
        context.onComplete(outcome::complete);
        return outcome.get(10, TimeUnit.SECONDS);
    }

    @Test
    void loadBalanceListsEachProviderOnceAndTakesTheFirst() throws Exception {
        // the service node knows no provider of "echo" until it is told of some
        DecCloudResourceManager resources = resources(service);
        Method echo = EchoService.class.getMethod("echo", String.class, int.class);
        // Before any api is put, the node knows no provider of echo, and the call throws with a
        // message that names it.
        DecCloudServiceException noProvider = assertThrows(DecCloudServiceException.class,
                () -> service.getBean(EchoService.class).echo("a", 1));
        assertTrue(noProvider.getMessage().contains("echo"));

        DecCloudResource provider = new DecCloudResource();
        provider.setAddress(new InetSocketAddress("127.0.0.1", 7001));
        provider.setInstance("echo");
        resources.putServiceCloudResource(provider);
        resources.putServiceCloudApi(echoApi(7001));
        // The same api put twice is stored once, so after adding 7002 the list holds two entries.
        // These entries stay on the shared service node for the tests that follow.
        resources.putServiceCloudApi(echoApi(7001));
        resources.putServiceCloudApi(echoApi(7002));
        assertEquals(2, resources.getCloudApiMap().get("echo#echo(java.lang.String,int)").size());
        // getDecCloudApi takes the first listed provider, the one at port 7001.
        assertEquals(7001, resources.getDecCloudApi(echo).getAddress().getPort());
    }

    @Test
    void anotherPortOnTheSameHostIsNotThisNode() {
        DecCloudResourceManager resources = resources(service);
        assertTrue(resources.isLocalInstance(new InetSocketAddress("127.0.0.1", servicePort), "echo"));
        // Same host and instance, but a port one higher, does not count as this node.
        assertFalse(resources.isLocalInstance(new InetSocketAddress("127.0.0.1", servicePort + 1), "echo"));
    }

    @Test
    void restartedServiceRegistersAgainAndKeepsItsApis() {
        service.close();
        // Starts again on the same port, and the index's entry for that address ends up with the
        // same three apis.
        service = startService();
        assertEquals(3, resources(index).getServiceInstanceMap().get("echo")
                .get(new InetSocketAddress("127.0.0.1", servicePort)).getCloudApiMap().size());
    }
}
