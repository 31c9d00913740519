/*
 * Keeps a node's view of its peer index, service and gateway nodes, and of service APIs, in step
 * through request and reply messages that carry short recruit codes. init starts one
 * single-threaded timer for the node's cloud type, and that timer's task sends MD5 digest requests
 * through DecCloudInvoker. process handles an incoming request by its first parameter, and back
 * handles a reply by its result code. When a receiver finds a digest differs, it answers with a
 * differ code and then sends its own list to the requester as a new request; the requester merges
 * the unknown entries and replies in turn. Reply handlers read and remove the request context held
 * under the same id in DecRemoteContextManager, while the DecCloudResourceManager holds all
 * membership state. Index nodes also compare how long a sync round took and hand one subordinate
 * to a faster index.
 */
package io.gitee.declear.dec.cloud.common.remoting.resource;

import io.gitee.declear.common.utils.CommonUtils;
import io.gitee.declear.common.utils.Md5Utils;
import io.gitee.declear.common.utils.NamedThreadFactory;
import io.gitee.declear.dec.cloud.common.constants.Constants;
import io.gitee.declear.dec.cloud.common.remoting.DecRemoteContext;
import io.gitee.declear.dec.cloud.common.remoting.DecRemoteContextManager;
import io.gitee.declear.dec.cloud.common.remoting.invoke.DecCloudInvoker;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * Recruit processor
 *
 * <p> This class focus on recruit info synchronize.
 *
 * <p>Index : process synchronize action when service center boot and when meer new service center.
 * every 30s check service exist or not.
 *
 * <p> Gateway : get index list from index center.
 *
 * <p> Service : start, inform index center self data. when identify that main index exist, synchronize
 * have remote index center and other service center / gateway center data to self.
 */
public class RecruitProcessor {

    private static final Logger log = LoggerFactory.getLogger(RecruitProcessor.class);

    /**
     * One timer per role. init creates only the one whose cloud type test matches, so the other
     * fields stay null, which is why shutdown checks each before use.
     */
    private ScheduledExecutorService indexRecruitSchedule;
    private ScheduledExecutorService serviceRecruitSchedule;
    private ScheduledExecutorService gatewayRecruitSchedule;

    /**
     * Shared store of the index, service, gateway and subordinate maps, the API maps and their
     * digests. Every handler reads or writes it, and it also supplies this node's own origin,
     * cloud type, main index and recruit interval.
     */
    private DecCloudResourceManager decCloudResourceManager;
    /**
     * Looked up from Spring in init rather than passed in. Reply handlers fetch and remove held
     * request contexts from it by id.
     */
    private DecRemoteContextManager decRemoteContextManager;
    /**
     * Source of DecRemoteContextManager, fetched once in init, and of DecCloudInvoker, fetched
     * again on every send.
     */
    private ApplicationContext applicationContext;

    /**
     * Index codes: i1, i4, i6, i8, i9, i11 and i12 arrive as requests through process, and i2, i3,
     * i5, i7, i10, i13 and i14 arrive as replies through back.
     */
    private static final String RECRUIT_TYPE_I_1 = "i1";
    private static final String RECRUIT_TYPE_I_2 = "i2";
    private static final String RECRUIT_TYPE_I_3 = "i3";
    private static final String RECRUIT_TYPE_I_4 = "i4";
    private static final String RECRUIT_TYPE_I_5 = "i5";
    private static final String RECRUIT_TYPE_I_6 = "i6";
    private static final String RECRUIT_TYPE_I_7 = "i7";
    private static final String RECRUIT_TYPE_I_8 = "i8";
    private static final String RECRUIT_TYPE_I_9 = "i9";
    private static final String RECRUIT_TYPE_I_10 = "i10";
    private static final String RECRUIT_TYPE_I_11 = "i11";
    private static final String RECRUIT_TYPE_I_12 = "i12";
    private static final String RECRUIT_TYPE_I_13 = "i13";
    private static final String RECRUIT_TYPE_I_14 = "i14";

    /**
     * Service-list codes: s1 opens a digest check, s2 or s3 answers same or different, s4 carries
     * the active service ids, and s5 acknowledges them.
     */
    private static final String RECRUIT_TYPE_S_1 = "s1";
    private static final String RECRUIT_TYPE_S_2 = "s2";
    private static final String RECRUIT_TYPE_S_3 = "s3";
    private static final String RECRUIT_TYPE_S_4 = "s4";
    private static final String RECRUIT_TYPE_S_5 = "s5";

    /**
     * Gateway-list codes, which follow the same five-step pattern as the service codes: g1 check,
     * g2 same, g3 different, g4 ids and g5 acknowledgement.
     */
    private static final String RECRUIT_TYPE_G_1 = "g1";
    private static final String RECRUIT_TYPE_G_2 = "g2";
    private static final String RECRUIT_TYPE_G_3 = "g3";
    private static final String RECRUIT_TYPE_G_4 = "g4";
    private static final String RECRUIT_TYPE_G_5 = "g5";

    /**
     * Two chains of five: api1 to api5 compare and copy a service's outbound interface map, and
     * api6 to api10 do the same for its restful API map. api1, api4, api6 and api9 are requests;
     * the rest are replies.
     */
    private static final String RECRUIT_TYPE_API_1 = "api1";
    private static final String RECRUIT_TYPE_API_2 = "api2";
    private static final String RECRUIT_TYPE_API_3 = "api3";
    private static final String RECRUIT_TYPE_API_4 = "api4";
    private static final String RECRUIT_TYPE_API_5 = "api5";
    private static final String RECRUIT_TYPE_API_6 = "api6";
    private static final String RECRUIT_TYPE_API_7 = "api7";
    private static final String RECRUIT_TYPE_API_8 = "api8";
    private static final String RECRUIT_TYPE_API_9 = "api9";
    private static final String RECRUIT_TYPE_API_10 = "api10";

    /**
     * Margin in milliseconds used by processRecruitTypeI8. A peer index's timed round must be more
     * than this much shorter than this node's own before a subordinate is handed over.
     */
    private static final Long RECRUIT_INTERVAL_CORDON = 1500L;

    /**
     * Instantiates a new Recruit processor.
     *
     * @param decCloudResourceManager resource manager
     * @param applicationContext spring application context
     */
    public RecruitProcessor(DecCloudResourceManager decCloudResourceManager,
                            ApplicationContext applicationContext) {
        this.decCloudResourceManager = decCloudResourceManager;
        this.applicationContext = applicationContext;
        // init runs here, so the role's timer is already scheduled when construction returns.
        // Calling the public init again would create and schedule another executor and replace the
        // field.
        init();
    }

