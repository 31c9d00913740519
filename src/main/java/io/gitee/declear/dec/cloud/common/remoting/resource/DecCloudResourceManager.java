/*
 * Keeps this process's in-memory registry of cloud nodes and APIs: index, gateway, subordinate and
 * service resources, outbound and inbound interfaces, and the provider candidates for each
 * callable API. init must run first, because it creates every map, records this process's own
 * address and instance as cloudOrigin and builds the RecruitProcessor. Services register nodes
 * through putServiceCloudResource and their APIs through putServiceCloudApi. An API is added to
 * cloudApiMap only when its instance-and-method key is also an inbound interface. getDecCloudApi
 * turns a Method into that key and picks one provider through loadBalance, while several put
 * methods recompute an MD5 digest of their whole map after each change.
 */
package io.gitee.declear.dec.cloud.common.remoting.resource;

import io.gitee.declear.common.utils.CommonUtils;
import io.gitee.declear.common.utils.Md5Utils;
import io.gitee.declear.dec.cloud.common.annotation.DecCloudService;
import io.gitee.declear.dec.cloud.common.constants.Constants;
import io.gitee.declear.dec.cloud.common.exception.DecCloudServiceException;
import io.gitee.declear.dec.cloud.common.property.PropertiesManager;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Lombok generates getters and setters for every field, so each map, digest and processor can also
 * be read or replaced from outside.
 */
