/*
 * Tracks remote calls this node has sent and routes each incoming remote context to a handler by
 * its protocol type. Outgoing contexts wait in a concurrent map keyed by id until their reply
 * arrives; reply handlers look them up there, copy back the outcome, run callbacks and remove
 * them. Type-1 requests go to a DecRemoteContextProcessor pool. Registration, API announcement and
 * completion requests update the DecCloudResourceManager and are sent back through DecCloudInvoker
 * with a reply type. Exceptions are reported to the main index and buffered until one is known.
 * init must run before any other method, since it creates the map, buffer and processor.
 */
package io.gitee.declear.dec.cloud.common.remoting;

import io.gitee.declear.common.utils.CommonUtils;
import io.gitee.declear.dec.cloud.common.constants.Constants;
import io.gitee.declear.dec.cloud.common.property.HardWareInfoManager;
import io.gitee.declear.dec.cloud.common.remoting.invoke.DecCloudInvoker;
import io.gitee.declear.dec.cloud.common.remoting.resource.DecCloudApi;
import io.gitee.declear.dec.cloud.common.remoting.resource.DecCloudResource;
import io.gitee.declear.dec.cloud.common.remoting.resource.DecCloudResourceManager;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Lazy;

/**
 * 远程调用(远程请求和回调,远程暴露接口推送)上下文管理器
 *
 */