    /**
     * Init.
     */
    public void init() {
        // Resolved at init time, so the Spring context must already hold a DecRemoteContextManager
        // bean when the processor is built.
        this.decRemoteContextManager = applicationContext.getBean(DecRemoteContextManager.class);
        if (Objects.equals(decCloudResourceManager.getCloudType(), Constants.DEC_CLOUD_TYPE_INDEX)) {
            // The single thread means two rounds of the same role never overlap.
            // scheduleWithFixedDelay waits 60 seconds before the first run, then starts each run
            // 30 seconds after the previous one ends.
            indexRecruitSchedule = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("schedule-pool-recruit-i"));

            // As ScheduledExecutorService specifies, an exception that escapes the task cancels
            // all of its later runs, so a failing round stops the periodic sync for this role.
            indexRecruitSchedule.scheduleWithFixedDelay(
                    this::syncResourceListFromIndex, 60L, 30L, TimeUnit.SECONDS);
        }
        // Service nodes run syncResourceListFromService on the same 60-second and 30-second
        // schedule in their own named pool.
        if (Objects.equals(decCloudResourceManager.getCloudType(), Constants.DEC_CLOUD_TYPE_SERVICE)) {
            serviceRecruitSchedule = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("schedule-pool-recruit-s"));
            serviceRecruitSchedule.scheduleWithFixedDelay(
                    this::syncResourceListFromService, 60L, 30L, TimeUnit.SECONDS);
        }
        // Gateway nodes run syncResourceListFromGateway on the same schedule.
        if (Objects.equals(decCloudResourceManager.getCloudType(), Constants.DEC_CLOUD_TYPE_GATEWAY)) {
            gatewayRecruitSchedule = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("schedule-pool-recruit-g"));
            gatewayRecruitSchedule.scheduleWithFixedDelay(
                    this::syncResourceListFromGateway, 60L, 30L, TimeUnit.SECONDS);
        }
    }

    /**
     * Shutdown.
     */
    public void shutdown() {
        // shutdown lets a round already in progress finish. Under ScheduledThreadPoolExecutor's
        // default policy, pending periodic runs are dropped rather than carried on after shutdown.
        if (null != indexRecruitSchedule) {
            indexRecruitSchedule.shutdown();
        }
        if (null != serviceRecruitSchedule) {
            serviceRecruitSchedule.shutdown();
        }
        if (null != gatewayRecruitSchedule) {
            gatewayRecruitSchedule.shutdown();
        }
    }

    /**
     * Index round: ask each other index to compare index lists (i1) and service lists (s1),
     * attempt the API digest round, time these three steps, then offer that time to the other
     * indexes for rebalancing (i8).
     */
    private void syncResourceListFromIndex() {
        long startTime = System.currentTimeMillis();
        processRecruitIndexMapStart();
        processRecruitServiceMapStart();
        processRecruitServiceApiStart();
        // The wall-clock milliseconds spent in the three send steps become the recruit interval.
        // It is stored before the i8 broadcast, so that broadcast carries this round's figure.
        decCloudResourceManager.setRecruitInterval(System.currentTimeMillis() - startTime);
        processReBalanceRecruitMainIndexStart();
    }

    /**
     * Service round: pick a main index if none is set, check that it still lists this node (i12),
     * report self with the index digest (i11), send it the service and gateway digests (s1, g1),
     * then compare API digests with the other services.
     */
    private void syncResourceListFromService() {
        // Every later step reads getMainIndex, so the pick must come first. It takes the first
        // entry the index map's iterator yields; an empty index map makes next() throw
        // NoSuchElementException, which ends the scheduled task.
        if (CommonUtils.isEmpty(decCloudResourceManager.getMainIndex())) {
            Map.Entry<String, DecCloudResource> entry = decCloudResourceManager.getIndexMap().entrySet().iterator().next();
            decCloudResourceManager.setMainIndex(entry.getValue());
            // Runs only in a round where a main index had to be picked.
            decRemoteContextManager.pushAllException2Index();
        }
        processRecruitMainIndexStart();
        processRecruitIndexIndexMapStart();
        processRecruitIndexServiceMapStart();
        processRecruitIndexGatewayMapStart();
        processRecruitServiceApiStart();
    }

    /**
     * Gateway round: the same main-index pick as the service round but without the i12 check. It
     * reports self and sends index, service and gateway digests to the main index, then sends
     * restful API digests (api6) to every known service.
     */
    private void syncResourceListFromGateway() {
        if (CommonUtils.isEmpty(decCloudResourceManager.getMainIndex())) {
            Map.Entry<String, DecCloudResource> entry = decCloudResourceManager.getIndexMap().entrySet().iterator().next();
            decCloudResourceManager.setMainIndex(entry.getValue());
            decRemoteContextManager.pushAllException2Index();
        }
        processRecruitIndexIndexMapStart();
        processRecruitIndexServiceMapStart();
        processRecruitIndexGatewayMapStart();
        processRecruitRestfulApiStart();
    }

    /**
     * Entry point for incoming requests: element 0 of the parameter list is the code, and later
     * elements are the payload. Reply codes and unknown codes fall through to default and throw
     * IllegalStateException.
     */
    public void process(DecRemoteContext<Serializable> context) {
        // An empty parameter list makes get(0) throw IndexOutOfBoundsException before any
        // dispatch.
        String recruitType = context.getParamList().get(0).toString();
        switch (recruitType) {
            // i1 opens the index digest check from another index.
            case RECRUIT_TYPE_I_1 -> processRecruitTypeI1(context);
            // Receive index info list from other index, synchronize index info list.
            case RECRUIT_TYPE_I_4 -> processRecruitTypeI4(context);
            // Receive index reported by other index, add those not yet in my list.
            case RECRUIT_TYPE_I_6 -> processRecruitTypeI6(context);
            // Notify will send subordinate re-balance main index.
            case RECRUIT_TYPE_I_8 -> processRecruitTypeI8(context);
            // Receive subordinate be re-balance with self.
            case RECRUIT_TYPE_I_9 -> processRecruitTypeI9(context);
            // Receive index center report self.
            case RECRUIT_TYPE_I_11 -> processRecruitTypeI11(context);
            // Receive service center check is subordinate or not.
            case RECRUIT_TYPE_I_12 -> processRecruitTypeI12(context);

            // s1 and g1 open service and gateway digest checks, and s4 and g4 deliver the ids to
            // merge.
            case RECRUIT_TYPE_S_1 -> processRecruitTypeS1(context);
            case RECRUIT_TYPE_S_4 -> processRecruitTypeS4(context);

            case RECRUIT_TYPE_G_1 -> processRecruitTypeG1(context);
            case RECRUIT_TYPE_G_4 -> processRecruitTypeG4(context);

            // api1 and api6 open digest checks for the outbound interface map and the restful map,
            // and api4 and api9 deliver the map values.
            case RECRUIT_TYPE_API_1 -> processRecruitTypeApi1(context);
            case RECRUIT_TYPE_API_4 -> processRecruitTypeApi4(context);
            case RECRUIT_TYPE_API_6 -> processRecruitTypeApi6(context);
            case RECRUIT_TYPE_API_9 -> processRecruitTypeApi9(context);

            default -> throw new IllegalStateException("recruit process unsupport recruit type: " + recruitType);
        }
    }

    /**
     * Entry point for replies: the result set by sendRecruitBackData on the far side is the reply
     * code. Each case looks up the request held under the same id, logs it and removes it; i7 also
     * logs the ids it carried.
     */
    public void back(DecRemoteContext<Serializable> context) {
        String recruitType = context.getResult().toString();
        switch (recruitType) {
            case RECRUIT_TYPE_I_2 -> processRecruitTypeI2(context);
            case RECRUIT_TYPE_I_3 -> processRecruitTypeI3(context);
            case RECRUIT_TYPE_I_5 -> processRecruitTypeI5(context);
            case RECRUIT_TYPE_I_7 -> processRecruitTypeI7(context);
            case RECRUIT_TYPE_I_10 -> processRecruitTypeI10(context);
            case RECRUIT_TYPE_I_13 -> processRecruitTypeI13(context);
            case RECRUIT_TYPE_I_14 -> processRecruitTypeI14(context);

            case RECRUIT_TYPE_S_2 -> processRecruitTypeS2(context);
            case RECRUIT_TYPE_S_3 -> processRecruitTypeS3(context);
            case RECRUIT_TYPE_S_5 -> processRecruitTypeS5(context);

            case RECRUIT_TYPE_G_2 -> processRecruitTypeG2(context);
            case RECRUIT_TYPE_G_3 -> processRecruitTypeG3(context);
            case RECRUIT_TYPE_G_5 -> processRecruitTypeG5(context);

            case RECRUIT_TYPE_API_2 -> processRecruitTypeApi2(context);
            case RECRUIT_TYPE_API_3 -> processRecruitTypeApi3(context);
            case RECRUIT_TYPE_API_5 -> processRecruitTypeApi5(context);
            case RECRUIT_TYPE_API_7 -> processRecruitTypeApi7(context);
            case RECRUIT_TYPE_API_8 -> processRecruitTypeApi8(context);
            case RECRUIT_TYPE_API_10 -> processRecruitTypeApi10(context);
            default -> throw new IllegalStateException("recruit back unsupport recruit type: " + recruitType);
        }
    }

    /**
     * Sends i1 with this node's index digest to every index except itself. Returning from the
     * lambda for the local entry acts as a continue, so the loop goes on with the next index.
     */
    private void processRecruitIndexMapStart() {
        if (CommonUtils.isNotEmpty(decCloudResourceManager.getIndexMap())) {
            decCloudResourceManager.getIndexMap().forEach((key, index) -> {
                if (decCloudResourceManager.isLocalInstance(index.getAddress(), index.getInstance())) {
                    return;
                }
                DecCloudApi cloudDestination = new DecCloudApi();
                cloudDestination.setAddress(index.getAddress());
                cloudDestination.setInstance(index.getInstance());
                List<Serializable> paramList = new ArrayList<>();
                paramList.add(RECRUIT_TYPE_I_1);
                paramList.add(decCloudResourceManager.getIndexMd5());

                sendRecruitData(cloudDestination, paramList);
            });
        }
    }

    /**
     * Sends i12 to the main index, which answers i13 if this node is among its subordinates and
     * i14 otherwise. The caller must have set a main index first.
     */
    private void processRecruitMainIndexStart() {
        DecCloudApi cloudDestination = new DecCloudApi();
        cloudDestination.setAddress(decCloudResourceManager.getMainIndex().getAddress());
        cloudDestination.setInstance(decCloudResourceManager.getMainIndex().getInstance());
        List<Serializable> paramList = new ArrayList<>();
        paramList.add(RECRUIT_TYPE_I_12);

        sendRecruitData(cloudDestination, paramList);
    }

    /**
     * Sends i11 with the index digest to the main index. The receiver records this node as its
     * subordinate and then runs the i1 digest comparison on the same message.
     */
    private void processRecruitIndexIndexMapStart() {
        DecCloudApi cloudDestination = new DecCloudApi();
        cloudDestination.setAddress(decCloudResourceManager.getMainIndex().getAddress());
        cloudDestination.setInstance(decCloudResourceManager.getMainIndex().getInstance());
        List<Serializable> paramList = new ArrayList<>();
        paramList.add(RECRUIT_TYPE_I_11);
        paramList.add(decCloudResourceManager.getIndexMd5());

        sendRecruitData(cloudDestination, paramList);
    }

    /**
     * Same loop as processRecruitIndexMapStart, but it carries s1 and the service digest, so each
     * other index compares service lists.
     */
    private void processRecruitServiceMapStart() {
        if (CommonUtils.isNotEmpty(decCloudResourceManager.getIndexMap())) {
            decCloudResourceManager.getIndexMap().forEach((key, index) -> {
                if (decCloudResourceManager.isLocalInstance(index.getAddress(), index.getInstance())) {
                    return;
                }
                DecCloudApi cloudDestination = new DecCloudApi();
                cloudDestination.setAddress(index.getAddress());
                cloudDestination.setInstance(index.getInstance());
                List<Serializable> paramList = new ArrayList<>();
                paramList.add(RECRUIT_TYPE_S_1);
                paramList.add(decCloudResourceManager.getServiceMd5());

                sendRecruitData(cloudDestination, paramList);
            });
        }
    }

    /**
     * Service and gateway nodes send their service digest (s1) only to the main index, not to
     * every index.
     */
    private void processRecruitIndexServiceMapStart() {
        DecCloudApi cloudDestination = new DecCloudApi();
        cloudDestination.setAddress(decCloudResourceManager.getMainIndex().getAddress());
        cloudDestination.setInstance(decCloudResourceManager.getMainIndex().getInstance());
        List<Serializable> paramList = new ArrayList<>();
        paramList.add(RECRUIT_TYPE_S_1);
        paramList.add(decCloudResourceManager.getServiceMd5());

        sendRecruitData(cloudDestination, paramList);
    }

    /**
     * Sends api1 to other known services, carrying the MD5 of the API map this node holds for that
     * target. The target compares it with the digest of its own outbound interface map.
     */
    private void processRecruitServiceApiStart() {
        if (CommonUtils.isNotEmpty(decCloudResourceManager.getServiceMap())) {
            decCloudResourceManager.getServiceMap().forEach((key, service) -> {
                // Only a node whose cloud type equals the service constant gets past this test,
                // and it still skips its own entry; on any other node every entry returns here and
                // nothing is sent.
                if (!Objects.equals(decCloudResourceManager.getCloudType(), Constants.DEC_CLOUD_TYPE_SERVICE)
                        || decCloudResourceManager.isLocalInstance(service.getAddress(), service.getInstance())) {
                    return;
                }
                DecCloudApi cloudDestination = new DecCloudApi();
                cloudDestination.setAddress(service.getAddress());
                cloudDestination.setInstance(service.getInstance());
                List<Serializable> paramList = new ArrayList<>();
                paramList.add(RECRUIT_TYPE_API_1);
                // If hashing throws IOException, the error is logged and the message still goes
                // out with the code alone.
                try {
                    paramList.add(Md5Utils.generateMapMd5(service.getCloudApiMap()));
                } catch (IOException e) {
                    log.error("generate service api md5 string error.", e);
                }

                sendRecruitData(cloudDestination, paramList);
            });
        }
    }

    /**
     * Sends i8 to every other index, carrying this node's last measured recruit interval, so each
     * receiver can judge whether this index is faster by more than the margin.
     */
    private void processReBalanceRecruitMainIndexStart() {
        if (CommonUtils.isNotEmpty(decCloudResourceManager.getIndexMap())) {
            decCloudResourceManager.getIndexMap().forEach((key, index) -> {
                if (decCloudResourceManager.isLocalInstance(index.getAddress(), index.getInstance())) {
                    return;
                }
                DecCloudApi cloudDestination = new DecCloudApi();
                cloudDestination.setAddress(index.getAddress());
                cloudDestination.setInstance(index.getInstance());
                List<Serializable> paramList = new ArrayList<>();
                paramList.add(RECRUIT_TYPE_I_8);
                paramList.add(decCloudResourceManager.getRecruitInterval());

                sendRecruitData(cloudDestination, paramList);
            });
        }
    }

    /**
     * Sends g1 with the gateway digest to the main index only.
     */
    private void processRecruitIndexGatewayMapStart() {
        DecCloudApi cloudDestination = new DecCloudApi();
        cloudDestination.setAddress(decCloudResourceManager.getMainIndex().getAddress());
        cloudDestination.setInstance(decCloudResourceManager.getMainIndex().getInstance());
        List<Serializable> paramList = new ArrayList<>();
        paramList.add(RECRUIT_TYPE_G_1);
        paramList.add(decCloudResourceManager.getGatewayMd5());

        sendRecruitData(cloudDestination, paramList);
    }

    /**
     * Gateway only: for each known service, sends api6 with the digest of the restful API map held
     * for it. Unlike the other loops, this one makes no isLocalInstance test.
     */
    private void processRecruitRestfulApiStart() {
        if (CommonUtils.isNotEmpty(decCloudResourceManager.getServiceMap())) {
            decCloudResourceManager.getServiceMap().forEach((key, service) -> {
                // The type test runs for each entry, so on a node that is not a gateway the loop
                // sends nothing.
                if (Objects.equals(decCloudResourceManager.getCloudType(), Constants.DEC_CLOUD_TYPE_GATEWAY)) {
                    DecCloudApi cloudDestination = new DecCloudApi();
                    cloudDestination.setAddress(service.getAddress());
                    cloudDestination.setInstance(service.getInstance());
                    List<Serializable> paramList = new ArrayList<>();
                    paramList.add(RECRUIT_TYPE_API_6);
                    try {
                        paramList.add(Md5Utils.generateMapMd5(service.getRestfulApiMap()));
                    } catch (IOException e) {
                        log.error("generate service api md5 string error.", e);
                    }

                    sendRecruitData(cloudDestination, paramList);
                }
            });
        }
    }

    /**
     * Builds a fresh request context with a new UUID id, protocol type 10 and this node as origin.
     * The id is the key under which reply handlers later look up the held context.
     */
    private void sendRecruitData(DecCloudApi cloudDestination, List<Serializable> paramList) {
        DecCloudInvoker invoker = applicationContext.getBean(DecCloudInvoker.class);
        DecRemoteContext<Serializable> context = new DecRemoteContext<>();
        context.setId(CommonUtils.UUID());
        context.setType(Constants.DEC_CLOUD_CODE_PROTOCOL_TYPE_10);
        context.setCloudDestination(cloudDestination);
        context.setCloudOrigin(decCloudResourceManager.getCloudOrigin());
        context.setParamList(paramList);

        invoker.invoke(context);
    }

    /**
     * Turns the received request into its reply in place. The id stays the same so the requester
     * can match it, the type becomes 11, the status becomes success, and the result becomes the
     * code that back() switches on at the far side. Origin, destination and parameters are left
     * unchanged.
     */
    private void sendRecruitBackData(DecRemoteContext<Serializable> context, Serializable result) {
        DecCloudInvoker invoker = applicationContext.getBean(DecCloudInvoker.class);
        context.setType(Constants.DEC_CLOUD_CODE_PROTOCOL_TYPE_11);
        context.setBackStatus(DecRemoteContext.REMOTE_CONTEXT_BACK_STATUS_SUCCESS);
        context.setResult(result);

        invoker.back(context);
    }

    /**
     * Receive index center start synchronize index info list.
     *
     * @param context recruit remote context
     */
    private void processRecruitTypeI1(DecRemoteContext<Serializable> context) {
        // A missing digest becomes null, which matches only when the local digest is also null.
        String md5 = null == context.getParamList().get(1) ? null : context.getParamList().get(1).toString();
        // Send result back with index md5 string is same or not.
        if (Objects.equals(md5, decCloudResourceManager.getIndexMd5())) {
            sendRecruitBackData(context, RECRUIT_TYPE_I_2);
        } else {
            // The differ reply i3 goes out first, then a separate i4 request. sendRecruitBackData
            // changes only type, status and result, so getCloudOrigin still names the requester.
            sendRecruitBackData(context, RECRUIT_TYPE_I_3);
            List<Serializable> paramList = new ArrayList<>();
            paramList.add(RECRUIT_TYPE_I_4);
            decCloudResourceManager.getIndexMap().forEach((id, index) -> {
                // Objects.equals with true means a null or false active flag leaves the index out
                // of the list.
                if (Objects.equals(index.getIsActive(), true)) {
                    paramList.add(index.generateId());
                }
            });

            // Send index resource info to origin index.
            sendRecruitData(context.getCloudOrigin(), paramList);
        }
    }

    /**
     * Receive index center check index md5 string with self.(start)
     *
     * @param context recruit remote context
     */
    private void processRecruitTypeI2(DecRemoteContext<Serializable> context) {
        // Digests matched, so the exchange ends here: the held request is logged and removed.
        DecRemoteContext<Serializable> originContext = decRemoteContextManager.getHoldRemoteContext(context.getId());
        log.info("recruit: index ({}) md5 string is same as index ({}), did not do anything.",
                originContext.getCloudOrigin().generateIdWithInstance(), originContext.getCloudDestination().generateIdWithInstance());
        decRemoteContextManager.removeHoldRemoteContext(context.getId());
    }

    /**
     * Receive index center check index md5 string with self.(start)
     *
     * @param context recruit remote context
     */
    private void processRecruitTypeI3(DecRemoteContext<Serializable> context) {
        // The exchange is not over: the peer follows up with an i4 request, which arrives as a new
        // context through process.
        DecRemoteContext<Serializable> originContext = decRemoteContextManager.getHoldRemoteContext(context.getId());
        log.info("recruit: index ({}) md5 string is not same as index ({}), synchronizing start.",
                originContext.getCloudOrigin().generateIdWithInstance(), originContext.getCloudDestination().generateIdWithInstance());
        decRemoteContextManager.removeHoldRemoteContext(context.getId());
    }

    /**
     * Receive index center send index resource info list to synchronize resource.
     *
     * @param context recruit remote context
     */
    private void processRecruitTypeI4(DecRemoteContext<Serializable> context) {
        // A copy of the local index map is taken before merging. Ids in the message are removed
        // from it, so what remains is the indexes this node knows that the sender did not list.
        // The initial capacity of 1 only sizes the first table; putAll grows it.
        Map<String, DecCloudResource> indexMap = new HashMap<>(1);
        indexMap.putAll(decCloudResourceManager.getIndexMap());
        for (int i = 1; i < context.getParamList().size(); i++) {
            String indexId = context.getParamList().get(i).toString();
            if (null == decCloudResourceManager.getIndexMap().get(indexId)) {
                DecCloudResource index = new DecCloudResource();
                // An id without a slash makes substring throw StringIndexOutOfBoundsException, and
                // a non-numeric port throws NumberFormatException, which aborts the rest of the
                // merge.
                String[] address = indexId.substring(0, indexId.indexOf("/")).split(":");
                index.setAddress(new InetSocketAddress(address[0], Integer.parseInt(address[1])));
                index.setInstance(indexId.substring(indexId.indexOf("/") + 1));
                decCloudResourceManager.putIndexCloudResource(index);
            }
            // Keep only the index the origin does not know, to report them back.
            indexMap.remove(indexId);
        }
        // The i5 reply goes out before any i6 follow-up. Indexes added from this message are not
        // in the copy, so they are never reported back.
        sendRecruitBackData(context, RECRUIT_TYPE_I_5);

        // Send report index list for there is index that can not report for can not
        // communication in some cases.
        if ((Objects.equals(decCloudResourceManager.getCloudType(), Constants.DEC_CLOUD_TYPE_SERVICE)
                || Objects.equals(decCloudResourceManager.getCloudType(), Constants.DEC_CLOUD_TYPE_GATEWAY))
                && CommonUtils.isNotEmpty(indexMap)) {
            // Only active indexes of the remainder are listed. If all of them are inactive, an i6
            // carrying just the code is still sent.
            List<Serializable> paramList = new ArrayList<>();
            paramList.add(RECRUIT_TYPE_I_6);
            indexMap.forEach((id, index) -> {
                if (Objects.equals(index.getIsActive(), true)) {
                    paramList.add(id);
                }
            });

            sendRecruitData(context.getCloudOrigin(), paramList);
        }
    }

    /**
     * Receive index center send index resource info list when finish synchronize.
     *
     * @param context recruit remote context
     */
    private void processRecruitTypeI5(DecRemoteContext<Serializable> context) {
        // Ends the differ exchange begun with i3 after the peer has merged the ids.
        DecRemoteContext<Serializable> originContext = decRemoteContextManager.getHoldRemoteContext(context.getId());
        log.info("recruit: index ({}) md5 string is not same as index ({}), synchronizing end.",
                originContext.getCloudOrigin().generateIdWithInstance(), originContext.getCloudDestination().generateIdWithInstance());
        decRemoteContextManager.removeHoldRemoteContext(context.getId());
    }

    /**
     * Report origin index some index, those index is origin index know but self is unknown.
     * Maybe some case index can not communication with all other index.
     *
     * @param context recruit remote context
     */
    private void processRecruitTypeI6(DecRemoteContext<Serializable> context) {
        // Same parse and merge as processRecruitTypeI4 but without a remainder to report; the i7
        // reply lets the sender log each id it delivered.
        for (int i = 1; i < context.getParamList().size(); i++) {
            String indexId = context.getParamList().get(i).toString();
            if (null == decCloudResourceManager.getIndexMap().get(indexId)) {
                DecCloudResource index = new DecCloudResource();
                String[] address = indexId.substring(0, indexId.indexOf("/")).split(":");
                index.setAddress(new InetSocketAddress(address[0], Integer.parseInt(address[1])));
                index.setInstance(indexId.substring(indexId.indexOf("/") + 1));
                decCloudResourceManager.putIndexCloudResource(index);
            }
        }
        sendRecruitBackData(context, RECRUIT_TYPE_I_7);
    }

    /**
     * Report origin index some index, those index is origin index know but self is unknown.
     *
     * @param context recruit remote context
     */
    private void processRecruitTypeI7(DecRemoteContext<Serializable> context) {
        // Each id from position 1 of the held request is logged as reported to the destination
        // before the hold is dropped.
        DecRemoteContext<Serializable> originContext = decRemoteContextManager.getHoldRemoteContext(context.getId());
        for (int i = 1; i < originContext.getParamList().size(); i++) {
            log.info("recruit: report index ({}) to index({}) success.", originContext.getParamList().get(i),
                    originContext.getCloudDestination().generateIdWithInstance());
        }
        decRemoteContextManager.removeHoldRemoteContext(context.getId());
    }

    /**
     * Report module to other Index center has change relation with some Index remote instance.
     *
     * @param context recruit remote context
     */
    private void processRecruitTypeI8(DecRemoteContext<Serializable> context) {
        // Only an index that has timed a round of its own takes part. Example: an own interval of
        // 4000 ms gives a threshold of 4000 - 1500 = 2500, so a sender reporting 2000 gets a
        // subordinate and one reporting 2500 or more does not.
        if (CommonUtils.isNotEmpty(decCloudResourceManager.getRecruitInterval())) {
            // The payload must be a Long, as written by processReBalanceRecruitMainIndexStart; any
            // other type fails the cast.
            Long interval = (Long) context.getParamList().get(1);
            if (interval < (decCloudResourceManager.getRecruitInterval() - RECRUIT_INTERVAL_CORDON)
                    && CommonUtils.isNotEmpty(decCloudResourceManager.getSubordinateMap())) {
                List<Serializable> paramList = new ArrayList<>();
                paramList.add(RECRUIT_TYPE_I_9);
                paramList.add(context.getCloudOrigin().generateIdWithInstance());
                DecCloudApi cloudDestination = new DecCloudApi();
                // At most one subordinate moves for each i8 message: the first one the subordinate
                // map iterates. It is told the sender's id through i9 and is removed from this
                // node's subordinate map right after that send.
                Map.Entry<String, DecCloudResource> entry = decCloudResourceManager.getSubordinateMap().entrySet().iterator().next();
                cloudDestination.setAddress(entry.getValue().getAddress());
                cloudDestination.setInstance(entry.getValue().getInstance());
                sendRecruitData(cloudDestination, paramList);
                decCloudResourceManager.removeSubordinateCloudResource(entry.getKey());
            }
        }
        // The i10 reply is sent whether or not a subordinate was handed over.
        sendRecruitBackData(context, RECRUIT_TYPE_I_10);
    }

    /**
     * Notify by other index start re-balance.
     *
     * @param context recruit remote context
     */
    private void processRecruitTypeI9(DecRemoteContext<Serializable> context) {
        // Change subordinate cloud resource main index.
        String indexId = context.getParamList().get(1).toString();
        // The new main index is taken only if this node already knows that index id; otherwise the
        // main index stays as it was and only the log line runs. This handler sends no reply code.
        if (null != decCloudResourceManager.getIndexMap().get(indexId)) {
            decCloudResourceManager.setMainIndex(decCloudResourceManager.getIndexMap().get(indexId));
        }
        log.info("recruit: ({}) rebalance main index ({}) success.", context.getCloudDestination().generateIdWithInstance(),
                context.getParamList().get(1));
    }

    /**
     * Notify by other index re-balance finish.
     *
     * @param context recruit remote context
     */
    private void processRecruitTypeI10(DecRemoteContext<Serializable> context) {
        // The handed-over subordinate itself gets i9; this reply only confirms that the peer index
        // processed the i8.
        DecRemoteContext<Serializable> originContext = decRemoteContextManager.getHoldRemoteContext(context.getId());
        log.info("recruit: rebalance with index ({}) success.", originContext.getCloudDestination().generateIdWithInstance());
        decRemoteContextManager.removeHoldRemoteContext(context.getId());
    }

    /**
     * Index center receive other index center report self to it.
     *
     * @param context recruit remote context
     */
    private void processRecruitTypeI11(DecRemoteContext<Serializable> context) {
        // The sender is recorded as a subordinate of this index, built from the message origin's
        // address and instance, with its type taken from the first parameter.
        DecCloudResource subordinateCloudResource = new DecCloudResource();
        subordinateCloudResource.setAddress(context.getCloudOrigin().getAddress());
        subordinateCloudResource.setInstance(context.getCloudOrigin().getInstance());
        subordinateCloudResource.setType(context.getParamList().get(0).toString());

        // The subordinate is stored before the digest check, so the sender is listed even when the
        // digests match and no i4 follows.
        decCloudResourceManager.putSubordinateCloudResource(subordinateCloudResource);

        // Continue check md5 string for those recruit type will run when
        // RECRUIT_TYPE_I_1.
        processRecruitTypeI1(context);
    }

    /**
     * Service center check is subordinate or not.
     *
     * @param context recruit remote context
     */
    private void processRecruitTypeI12(DecRemoteContext<Serializable> context) {
        // Nothing is stored here; the resource only forms the generateId key for the subordinate
        // map lookup.
        DecCloudResource subordinateCloudResource = new DecCloudResource();
        subordinateCloudResource.setAddress(context.getCloudOrigin().getAddress());
        subordinateCloudResource.setInstance(context.getCloudOrigin().getInstance());
        subordinateCloudResource.setType(context.getParamList().get(0).toString());

        // If main index subordinate exist return normal recruit type, otherwise fix recruit type.
        if (null != decCloudResourceManager.getSubordinateMap().get(subordinateCloudResource.generateId())) {
            // i13 answers that the sender is listed as a subordinate; i14 answers that it is not.
            sendRecruitBackData(context, RECRUIT_TYPE_I_13);
        } else {
            sendRecruitBackData(context, RECRUIT_TYPE_I_14);
        }
    }

    /**
     * Index center do nothing when identify service can find main index subordinate exist.
     *
     * @param context recruit remote context
     */
    private void processRecruitTypeI13(DecRemoteContext<Serializable> context) {
        // The main index still lists this node, so nothing changes.
        DecRemoteContext<Serializable> originContext = decRemoteContextManager.getHoldRemoteContext(context.getId());
        log.info("recruit: main index({}) subordinate normal, did not do anything."
                , originContext.getCloudDestination().generateIdWithInstance());
        decRemoteContextManager.removeHoldRemoteContext(context.getId());
    }

    /**
     * Index center do fix action when identify service can find main index subordinate not exist.
     *
     * @param context recruit remote context
     */
    private void processRecruitTypeI14(DecRemoteContext<Serializable> context) {
        // Only logs and clears the held request; nothing else in this method reacts to the missing
        // subordinate entry.
        DecRemoteContext<Serializable> originContext = decRemoteContextManager.getHoldRemoteContext(context.getId());
        log.info("recruit: main index({}) subordinate fix success.",
                originContext.getCloudDestination().generateIdWithInstance());
        decRemoteContextManager.removeHoldRemoteContext(context.getId());
    }

    /**
     * Receive Service center start synchronize service info list.
     *
     * @param context recruit remote context
     */
    private void processRecruitTypeS1(DecRemoteContext<Serializable> context) {
        // Same pattern as processRecruitTypeI1 over the service map: a matching digest ends with
        // s2, and a different one ends with s3 followed by an s4 request listing the active
        // service ids.
        String md5 = null == context.getParamList().get(1) ? null : context.getParamList().get(1).toString();
        if (Objects.equals(md5, decCloudResourceManager.getServiceMd5())) {
            sendRecruitBackData(context, RECRUIT_TYPE_S_2);
        } else {
            sendRecruitBackData(context, RECRUIT_TYPE_S_3);
            List<Serializable> paramList = new ArrayList<>();
            paramList.add(RECRUIT_TYPE_S_4);
            decCloudResourceManager.getServiceMap().forEach((id, service) -> {
                if (Objects.equals(service.getIsActive(), true)) {
                    paramList.add(service.generateId());
                }
            });
            sendRecruitData(context.getCloudOrigin(), paramList);
        }
    }

    /**
     * Service center check service md5 string with self.(start)
     *
     * @param context recruit remote context
     */
    private void processRecruitTypeS2(DecRemoteContext<Serializable> context) {
        // Service digests matched, so the held s1 request is logged and removed.
        DecRemoteContext<Serializable> originContext = decRemoteContextManager.getHoldRemoteContext(context.getId());
        log.info("recruit: ({}) service map md5 is same as ({}), did not do anything.", originContext.getCloudOrigin().generateIdWithInstance(),
                originContext.getCloudDestination().generateIdWithInstance());
        decRemoteContextManager.removeHoldRemoteContext(context.getId());
    }

    /**
     * Service center check service md5 string with self.(start)
     *
     * @param context recruit remote context
     */
    private void processRecruitTypeS3(DecRemoteContext<Serializable> context) {
        // The s4 request with the service ids follows as a new context.
        DecRemoteContext<Serializable> originContext = decRemoteContextManager.getHoldRemoteContext(context.getId());
        log.info("recruit: ({}) service map md5 is not same as ({}), synchronizing start.",
                originContext.getCloudOrigin().generateIdWithInstance(), originContext.getCloudDestination().generateIdWithInstance());
        decRemoteContextManager.removeHoldRemoteContext(context.getId());
    }

    /**
     * Service center receive other service center report self some instance.
     *
     * @param context recruit remote context
     */
    private void processRecruitTypeS4(DecRemoteContext<Serializable> context) {
        // Unknown service ids are parsed as host:port/instance like index ids and stored with the
        // service type. Known ids are not changed, and nothing is removed for local services
        // missing from the list.
        for (int i = 1; i < context.getParamList().size(); i++) {
            String serviceId = context.getParamList().get(i).toString();
            if (null == decCloudResourceManager.getServiceMap().get(serviceId)) {
                DecCloudResource service = new DecCloudResource();
                String[] address = serviceId.substring(0, serviceId.indexOf("/")).split(":");
                service.setAddress(new InetSocketAddress(address[0], Integer.parseInt(address[1])));
                service.setInstance(serviceId.substring(serviceId.indexOf("/") + 1));
                service.setType(Constants.DEC_CLOUD_TYPE_SERVICE);
                decCloudResourceManager.putServiceCloudResource(service);
            }
        }
        sendRecruitBackData(context, RECRUIT_TYPE_S_5);
    }

    /**
     * Service center check service md5 end.
     *
     * @param context recruit remote context
     */
    private void processRecruitTypeS5(DecRemoteContext<Serializable> context) {
        // Ends the service-list exchange after the peer has merged the ids.
        DecRemoteContext<Serializable> originContext = decRemoteContextManager.getHoldRemoteContext(context.getId());
        log.info("recruit: ({}) service map md5 is not same as ({}), synchronizing end.",
                originContext.getCloudOrigin().generateIdWithInstance(), originContext.getCloudDestination().generateIdWithInstance());
        decRemoteContextManager.removeHoldRemoteContext(context.getId());
    }

    /**
     * Receive Gateway center start synchronize gateway info list.
     *
     * @param context recruit remote context
     */
    private void processRecruitTypeG1(DecRemoteContext<Serializable> context) {
        // Same pattern over the gateway map: a matching digest ends with g2, and a different one
        // ends with g3 and a g4 request listing the active gateway ids.
        String md5 = null == context.getParamList().get(1) ? null : context.getParamList().get(1).toString();
        if (Objects.equals(md5, decCloudResourceManager.getGatewayMd5())) {
            sendRecruitBackData(context, RECRUIT_TYPE_G_2);
        } else {
            sendRecruitBackData(context, RECRUIT_TYPE_G_3);
            List<Serializable> paramList = new ArrayList<>();
            paramList.add(RECRUIT_TYPE_G_4);
            decCloudResourceManager.getGatewayMap().forEach((id, gateway) -> {
                if (Objects.equals(gateway.getIsActive(), true)) {
                    paramList.add(gateway.generateId());
                }
            });
            sendRecruitData(context.getCloudOrigin(), paramList);
        }
    }

    /**
     * Gateway center check gateway md5 string with self.(start)
     *
     * @param context recruit remote context
     */
    private void processRecruitTypeG2(DecRemoteContext<Serializable> context) {
        // Gateway digests matched, so the held g1 request is logged and removed.
        DecRemoteContext<Serializable> originContext = decRemoteContextManager.getHoldRemoteContext(context.getId());
        log.info("recruit: ({}) gateway map md5 is same as ({}), did not do anything.",
                originContext.getCloudOrigin().generateIdWithInstance(), originContext.getCloudDestination().generateIdWithInstance());
        decRemoteContextManager.removeHoldRemoteContext(context.getId());
    }

    /**
     * Gateway center check gateway md5 string with self.(start)
     *
     * @param context recruit remote context
     */
    private void processRecruitTypeG3(DecRemoteContext<Serializable> context) {
        // The g4 request with the gateway ids follows as a new context.
        DecRemoteContext<Serializable> originContext = decRemoteContextManager.getHoldRemoteContext(context.getId());
        log.info("recruit: ({}) gateway map md5 is not same as ({}), synchronizing start.",
                originContext.getCloudOrigin().generateIdWithInstance(), originContext.getCloudDestination().generateIdWithInstance());
        decRemoteContextManager.removeHoldRemoteContext(context.getId());
    }

    /**
     * Gateway center receive other gateway center report self some instance.
     *
     * @param context recruit remote context
     */
    private void processRecruitTypeG4(DecRemoteContext<Serializable> context) {
        // Unknown gateway ids are parsed as host:port/instance and stored with the gateway type;
        // known ids stay as they are.
        for (int i = 1; i < context.getParamList().size(); i++) {
            String gatewayId = context.getParamList().get(i).toString();
            if (null == decCloudResourceManager.getGatewayMap().get(gatewayId)) {
                DecCloudResource gateway = new DecCloudResource();
                String[] address = gatewayId.substring(0, gatewayId.indexOf("/")).split(":");
                gateway.setAddress(new InetSocketAddress(address[0], Integer.parseInt(address[1])));
                gateway.setInstance(gatewayId.substring(gatewayId.indexOf("/") + 1));
                gateway.setType(Constants.DEC_CLOUD_TYPE_GATEWAY);
                decCloudResourceManager.putGatewayCloudResource(gateway);
            }
        }
        sendRecruitBackData(context, RECRUIT_TYPE_G_5);
    }

    /**
     * Gateway center check gateway md5 end.
     *
     * @param context recruit remote context
     */
    private void processRecruitTypeG5(DecRemoteContext<Serializable> context) {
        // Ends the gateway-list exchange after the peer has merged the ids.
        DecRemoteContext<Serializable> originContext = decRemoteContextManager.getHoldRemoteContext(context.getId());
        log.info("recruit: ({}) gateway map md5 is not same as ({}), synchronizing end.",
                originContext.getCloudOrigin().generateIdWithInstance(), originContext.getCloudDestination().generateIdWithInstance());
        decRemoteContextManager.removeHoldRemoteContext(context.getId());
    }

    /**
     * Answers api1 from another service. On a difference, the values of this node's outbound
     * interface map go back in api4, not their ids; an empty map sends the code alone.
     */
    private void processRecruitTypeApi1(DecRemoteContext<Serializable> context) {
        String md5 = null == context.getParamList().get(1) ? null : context.getParamList().get(1).toString();
        // Send result back with outbound interface map md5 string is same or not.
        if (Objects.equals(md5, decCloudResourceManager.getOutBoundInterfaceMd5())) {
            sendRecruitBackData(context, RECRUIT_TYPE_API_2);
        } else {
            sendRecruitBackData(context, RECRUIT_TYPE_API_3);
            List<Serializable> paramList = new ArrayList<>();
            paramList.add(RECRUIT_TYPE_API_4);
            if (CommonUtils.isNotEmpty(decCloudResourceManager.getOutBoundInterfaceMap())) {
                decCloudResourceManager.getOutBoundInterfaceMap().forEach(
                        (id, api) -> paramList.add(api)
                );
            }

            // Send outbound interface info to origin for it start synchronize.
            sendRecruitData(context.getCloudOrigin(), paramList);
        }
    }

    /**
     * Service center give api info to index center.
     *
     * @param context recruit remote context
     */
    private void processRecruitTypeApi2(DecRemoteContext<Serializable> context) {
        // The API digests matched, so the held api1 request is logged and removed.
        DecRemoteContext<Serializable> originContext = decRemoteContextManager.getHoldRemoteContext(context.getId());
        log.info("recruit: ({}) service api md5 is same as ({}), did not do anything.",
                originContext.getCloudOrigin().generateIdWithInstance(), originContext.getCloudDestination().generateIdWithInstance());
        decRemoteContextManager.removeHoldRemoteContext(context.getId());
    }

    /**
     * Service center give api info to index center.
     *
     * @param context recruit remote context
     */
    private void processRecruitTypeApi3(DecRemoteContext<Serializable> context) {
        // The api4 request with the API objects follows as a new context.
        DecRemoteContext<Serializable> originContext = decRemoteContextManager.getHoldRemoteContext(context.getId());
        log.info("recruit: ({}) service api md5 is same as ({}), synchronizing start.",
                originContext.getCloudOrigin().generateIdWithInstance(), originContext.getCloudDestination().generateIdWithInstance());
        decRemoteContextManager.removeHoldRemoteContext(context.getId());
    }

    /**
     * Service center give api info to index center.
     *
     * @param context recruit remote context
     */
    private void processRecruitTypeApi4(DecRemoteContext<Serializable> context) {
        // A message with only the code changes nothing, so the map held for a sender with no
        // outbound interfaces keeps whatever it held before.
        if (context.getParamList().size() > 1) {
            Map<String, DecCloudApi> decCloudApiMap = new ConcurrentHashMap<>(10);
            for (int i = 1; i < context.getParamList().size(); i++) {
                Serializable api = context.getParamList().get(i);
                // Entries that are not DecCloudApi are skipped. Keys come from
                // generateIdWithAddress, so of two apis with the same key the later one stays.
                if (api instanceof DecCloudApi) {
                    decCloudApiMap.put(((DecCloudApi) api).generateIdWithAddress(), (DecCloudApi) api);
                }
            }
            // The owning service is found by the sender's id with instance. If this node does not
            // know that service, no map is attached, but the apis are still passed on through
            // putServiceCloudApi.
            DecCloudResource service = decCloudResourceManager.getServiceMap()
                    .get(context.getCloudOrigin().generateIdWithInstance());
            if (null != service) {
                service.setCloudApiMap(decCloudApiMap);
            }
            // Hand each api on to the map that getDecCloudApi reads.
            decCloudApiMap.values().forEach(decCloudResourceManager::putServiceCloudApi);
        }
        sendRecruitBackData(context, RECRUIT_TYPE_API_5);
    }

    /**
     * Service center give api info to index center. End.
     *
     * @param context recruit remote context
     */
    private void processRecruitTypeApi5(DecRemoteContext<Serializable> context) {
        // Ends the interface-map exchange once the peer has stored the apis.
        DecRemoteContext<Serializable> originContext = decRemoteContextManager.getHoldRemoteContext(context.getId());
        log.info("recruit: ({}) service api md5 is same as ({}), synchronizing end.",
                originContext.getCloudOrigin().generateIdWithInstance(), originContext.getCloudDestination().generateIdWithInstance());
        decRemoteContextManager.removeHoldRemoteContext(context.getId());
    }

    /**
     * Service center give restful api info to gateway center.
     *
     * @param context recruit remote context
     */
    private void processRecruitTypeApi6(DecRemoteContext<Serializable> context) {
        // Answers a gateway's api6: compares the digest with this node's restful API map and
        // replies api7 or api8. On a difference it then sends api9 with the RestfulApi values, or
        // the code alone if the map is empty.
        String md5 = null == context.getParamList().get(1) ? null : context.getParamList().get(1).toString();
        // Send result back with restful api map md5 string is same or not.
        if (Objects.equals(md5, decCloudResourceManager.getRestfulApiMd5())) {
            sendRecruitBackData(context, RECRUIT_TYPE_API_7);
        } else {
            sendRecruitBackData(context, RECRUIT_TYPE_API_8);
            List<Serializable> paramList = new ArrayList<>();
            paramList.add(RECRUIT_TYPE_API_9);
            if (CommonUtils.isNotEmpty(decCloudResourceManager.getRestfulApiMap())) {
                decCloudResourceManager.getRestfulApiMap().forEach(
                        (id, api) -> paramList.add(api)
                );
            }

            // Send restful api info to origin for it start synchronize.
            sendRecruitData(context.getCloudOrigin(), paramList);
        }
    }

    /**
     * Service center give restful api info to gateway center.
     *
     * @param context recruit remote context
     */
    private void processRecruitTypeApi7(DecRemoteContext<Serializable> context) {
        // The restful digests matched, so the held api6 request is logged and removed.
        DecRemoteContext<Serializable> originContext = decRemoteContextManager.getHoldRemoteContext(context.getId());
        log.info("recruit: ({}) restful api md5 is same as ({}), did not do anything.",
                originContext.getCloudOrigin().generateIdWithInstance(), originContext.getCloudDestination().generateIdWithInstance());
        decRemoteContextManager.removeHoldRemoteContext(context.getId());
    }

    /**
     * Service center give restful api info to gateway center.
     *
     * @param context recruit remote context
     */
    private void processRecruitTypeApi8(DecRemoteContext<Serializable> context) {
        // The api9 request with the RestfulApi objects follows as a new context.
        DecRemoteContext<Serializable> originContext = decRemoteContextManager.getHoldRemoteContext(context.getId());
        log.info("recruit: ({}) restful api md5 is same as ({}), synchronizing start.",
                originContext.getCloudOrigin().generateIdWithInstance(), originContext.getCloudDestination().generateIdWithInstance());
        decRemoteContextManager.removeHoldRemoteContext(context.getId());
    }

    /**
     * Service center give restful api info to gateway center.
     *
     * @param context recruit remote context
     */
    private void processRecruitTypeApi9(DecRemoteContext<Serializable> context) {
        // Works like processRecruitTypeApi4 but keys entries by RestfulApi.generateId and only
        // attaches the map to the owning service. No other store is updated, so a sender this node
        // does not know leaves the received map unused.
        if (context.getParamList().size() > 1) {
            Map<String, RestfulApi> restfulApiMap = new ConcurrentHashMap<>(10);
            for (int i = 1; i < context.getParamList().size(); i++) {
                Serializable api = context.getParamList().get(i);
                if (api instanceof RestfulApi) {
                    restfulApiMap.put(((RestfulApi) api).generateId(), (RestfulApi) api);
                }
            }
            DecCloudResource service = decCloudResourceManager.getServiceMap()
                    .get(context.getCloudOrigin().generateIdWithInstance());
            if (null != service) {
                service.setRestfulApiMap(restfulApiMap);
            }
        }
        sendRecruitBackData(context, RECRUIT_TYPE_API_10);
    }

    /**
     * Service center give restful api info to gateway center. End.
     *
     * @param context recruit remote context
     */
    private void processRecruitTypeApi10(DecRemoteContext<Serializable> context) {
        // Ends the restful-map exchange once the gateway has attached the received map.
        DecRemoteContext<Serializable> originContext = decRemoteContextManager.getHoldRemoteContext(context.getId());
        log.info("recruit: ({}) restful api md5 is same as ({}), synchronizing end.",
                originContext.getCloudOrigin().generateIdWithInstance(), originContext.getCloudDestination().generateIdWithInstance());
        decRemoteContextManager.removeHoldRemoteContext(context.getId());
    }

}