@Data
public class DecCloudResourceManager implements ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(DecCloudResourceManager.class);

    @Autowired
    private PropertiesManager propertiesManager;
    private ApplicationContext applicationContext;
    /**
     * Keyed by each resource's generateId; indexMd5 is the digest of this whole map.
     */
    private Map<String, DecCloudResource> indexMap;
    private String indexMd5;
    private DecCloudResource mainIndex;
    private Map<String, DecCloudResource> subordinateMap;
    private Long recruitInterval;
    private Map<String, DecCloudResource> gatewayMap;
    private String gatewayMd5;
    private Map<String, DecCloudResource> serviceMap;
    private String serviceMd5;
    /**
     * Instance name, then node address, then that node's resource; one inner entry for each
     * running node of a service.
     */
    private Map<String, Map<InetSocketAddress, DecCloudResource>> serviceInstanceMap;
    private Map<String, DecCloudApi> outBoundInterfaceMap;
    private String outBoundInterfaceMd5;
    private Map<String, RestfulApi> restfulApiMap;
    private String restfulApiMd5;
    private Map<String, DecCloudApi> inBoundInterfaceMap;
    /**
     * Key from generateIdWithInstanceAndMethod, without the address, so the same method served at
     * several addresses shares one list of candidates.
     */
    private Map<String, List<DecCloudApi>> cloudApiMap;
    /**
     * This process's own host address, configured port and instance name, used by isLocalInstance.
     */
    private DecCloudApi cloudOrigin;
    private DecCloudLoadBalanceProcessor decCloudLoadBalanceProcessor;
    private RecruitProcessor recruitProcessor;
    private String cloudType;

    /**
     * Every map is null until this runs, so any put or lookup before init throws
     * NullPointerException; the capacities are only sizing hints.
     */
    public void init() {
        indexMap = new ConcurrentHashMap<>(1);
        gatewayMap = new ConcurrentHashMap<>(7);
        serviceMap = new ConcurrentHashMap<>(10);
        serviceInstanceMap = new ConcurrentHashMap<>(10);
        outBoundInterfaceMap = new ConcurrentHashMap<>(10);
        inBoundInterfaceMap = new ConcurrentHashMap<>(10);
        restfulApiMap = new ConcurrentHashMap<>(10);
        cloudApiMap = new ConcurrentHashMap<>(10);
        subordinateMap = new ConcurrentHashMap<>(10);

        try {
            // The port is parsed with Integer.parseInt, so a missing or non-numeric value throws
            // NumberFormatException, which the IOException handler below does not catch.
            String port = propertiesManager.getProperty(Constants.DEC_CLOUD_PORT);
            String instance = propertiesManager.getProperty(Constants.DEC_CLOUD_INSTANCE_NAME);
            InetSocketAddress localAddress = new InetSocketAddress(CommonUtils.getLocalHostAddress().getHostAddress(), Integer.parseInt(port));
            this.cloudOrigin = new DecCloudApi();
            this.cloudOrigin.setAddress(localAddress);
            this.cloudOrigin.setInstance(instance);
        } catch (IOException e) {
            log.error("get cloudOrigin error", e);
            // Init stops here instead of leaving cloudOrigin null.
            throw new DecCloudServiceException(e);
        }
        this.cloudType = propertiesManager.getProperty(Constants.DEC_CLOUD_TYPE);

        // The processor gets this manager and the context stored by setApplicationContext, so the
        // context should be set before init.
        recruitProcessor = new RecruitProcessor(this, applicationContext);
    }

    /**
     * Does nothing when init never built the processor.
     */
    public void shutdown() {
        if (null != this.recruitProcessor) {
            this.recruitProcessor.shutdown();
        }
    }

    public DecCloudApi getDecCloudApi(Method method) {
        // When no service has registered this method, the lookup gives null, and so does loadBalance.
        return loadBalance(cloudApiMap.get(getDecCloudApiKey(method)));
    }

    private String getDecCloudApiKey(Method method) {
        DecCloudService decCloudService = method.getDeclaringClass().getAnnotation(DecCloudService.class);

        DecCloudApi cloudApi = new DecCloudApi();
        cloudApi.setInstance(decCloudService.instance());
        cloudApi.setInterfaceMethod(method.getName());
        cloudApi.setParameterTypes(method.getParameterTypes());

        return cloudApi.generateIdWithInstanceAndMethod();
    }

    /**
     * putAll merges: an equal key overwrites the old entry and nothing is removed. If hashing
     * fails, only a log line is written and the previous digest stays.
     */
    public void putDecOutBoundInterfaces(Map<String, DecCloudApi> decOutBoundInterfaceMap) {
        outBoundInterfaceMap.putAll(decOutBoundInterfaceMap);
        try {
            outBoundInterfaceMd5 = Md5Utils.generateMapMd5(outBoundInterfaceMap);
        } catch (IOException e) {
            log.error("generate outBoundInterface md5 error.");
        }
    }

    /**
     * Unlike the outbound side, no digest is kept; this map decides which announced APIs become
     * callable.
     */
    public void putDecInBoundInterfaces(Map<String, DecCloudApi> decInBoundInterfaceMap) {
        inBoundInterfaceMap.putAll(decInBoundInterfaceMap);
    }

    public void putRestfulApis(Map<String, RestfulApi> restfulApiMap) {
        this.restfulApiMap.putAll(restfulApiMap);
        try {
            restfulApiMd5 = Md5Utils.generateMapMd5(this.restfulApiMap);
        } catch (IOException e) {
            log.error("generate restfulApi md5 error.");
        }
    }

    /**
     * The entry is marked active before storing; a resource with the same generateId replaces the
     * old one.
     */
    public void putIndexCloudResource(DecCloudResource index) {
        index.setIsActive(Boolean.TRUE);
        indexMap.put(index.generateId(), index);
        try {
            indexMd5 = Md5Utils.generateMapMd5(indexMap);
        } catch (IOException e) {
            log.error("generate indexMap md5 error.");
        }
    }

    public void putGatewayCloudResource(DecCloudResource gateway) {
        gateway.setIsActive(Boolean.TRUE);
        gatewayMap.put(gateway.generateId(), gateway);
        try {
            gatewayMd5 = Md5Utils.generateMapMd5(gatewayMap);
        } catch (IOException e) {
            log.error("generate gatewayMap md5 error.");
        }
    }

    /**
     * Stored without an active flag or digest; remove with the same generateId key.
     */
    public void putSubordinateCloudResource(DecCloudResource subordinate) {
        subordinateMap.put(subordinate.generateId(), subordinate);
    }

    public void removeSubordinateCloudResource(String key) {
        subordinateMap.remove(key);
    }

    public Boolean isLocalInstance(InetSocketAddress address,String instance){
        // The whole address (host and port) and the instance are compared.
        return Objects.equals(address, this.cloudOrigin.getAddress()) && Objects.equals(instance, this.cloudOrigin.getInstance());
    }

    /**
     * A node at a new address is stored as given. For a known instance and address, the existing
     * object stays, is reactivated and gets the incoming API map merged in. For example, a node
     * that re-registers with APIs {a, b} over a stored map {a, c} ends with {a, b, c}, while
     * serviceMap holds the new object.
     */
    public void putServiceCloudResource(DecCloudResource service) {
        service.setIsActive(Boolean.TRUE);
        serviceMap.put(service.generateId(), service);
        try {
            serviceMd5 = Md5Utils.generateMapMd5(serviceMap);
        } catch (IOException e) {
            log.error("generate serviceMap md5 error.");
        }
        DecCloudResource cloudResource;
        // The first node of an instance creates that instance's address map.
        if (serviceInstanceMap.get(service.getInstance()) == null) {
            Map<InetSocketAddress, DecCloudResource> cloudResourceMap = new ConcurrentHashMap<>(100);
            cloudResourceMap.put(service.getAddress(), service);
            serviceInstanceMap.put(service.getInstance(), cloudResourceMap);
        } else {
            Map<InetSocketAddress, DecCloudResource> cloudResourceMap = serviceInstanceMap.get(service.getInstance());
            cloudResource = cloudResourceMap.get(service.getAddress());
            if (cloudResource != null) {
                cloudResource.setIsActive(Boolean.TRUE);
                // Without a map of its own, the stored node adopts the incoming object's map as it
                // is.
                if (cloudResource.getCloudApiMap() == null) {
                    cloudResource.setCloudApiMap(service.getCloudApiMap());
                } else if (service.getCloudApiMap() != null) {
                    cloudResource.getCloudApiMap().putAll(service.getCloudApiMap());
                }
            } else {
                cloudResourceMap.put(service.getAddress(), service);
            }
        }
    }

    /**
     * Expects putServiceCloudResource to have created the instance entry first; otherwise
     * cloudResourceMap is null and the next line throws NullPointerException.
     */
    public void putServiceCloudApi(DecCloudApi cloudApi) {
        Map<InetSocketAddress, DecCloudResource> cloudResourceMap = serviceInstanceMap.get(cloudApi.getInstance());
        DecCloudResource cloudResource = cloudResourceMap.get(cloudApi.getAddress());
        if (cloudResource != null) {
            if (cloudResource.getCloudApiMap() != null) {
                // Keyed by generateIdWithAddress, so the same method from different nodes stays
                // separate.
                cloudResource.getCloudApiMap().put(cloudApi.generateIdWithAddress(),cloudApi);
            }else{
                Map<String, DecCloudApi> decCloudApiMap = new ConcurrentHashMap<>(128);
                decCloudApiMap.put(cloudApi.generateIdWithAddress(),cloudApi);
                cloudResource.setCloudApiMap(decCloudApiMap);
            }
        } else {
            // An unknown address gets a new resource holding just this API; its active flag is
            // left unset.
            Map<String, DecCloudApi> decCloudApiMap = new ConcurrentHashMap<>(128);
            decCloudApiMap.put(cloudApi.generateIdWithAddress(),cloudApi);
            cloudResource = new DecCloudResource();
            cloudResource.setAddress(cloudApi.getAddress());
            cloudResource.setInstance(cloudApi.getInstance());
            cloudResource.setCloudApiMap(decCloudApiMap);
            cloudResourceMap.put(cloudApi.getAddress(),cloudResource);
        }

        putServiceCloudApiWithInBound(cloudApi);
    }

    /**
     * 服务注册的方法需要和cloud本身注册的接口有交集才录入map
     */
    private void putServiceCloudApiWithInBound(DecCloudApi cloudApi){
        // The key has no address, which lets providers at any node share one candidate list.
        String key = cloudApi.generateIdWithInstanceAndMethod();
        if (inBoundInterfaceMap.containsKey(key)){
            // A provider is listed once, however often it announces the API.
            if (CommonUtils.isNotEmpty(cloudApiMap.get(key))){
                // The duplicate check uses DecCloudApi's equals.
                if (!cloudApiMap.get(key).contains(cloudApi)) {
                    cloudApiMap.get(key).add(cloudApi);
                }
            }else{
                List<DecCloudApi> cloudApiList = new ArrayList<>();
                cloudApiList.add(cloudApi);
                cloudApiMap.put(key, cloudApiList);
            }
        }
    }

    /**
     * 负载均衡
     */
    private DecCloudApi loadBalance(List<DecCloudApi> cloudApiList) {
        // No candidate gives null.
        if (CommonUtils.isEmpty(cloudApiList)) {
            return null;
        }
        // 只有一个时直接返回，不用负载均衡了
        if (cloudApiList.size() == 1) {
            // A single candidate skips the processor.
            return cloudApiList.get(0);
        }
        // 这里被设计成懒加载，用户自定义负载均衡策略
        if (null == decCloudLoadBalanceProcessor) {
            // The bean is looked up on the first call that has several candidates, and then it is
            // cached. Without one, the first candidate is taken.
            decCloudLoadBalanceProcessor = applicationContext.getBeanProvider(DecCloudLoadBalanceProcessor.class).getIfAvailable();
            if (null == decCloudLoadBalanceProcessor) {
                return cloudApiList.get(0);
            }
        }
        // Only reached with two or more candidates and a processor bean present.
        return decCloudLoadBalanceProcessor.loadBalance(cloudApiList);
    }

    /**
     * Spring calls this because the class is ApplicationContextAware; loadBalance and
     * RecruitProcessor both use the stored context.
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