@Data
public class DecRemoteContextManager implements ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(DecRemoteContextManager.class);

    @Autowired
    private HardWareInfoManager hardWareInfoManager;

    /**
     * Injected through a lazy proxy, so the real resource manager is only resolved on first use.
     */
    @Lazy
    @Autowired
    private DecCloudResourceManager decCloudResourceManager;

    /**
     * Contexts this node sent and is still waiting on, keyed by context id; each entry is removed
     * by the reply handler for its type.
     */
    private Map<String, DecRemoteContext> holdContextMap;

    private DecRemoteContextProcessor contextProcessor;

    private ApplicationContext applicationContext;

    /**
     * Exceptions raised while no main index is known; they wait here until pushAllException2Index
     * sends them.
     */
    private List<RuntimeException> runtimeExceptionList;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * Must run after setApplicationContext and field injection, because the processor captures
     * both the context and the hardware manager; the capacity of 10000 only presizes the map.
     */
    public void init() {
        this.holdContextMap = new ConcurrentHashMap<>(10000);
        this.runtimeExceptionList = new CopyOnWriteArrayList<>();
        this.contextProcessor = new DecRemoteContextProcessor(applicationContext, hardWareInfoManager);
    }

    public void shutdown() {
        if (this.contextProcessor != null) {
            this.contextProcessor.shutdown();
        }
    }

    /**
     * Makes an outgoing context findable by id when its reply comes back; a second context with
     * the same id replaces the first.
     */
    public void putHoldRemoteContext(DecRemoteContext<Serializable> context) {
        holdContextMap.put(context.getId(), context);
        DecRemoteContextHolder.setRemoteContext(context);
    }

    public DecRemoteContext<Serializable> getHoldRemoteContext(String id) {
        return holdContextMap.get(id);
    }

    public void removeHoldRemoteContext(String id) {
        holdContextMap.remove(id);
    }

    /**
     * 异常推送至索引中心(只有服务实例或者网关实例才处理)
     */
    public void pushException2Index(RuntimeException exception) {
        // Only service and gateway nodes report; on any other node type the exception is dropped.
        if (Objects.equals(Constants.DEC_CLOUD_TYPE_SERVICE, decCloudResourceManager.getCloudType())
                || Objects.equals(Constants.DEC_CLOUD_TYPE_GATEWAY, decCloudResourceManager.getCloudType())) {
            //index不为空代表已经注册至了主从index实例
            if (null != decCloudResourceManager.getMainIndex()) {
                doPushException2Index(exception);
            } else {
                // No main index is known yet, so the exception is kept until
                // pushAllException2Index runs.
                runtimeExceptionList.add(exception);
            }
        }
    }

    /**
     * Intended to run once a main index is set, because doPushException2Index reads getMainIndex()
     * without checking it for null.
     */
    public void pushAllException2Index() {
        if ((Objects.equals(Constants.DEC_CLOUD_TYPE_SERVICE, decCloudResourceManager.getCloudType())
                || Objects.equals(Constants.DEC_CLOUD_TYPE_GATEWAY, decCloudResourceManager.getCloudType()))
                && CommonUtils.isNotEmpty(runtimeExceptionList)) {
            // CopyOnWriteArrayList iterates over a snapshot, so removing each element inside
            // forEach does not disturb the loop; if a push throws, the loop stops and that
            // exception and the rest stay buffered.
            runtimeExceptionList.forEach(exception -> {
                doPushException2Index(exception);
                runtimeExceptionList.remove(exception);
            });
        }
    }

    /**
     * Builds a new type-12 context with a fresh UUID, addressed to the main index's address and
     * instance, whose only parameter is the exception's toString text.
     */
    private void doPushException2Index(Exception exception) {
        DecCloudInvoker invoker = applicationContext.getBean(DecCloudInvoker.class);
        DecRemoteContext<Serializable> context = new DecRemoteContext<>();
        context.setId(CommonUtils.UUID());
        context.setType(Constants.DEC_CLOUD_CODE_PROTOCOL_TYPE_12);
        DecCloudApi cloudDestination = new DecCloudApi();
        cloudDestination.setAddress(decCloudResourceManager.getMainIndex().getAddress());
        cloudDestination.setInstance(decCloudResourceManager.getMainIndex().getInstance());
        context.setCloudDestination(cloudDestination);
        context.setCloudOrigin(decCloudResourceManager.getCloudOrigin());
        List<Serializable> paramList = new ArrayList<>();
        paramList.add(exception.toString());
        context.setParamList(paramList);
        invoker.invoke(context);
    }

    public void putProcessRemoteContext(DecRemoteContext<Serializable> context) {
        // For types 1/2, 4/5, 6/7 and 8/9, the request handler replies with the next number and
        // the reply handler releases the held context; type 12 carries exception reports, and an
        // unknown type throws IllegalStateException.
        switch (context.getType()) {
            case Constants.DEC_CLOUD_CODE_PROTOCOL_TYPE_1:
                // Runs asynchronously on the processor's pool, and the type-2 reply is sent from
                // that worker thread.
                contextProcessor.processDecRemoteContext(context);
                break;
            case Constants.DEC_CLOUD_CODE_PROTOCOL_TYPE_2:
                processRemoteContextBack(context);
                break;
            case Constants.DEC_CLOUD_CODE_PROTOCOL_TYPE_4:
                processServiceRegister(context);
                break;
            case Constants.DEC_CLOUD_CODE_PROTOCOL_TYPE_5:
                processServiceRegisterBack(context);
                break;
            case Constants.DEC_CLOUD_CODE_PROTOCOL_TYPE_6:
                processServiceAnnounceRemoteApi(context);
                break;
            case Constants.DEC_CLOUD_CODE_PROTOCOL_TYPE_7:
                processServiceAnnounceRemoteApiBack(context);
                break;
            case Constants.DEC_CLOUD_CODE_PROTOCOL_TYPE_8:
                processServiceAnnounceRemoteApiComplete(context);
                break;
            case Constants.DEC_CLOUD_CODE_PROTOCOL_TYPE_9:
                processServiceAnnounceRemoteApiCompleteBack(context);
                break;
            case Constants.DEC_CLOUD_CODE_PROTOCOL_TYPE_10:
                processRecruit(context);
                break;
            case Constants.DEC_CLOUD_CODE_PROTOCOL_TYPE_11:
                processRecruitBack(context);
                break;
            case Constants.DEC_CLOUD_CODE_PROTOCOL_TYPE_12:
                processException(context);
                break;
            default:
                throw new IllegalStateException("unsupport context type: " + context.getType());
        }
    }

    private void processServiceAnnounceRemoteApiCompleteBack(DecRemoteContext<Serializable> context) {
        String instance = decCloudResourceManager.getCloudOrigin().getInstance();
        if (Objects.equals(context.getBackStatus(), DecRemoteContext.REMOTE_CONTEXT_BACK_STATUS_SUCCESS)) {
            log.info("service '{}' announce api complete.", instance);
        } else {
            log.error("service '{}' announce api complete error.", instance, context.getFailure());
        }
        // The announce-complete exchange ends here, so the held request is released whatever the
        // status.
        this.holdContextMap.remove(context.getId());
    }

    private void processServiceAnnounceRemoteApiComplete(DecRemoteContext<Serializable> context) {
        try {
            // Finds the sender's registered instances by instance name, then its entry by address;
            // if the sender never registered, either lookup gives null, and the resulting
            // exception becomes a failure reply.
            Map<InetSocketAddress, DecCloudResource> cloudResourceMap = decCloudResourceManager.getServiceInstanceMap().get(context.getCloudOrigin().getInstance());
            cloudResourceMap.get(context.getCloudOrigin().getAddress()).setIsApiComplete(true);
            log.info("service '{}#{}' announce api complete.", context.getCloudOrigin().getAddress(), context.getCloudOrigin().getInstance());
            context.setBackStatus(DecRemoteContext.REMOTE_CONTEXT_BACK_STATUS_SUCCESS);
        } catch (Exception e) {
            context.setBackStatus(DecRemoteContext.REMOTE_CONTEXT_BACK_STATUS_FAILURE);
            context.setFailure(e);
        }

        // The same context object goes back with only its type changed, so its id still matches
        // the sender's held entry.
        DecCloudInvoker invoker = applicationContext.getBean(DecCloudInvoker.class);
        context.setType(Constants.DEC_CLOUD_CODE_PROTOCOL_TYPE_9);
        invoker.back(context);
    }

    private void processServiceAnnounceRemoteApiBack(DecRemoteContext<Serializable> context) {
        // The held context is used only for its origin in the log line.
        DecRemoteContext<Serializable> holdContext = this.holdContextMap.get(context.getId());
        if (Objects.equals(context.getBackStatus(), DecRemoteContext.REMOTE_CONTEXT_BACK_STATUS_SUCCESS)) {
            log.info("out bound service interface '{}' announce success.", holdContext.getCloudOrigin());
        } else {
            log.error("out bound service interface '{}' announce error.", holdContext.getCloudOrigin(), context.getFailure());
        }
        this.holdContextMap.remove(context.getId());
    }

    private void processServiceAnnounceRemoteApi(DecRemoteContext<Serializable> context) {
        try {
            // Any exception from storing the API is caught below and sent back as a failure
            // instead of escaping the dispatcher.
            decCloudResourceManager.putServiceCloudApi(context.getCloudOrigin());
            log.info("out bound service interface '{}' announce success.", context.getCloudOrigin());
            context.setBackStatus(DecRemoteContext.REMOTE_CONTEXT_BACK_STATUS_SUCCESS);
        } catch (Exception e) {
            context.setBackStatus(DecRemoteContext.REMOTE_CONTEXT_BACK_STATUS_FAILURE);
            context.setFailure(e);
        }

        DecCloudInvoker invoker = applicationContext.getBean(DecCloudInvoker.class);
        context.setType(Constants.DEC_CLOUD_CODE_PROTOCOL_TYPE_7);
        invoker.back(context);
    }

    private void processServiceRegisterBack(DecRemoteContext<Serializable> context) {
        // The instance logged is this node's own, since this is the reply to its own registration.
        String instance = decCloudResourceManager.getCloudOrigin().getInstance();
        if (Objects.equals(context.getBackStatus(), DecRemoteContext.REMOTE_CONTEXT_BACK_STATUS_SUCCESS)) {
            log.info("service '{}' register success.", instance);
        } else {
            log.error("service '{}' register error.", instance, context.getFailure());
            // a failed registration carries no index id
            this.holdContextMap.remove(context.getId());
            return;
        }

        //解析返回的索引实例指令，放到本地容器
        String indexId = context.getResult().toString();
        DecCloudResource indexResource = new DecCloudResource();
        String[] address = indexId.substring(0, indexId.indexOf("/")).split(":");
        indexResource.setAddress(new InetSocketAddress(address[0], Integer.parseInt(address[1])));
        indexResource.setInstance(indexId.substring(indexId.indexOf("/") + 1));
        indexResource.setType(Constants.DEC_CLOUD_TYPE_INDEX);
        decCloudResourceManager.putIndexCloudResource(indexResource);
        this.holdContextMap.remove(context.getId());
    }

    private void processServiceRegister(DecRemoteContext<Serializable> context) {
        try {
            DecCloudResource serviceResource = new DecCloudResource();
            serviceResource.setAddress(context.getCloudOrigin().getAddress());
            serviceResource.setInstance(context.getCloudOrigin().getInstance());
            //这里是获取服务资源类型
            serviceResource.setType(context.getParamList().get(0).toString());
            // Only service and gateway types are accepted; any other type throws inside the try
            // and goes back as a failure reply.
            switch (serviceResource.getType()) {
                case Constants.DEC_CLOUD_TYPE_SERVICE:
                    decCloudResourceManager.putServiceCloudResource(serviceResource);
                    break;
                case Constants.DEC_CLOUD_TYPE_GATEWAY:
                    decCloudResourceManager.putGatewayCloudResource(serviceResource);
                    break;
                default:
                    throw new IllegalStateException("unsupport dec cloud type: " + serviceResource.getType());
            }

            log.info("service '{}#{}' register success.", context.getCloudOrigin().getAddress(), context.getCloudOrigin().getInstance());
            context.setBackStatus(DecRemoteContext.REMOTE_CONTEXT_BACK_STATUS_SUCCESS);
            // Replies with this node's own id, which the registering node parses in
            // processServiceRegisterBack to record its index.
            context.setResult(decCloudResourceManager.getCloudOrigin().generateIdWithInstance());
        } catch (Exception e) {
            context.setBackStatus(DecRemoteContext.REMOTE_CONTEXT_BACK_STATUS_FAILURE);
            context.setFailure(e);
        }

        DecCloudInvoker invoker = applicationContext.getBean(DecCloudInvoker.class);
        context.setType(Constants.DEC_CLOUD_CODE_PROTOCOL_TYPE_5);
        invoker.back(context);
    }

    private void processRemoteContextBack(DecRemoteContext<Serializable> context) {
        // The outcome is copied onto the held context because the callbacks were attached to that
        // object, not to the incoming reply.
        DecRemoteContext<Serializable> holdContext = this.holdContextMap.get(context.getId());
        holdContext.setBackStatus(context.getBackStatus());
        holdContext.setResult(context.getResult());
        holdContext.setFailure(context.getFailure());
        // under the context's lock, so a promise added meanwhile by onComplete is in the list that runs below
        synchronized (holdContext) {
            holdContext.setCompleteStatus(DecRemoteContext.REMOTE_CONTEXT_COMPLETE_STATUS_COMPLETE);
        }
        // On success the result reaches both onSuccess and every onComplete; on failure onFailure
        // gets the failure, but onComplete callbacks get the internal-error constant.
        if (Objects.equals(context.getBackStatus(), DecRemoteContext.REMOTE_CONTEXT_BACK_STATUS_SUCCESS)) {
            holdContext.getOnSuccess().exec(holdContext.getResult());
            holdContext.getOnComplete().forEach(onComplete -> {
                onComplete.exec(holdContext.getResult());
            });
        } else {
            holdContext.getOnFailure().exec(holdContext.getFailure());
            holdContext.getOnComplete().forEach(onComplete -> {
                onComplete.exec(Constants.DEC_CLOUD_WEB_SERVER_INTERNAL_ERROR);
            });
        }
        this.holdContextMap.remove(context.getId());
    }

    private void processRecruit(DecRemoteContext<Serializable> context) {
        decCloudResourceManager.getRecruitProcessor().process(context);
    }

    private void processRecruitBack(DecRemoteContext<Serializable> context) {
        decCloudResourceManager.getRecruitProcessor().back(context);
    }

    private void processException(DecRemoteContext<Serializable> context) {
        // Only index nodes log reported exceptions; on other node types the report is ignored.
        if(Objects.equals(Constants.DEC_CLOUD_TYPE_INDEX, decCloudResourceManager.getCloudType())){
            log.error("dec cloud '{}' report exception: {}", context.getCloudOrigin().generateIdWithInstance(),
                    context.getParamList().get(0));
        }
    }
}
