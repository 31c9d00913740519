/*
 * Scans the auto-configuration packages on the classpath and registers a bean definition for each
 * class annotated with DecCloudService or RestController. While registering, it records three
 * maps: outbound and inbound DecCloudApi entries and RestfulApi entries with fully built URIs.
 * Spring calls the aware setters first, then postProcessBeanDefinitionRegistry fills the maps, and
 * postProcessAfterInitialization later hands those maps to the resource and web context managers
 * as those beans finish initializing. When the beans named nettyServer and nettyClient initialize,
 * it starts the server on the configured port, records index peers, and registers this instance
 * with each configured index.
 */
package io.gitee.declear.dec.cloud.common.config;

import io.gitee.declear.common.utils.CommonUtils;
import io.gitee.declear.dec.cloud.common.annotation.DecCloudInBound;
import io.gitee.declear.dec.cloud.common.annotation.DecCloudOutBound;
import io.gitee.declear.dec.cloud.common.annotation.DecCloudService;
import io.gitee.declear.dec.cloud.common.config.spring.DecCloudServiceBeanFactory;
import io.gitee.declear.dec.cloud.common.config.spring.web.DecHttpRequestObjectFactory;
import io.gitee.declear.dec.cloud.common.config.spring.web.DecHttpResponseObjectFactory;
import io.gitee.declear.dec.cloud.common.config.spring.web.DecHttpSessionObjectFactory;
import io.gitee.declear.dec.cloud.common.constants.Constants;
import io.gitee.declear.dec.cloud.common.exception.DecCloudServiceException;
import io.gitee.declear.dec.cloud.common.property.PropertiesManager;
import io.gitee.declear.dec.cloud.common.remoting.DecRemoteContext;
import io.gitee.declear.dec.cloud.common.remoting.invoke.DecCloudInvoker;
import io.gitee.declear.dec.cloud.common.remoting.resource.DecCloudApi;
import io.gitee.declear.dec.cloud.common.remoting.resource.DecCloudResource;
import io.gitee.declear.dec.cloud.common.remoting.resource.DecCloudResourceManager;
import io.gitee.declear.dec.cloud.common.remoting.resource.RestfulApi;
import io.gitee.declear.dec.cloud.common.rpc.netty.NettyServer;
import io.gitee.declear.dec.cloud.common.web.DecHttpRequest;
import io.gitee.declear.dec.cloud.common.web.DecHttpResponse;
import io.gitee.declear.dec.cloud.common.web.DecHttpSession;
import io.gitee.declear.dec.cloud.common.web.bind.annotation.RequestMapping;
import io.gitee.declear.dec.cloud.common.web.bind.annotation.RestController;
import io.gitee.declear.dec.cloud.common.web.context.DecWebContextManager;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.boot.autoconfigure.AutoConfigurationPackages;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternUtils;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.util.ClassUtils;

/**
 * Get the auto-configuration packages,
 * then use Spring's API to scan all class with DecXXX annotation in these packages.
 */
@Configuration(proxyBeanMethods = false)
public class DecCloudDefinitionRegistry implements BeanDefinitionRegistryPostProcessor,
        ResourceLoaderAware,
        ApplicationContextAware,
        BeanPostProcessor {
    /**
     * Only used by scanPackages to log scan failures, which are not rethrown.
     */
    private static final Logger log = LoggerFactory.getLogger(DecCloudDefinitionRegistry.class);
    /** The path that scan all class in a package */
    private static final String PATTERN_ALL_CLASS = "/**/*.class";
    /**
     * Set by setApplicationContext before any post-processing callback runs, and read by nearly
     * every method here for the environment, class loader and beans.
     */
    private ApplicationContext applicationContext;
    /**
     * Both this and metadataReaderFactory are built from the resource loader in setResourceLoader,
     * and scanPackages depends on them being set.
     */
    private ResourcePatternResolver resourcePatternResolver;
    private MetadataReaderFactory metadataReaderFactory;
    /**
     * Filled during definition registration and read later in initCloudService, where its values
     * are modified in place before being announced. Concurrent maps are used because the same
     * instances are passed on to other beans.
     */
    private final Map<String, DecCloudApi> decOutBoundInterfaceMap = new ConcurrentHashMap<>();
    /**
     * Keyed by the instance-and-method id, so a second method producing the same id replaces the
     * earlier entry.
     */
    private final Map<String, DecCloudApi> decInBoundInterfaceMap = new ConcurrentHashMap<>();
    /**
     * Shared by reference with both DecCloudResourceManager and DecWebContextManager in
     * postProcessAfterInitialization.
     */
    private final Map<String, RestfulApi> restfulApiMap = new ConcurrentHashMap<>();

    /**
     * Takes no arguments; every dependency arrives later through the aware setters.
     */
    public DecCloudDefinitionRegistry() {
    }

    /**
     * Dec-Cloud annotation bean register & initialize.
     */
    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
        // Discovery order decides registration order, because scanPackages returns a
        // LinkedHashSet.
        List<String> basePackages = AutoConfigurationPackages.get(applicationContext);
        basePackages.forEach(basePackage -> {
            Set<Class<?>> classSet = scanPackages(basePackage);
            for (Class<?> clazz: classSet) {
                // Register DecCloudService bean
                if (isContainAnnotationsOfDecCloudService(clazz)) {
                    // The builder only produces a raw GenericBeanDefinition. Its bean class is
                    // then swapped, so Spring constructs a DecCloudServiceBeanFactory with the
                    // annotated class and the application context as constructor arguments instead
                    // of the annotated class itself.
                    BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(clazz);
                    GenericBeanDefinition definition = (GenericBeanDefinition) builder.getRawBeanDefinition();
                    definition.setBeanClass(DecCloudServiceBeanFactory.class);
                    definition.getConstructorArgumentValues().addGenericArgumentValue(clazz);
                    definition.getConstructorArgumentValues().addGenericArgumentValue(applicationContext);
                    definition.setAutowireMode(AbstractBeanDefinition.AUTOWIRE_BY_TYPE);
                    // The bean name comes only from the simple class name. For example,
                    // com.a.OrderService and com.b.OrderService both map to orderService.
                    registry.registerBeanDefinition(generateBeanName(clazz), definition);

                    // Find the DecCloudInBound annotation and record it to the map
                    analyzeDecCloudInBoundAnnotation(clazz);
                }
                // Find the DecCloudOutBound annotation and record it to the map
                analyzeDecCloudOutBoundAnnotation(clazz);
                // Register DecCloudRestController bean
                if (isContainAnnotationsOfRestController(clazz)) {
                    // Unlike service beans, controllers are registered as their own class with
                    // prototype scope, so each lookup creates a new instance.
                    BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(clazz);
                    GenericBeanDefinition definition = (GenericBeanDefinition) builder.getRawBeanDefinition();
                    definition.setBeanClass(clazz);
                    definition.setAutowireMode(AbstractBeanDefinition.AUTOWIRE_BY_TYPE);
                    definition.setScope(ConfigurableBeanFactory.SCOPE_PROTOTYPE);
                    registry.registerBeanDefinition(generateBeanName(clazz), definition);
                    // Find the DecCloudRestController annotation and record it to the map
                    analyzeDecCloudRestControllerAnnotation(clazz);
                }
            }
        });
    }

    /**
     * Runs for every scanned class, not only annotated services, so a type carrying the annotation
     * on its methods is recorded even without DecCloudService. getMethods covers public methods,
     * inherited ones included. Each match records the class, the method name and the parameter
     * types under generateIdWithClass. No instance or address is set here; initCloudService fills
     * those in before announcing.
     */
    private void analyzeDecCloudOutBoundAnnotation(Class<?> clazz) {
        // Search method to find DecCloudOutBound annotation
        Method[] methods = clazz.getMethods();
        if (methods.length > 0) {
            for (Method method: methods) {
                // Find the DecCloudOutBound annotation and register it into decOutBoundInterfaceMap
                DecCloudOutBound decCloudOutBound = method.getDeclaredAnnotation(DecCloudOutBound.class);
                if (decCloudOutBound != null) {
                    DecCloudApi decCloudApi = new DecCloudApi();
                    decCloudApi.setBeanClass(clazz);
                    decCloudApi.setInterfaceMethod(method.getName());
                    decCloudApi.setParameterTypes(method.getParameterTypes());
                    decOutBoundInterfaceMap.put(decCloudApi.generateIdWithClass(), decCloudApi);
                }
            }
        }
    }

    /**
     * Only called for classes already known to carry DecCloudService, so the class-level
     * annotation read below is non-null. Each public method annotated DecCloudInBound becomes an
     * entry tagged with that instance value.
     */
    private void analyzeDecCloudInBoundAnnotation(Class<?> clazz) {
        // Scan on each method to find DecCloudInBound to register them.
        Method[] methods = clazz.getMethods();
        if (methods.length > 0) {
            DecCloudService decCloudService = clazz.getAnnotation(DecCloudService.class);
            for (Method method: methods) {
                // Find the DecCloudInBound annotation and register it into decInBoundInterfaceMap
                DecCloudInBound decCloudInBound = method.getDeclaredAnnotation(DecCloudInBound.class);
                if (decCloudInBound != null) {
                    DecCloudApi decCloudApi = new DecCloudApi();
                    decCloudApi.setInstance(decCloudService.instance());
                    decCloudApi.setBeanClass(clazz);
                    decCloudApi.setInterfaceMethod(method.getName());
                    decCloudApi.setParameterTypes(method.getParameterTypes());
                    decInBoundInterfaceMap.put(decCloudApi.generateIdWithInstanceAndMethod(), decCloudApi);
                }
            }
        }
    }

    /**
     * Only called for classes already known to carry RestController, so restController is
     * non-null. PropertiesManager is fetched from the context here, during definition
     * registration, so that bean is created early.
     */
    private void analyzeDecCloudRestControllerAnnotation(Class<?> clazz) {
        Method[] methods = clazz.getMethods();
        if (methods.length > 0) {
            PropertiesManager propertiesManager = applicationContext.getBean(PropertiesManager.class);
            RestController restController = clazz.getAnnotation(RestController.class);
            for (Method method: methods) {
                // Each annotated method's uri should be:
                // [context-path] + [RestController.path] + [RequestMapping.path]
                RequestMapping requestMapping = method.getDeclaredAnnotation(RequestMapping.class);
                if (requestMapping != null) {
                    // The context path, controller path and mapping path are each normalized the
                    // same way. A non-empty segment gets the split character prepended if it lacks
                    // one, and one trailing split character is dropped, while empty segments add
                    // nothing. With split character c, the segments "api"+c, c+"users" and "list"
                    // give c+"api"+c+"users"+c+"list".
                    StringBuilder uriBuilder = new StringBuilder();
                    // Add dec.cloud.context-path
                    String contextPath = propertiesManager.getProperty(Constants.DEC_CLOUD_CONTEXT_PATH);
                    if (CommonUtils.isNotEmpty(contextPath)) {
                        // Only the first and last characters are checked. A segment that is a lone
                        // split character gets one prepended and then contributes nothing further,
                        // and doubled separators inside a segment are kept.
                        if (contextPath.charAt(0) != Constants.DEC_CLOUD_HTTP_URI_SPLIT_CHARACTER) {
                            uriBuilder.append(Constants.DEC_CLOUD_HTTP_URI_SPLIT_CHARACTER);
                        }
                        if (contextPath.charAt(contextPath.length() - 1) == Constants.DEC_CLOUD_HTTP_URI_SPLIT_CHARACTER) {
                            uriBuilder.append(contextPath, 0, contextPath.length() - 1);
                        } else {
                            uriBuilder.append(contextPath);
                        }
                    }
                    // Add @RestController path
                    if (CommonUtils.isNotEmpty(restController.path())) {
                        if (restController.path().charAt(0) != Constants.DEC_CLOUD_HTTP_URI_SPLIT_CHARACTER) {
                            uriBuilder.append(Constants.DEC_CLOUD_HTTP_URI_SPLIT_CHARACTER);
                        }
                        if (restController.path().charAt(restController.path().length() - 1) == Constants.DEC_CLOUD_HTTP_URI_SPLIT_CHARACTER) {
                            uriBuilder.append(restController.path(), 0, restController.path().length() - 1);
                        } else {
                            uriBuilder.append(restController.path());
                        }
                    }
                    // Add @RequestMapping path
                    if (CommonUtils.isNotEmpty(requestMapping.path())) {
                        if (requestMapping.path().charAt(0) != Constants.DEC_CLOUD_HTTP_URI_SPLIT_CHARACTER) {
                            uriBuilder.append(Constants.DEC_CLOUD_HTTP_URI_SPLIT_CHARACTER);
                        }
                        if (requestMapping.path().charAt(requestMapping.path().length() - 1) == Constants.DEC_CLOUD_HTTP_URI_SPLIT_CHARACTER) {
                            uriBuilder.append(requestMapping.path(), 0, requestMapping.path().length() - 1);
                        } else {
                            uriBuilder.append(requestMapping.path());
                        }
                    }
                    // Build RestfulApi object and add it to restfulApiMap
                    RestfulApi restfulApi = new RestfulApi();
                    restfulApi.setJavaMethod(method);
                    restfulApi.setUri(uriBuilder.toString());
                    // The HTTP method is stored as the enum constant's name. The map key comes
                    // from generateId, so two mappings that produce the same id replace each
                    // other.
                    restfulApi.setRequestMethod(requestMapping.method().name());
                    restfulApiMap.put(restfulApi.generateId(), restfulApi);
                }
            }
        }
    }

    /**
     * The first character is lower-cased with the default locale, and the rest is kept as is. For
     * example, DecOrderService becomes decOrderService.
     */
    private String generateBeanName(Class<?> clazz){
        String beanName = clazz.getSimpleName();
        return beanName.substring(0, 1).toLowerCase() + beanName.substring(1);
    }

    /**
     * Add some cloud service objects metadata to cloudResourceManager.
     */
    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // Dispatch is on the bean name only, so these actions depend on beans registered under
        // exactly these names. Bean types are not checked before the casts. The maps are complete
        // by now because definition registration finishes before any bean is initialized.
        switch (beanName){
            case "decCloudResourceManager":
                DecCloudResourceManager decCloudResourceManager = (DecCloudResourceManager) bean;
                decCloudResourceManager.putDecOutBoundInterfaces(decOutBoundInterfaceMap);
                decCloudResourceManager.putDecInBoundInterfaces(decInBoundInterfaceMap);
                decCloudResourceManager.putRestfulApis(restfulApiMap);
                break;
            case "decWebContextManager":
                DecWebContextManager decWebContextManager = (DecWebContextManager) bean;
                decWebContextManager.putRestfulApiMap(restfulApiMap);
                break;
            case "nettyServer":
                NettyServer nettyServer = (NettyServer) bean;
                // Starts the server and, for an index node, records itself and its peer indexes
                // when the nettyServer bean initializes.
                initNettyServer(nettyServer);
                break;
            case "nettyClient":
                // Registration with the index nodes is triggered by the nettyClient bean, not by
                // the server bean, so it waits until that bean exists.
                initCloudService();
                break;
            default:
        }
        return bean;
    }

    /**
     * Fetches the properties and resource manager from the context, so both must be available as
     * beans. A missing or non-numeric port makes Integer.parseInt throw NumberFormatException,
     * which is not wrapped. InterruptedException and IOException from starting the server are
     * rethrown as DecCloudServiceException.
     */
    private void initNettyServer(NettyServer nettyServer){
        PropertiesManager propertiesManager = applicationContext.getBean(PropertiesManager.class);
        DecCloudResourceManager decCloudResourceManager = applicationContext.getBean(DecCloudResourceManager.class);
        String cloudType = decCloudResourceManager.getCloudType();
        try {
            String port = propertiesManager.getProperty(Constants.DEC_CLOUD_PORT);
            nettyServer.start(Integer.parseInt(port));

            if (Objects.equals(Constants.DEC_CLOUD_TYPE_INDEX, cloudType)) {
                // 如果自己就是index
                DecCloudResource indexResource = new DecCloudResource();
                // The self entry copies the address and instance from the cloud origin, while peer
                // entries below get only an address and type.
                indexResource.setAddress(decCloudResourceManager.getCloudOrigin().getAddress());
                indexResource.setInstance(decCloudResourceManager.getCloudOrigin().getInstance());
                indexResource.setType(Constants.DEC_CLOUD_TYPE_INDEX);
                decCloudResourceManager.putIndexCloudResource(indexResource);
                String indexUrlStr = propertiesManager.getProperty(Constants.DEC_CLOUD_INDEX_URL);
                if (CommonUtils.isNotEmpty(indexUrlStr)) {
                    // The property is a comma-separated list. Each entry is trimmed and split on
                    // the colon, so an entry without a port fails with
                    // ArrayIndexOutOfBoundsException. The InetSocketAddress is built before the
                    // self check, even for entries that are then skipped.
                    String[] indexUrls = indexUrlStr.split(",");
                    for (String indexUrl : indexUrls) {
                        // Each entry is host:port
                        String[] index = indexUrl.trim().split(":");
                        InetSocketAddress address = new InetSocketAddress(index[0], Integer.parseInt(index[1]));
                        // Skip the entry that points at this instance itself.
                        boolean isLocalInstance = (Objects.equals(CommonUtils.getLocalHostAddress().getHostAddress(), index[0]) ||
                                Constants.LOCAL_IP_PATTERN.matcher(index[0]).matches() ||
                                Constants.LOCAL_HOST.equalsIgnoreCase(index[0])) && Objects.equals(port, index[1]);
                        if (!isLocalInstance) {
                            DecCloudResource peerIndexResource = new DecCloudResource();
                            peerIndexResource.setAddress(address);
                            peerIndexResource.setType(Constants.DEC_CLOUD_TYPE_INDEX);
                            decCloudResourceManager.putIndexCloudResource(peerIndexResource);
                        }
                    }
                }
            }
        } catch (InterruptedException | IOException e){
            throw new DecCloudServiceException(e);
        }
    }

    /**
     * Only service and gateway nodes register with the index nodes; other cloud types do nothing
     * here. Each comma-separated index URL is parsed the same way as in initNettyServer. A type-4
     * context carrying this node's origin and its cloud type as the sole parameter is sent to each
     * one.
     */
    private void initCloudService() {
        DecCloudResourceManager cloudResourceManager = applicationContext.getBean(DecCloudResourceManager.class);
        PropertiesManager propertiesManager = applicationContext.getBean(PropertiesManager.class);
        DecCloudInvoker invoker = applicationContext.getBean(DecCloudInvoker.class);
        String cloudType = cloudResourceManager.getCloudType();
        if (Objects.equals(Constants.DEC_CLOUD_TYPE_SERVICE, cloudType) || Objects.equals(Constants.DEC_CLOUD_TYPE_GATEWAY, cloudType) ) {
            String indexUrlStr = propertiesManager.getProperty(Constants.DEC_CLOUD_INDEX_URL);
            if (CommonUtils.isNotEmpty(indexUrlStr)) {
                String[] indexUrls = indexUrlStr.split(",");
                for (String indexUrl : indexUrls) {
                    // Each entry is host:port
                    String[] index = indexUrl.trim().split(":");
                    InetSocketAddress address = new InetSocketAddress(index[0], Integer.parseInt(index[1]));
                    // A new destination is created on each pass. The callback below captures this
                    // one, so follow-up messages go to the same index that received the
                    // registration.
                    DecCloudApi cloudDestination = new DecCloudApi();
                    cloudDestination.setAddress(address);
                    /*
                    注册自己
                     */
                    DecRemoteContext<Serializable> registerContext = new DecRemoteContext<>();
                    registerContext.setId(CommonUtils.UUID());
                    registerContext.setType(Constants.DEC_CLOUD_CODE_PROTOCOL_TYPE_4);
                    registerContext.setCloudDestination(cloudDestination);
                    registerContext.setCloudOrigin(cloudResourceManager.getCloudOrigin());
                    List<Serializable> paramList = new ArrayList<>();
                    paramList.add(cloudType);
                    registerContext.setParamList(paramList);
                    // The callback passed with the registration context only sends further
                    // messages for a service node that has at least one outbound entry. Gateways
                    // and services without outbound APIs send only the registration.
                    invoker.invoke(registerContext, ctx -> {
                        if(Objects.equals(Constants.DEC_CLOUD_TYPE_SERVICE, cloudType) && CommonUtils.isNotEmpty(decOutBoundInterfaceMap)){
                            /*
                            广播公告自己
                             */
                            DecCloudApi cloudOrigin = cloudResourceManager.getCloudOrigin();
                            // Each outbound entry in the shared map is changed in place to take
                            // this node's address and instance, and is then sent as the origin of
                            // its own type-6 context. With several index URLs, the same entries
                            // are overwritten with the same origin values each time.
                            decOutBoundInterfaceMap.forEach((key, value) -> {
                                DecRemoteContext<Serializable> announceContext = new DecRemoteContext<>();
                                announceContext.setId(CommonUtils.UUID());
                                announceContext.setType(Constants.DEC_CLOUD_CODE_PROTOCOL_TYPE_6);
                                value.setAddress(cloudOrigin.getAddress());
                                value.setInstance(cloudOrigin.getInstance());
                                announceContext.setCloudDestination(cloudDestination);
                                announceContext.setCloudOrigin(value);
                                invoker.invoke(announceContext);
                            });
                            /*
                            告知广播结束
                             */
                            DecRemoteContext<Serializable> announceCompleteContext = new DecRemoteContext<>();
                            // The type-8 context follows the per-entry announcements and carries
                            // the plain cloud origin rather than any outbound entry.
                            announceCompleteContext.setId(CommonUtils.UUID());
                            announceCompleteContext.setType(Constants.DEC_CLOUD_CODE_PROTOCOL_TYPE_8);
                            announceCompleteContext.setCloudDestination(cloudDestination);
                            announceCompleteContext.setCloudOrigin(cloudResourceManager.getCloudOrigin());
                            invoker.invoke(announceCompleteContext);
                        }
                    }, null);
                }
            }
        }
    }

    private Set<Class<?>> scanPackages(String basePackage){
        Set<Class<?>> classSet = new LinkedHashSet<>();
        String path = ResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX +
                ClassUtils.convertClassNameToResourcePath(
                        applicationContext.getEnvironment().resolveRequiredPlaceholders(basePackage)) + PATTERN_ALL_CLASS;
        try {
            Resource[] resources = resourcePatternResolver.getResources(path);
            for (Resource resource : resources) {
                // Unreadable resources are skipped silently. Each readable one is loaded through
                // the context's class loader.
                if (resource.isReadable()) {
                    MetadataReader metadataReader = metadataReaderFactory.getMetadataReader(resource);
                    String className = metadataReader.getClassMetadata().getClassName();
                    Class<?> clazz = ClassUtils.forName(className, applicationContext.getClassLoader());
                    classSet.add(clazz);
                }
            }
        } catch (IOException e) {
            // An IOException or a ClassNotFoundException ends the scan of this package early. The
            // classes collected so far are still returned and registered, and the error is only
            // logged.
            log.error("process dec-cloud bean definition error.", e);
        } catch (ClassNotFoundException e) {
            log.error("process dec-cloud bean definition error: class not found.", e);
        }
        return classSet;
    }

    private Boolean isContainAnnotationsOfDecCloudService(Class<?> clazz){
        return clazz.getAnnotation(DecCloudService.class) != null;
    }

    /**
     * As with DecCloudService, only a class annotated directly is matched.
     */
    private Boolean isContainAnnotationsOfRestController(Class<?> clazz){
        return clazz.getAnnotation(RestController.class) != null;
    }

    /**
     * Register dependency {@link DecHttpRequest}, {@link DecHttpResponse}, {@link DecHttpSession}
     * so that they can be resolved through their object factories.
     */
    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        // Registers resolvable dependencies rather than beans. Autowiring a DecHttpRequest,
        // DecHttpResponse or DecHttpSession receives a value supplied through these factory
        // instances instead of a bean from the registry.
        beanFactory.registerResolvableDependency(DecHttpRequest.class, new DecHttpRequestObjectFactory());
        beanFactory.registerResolvableDependency(DecHttpResponse.class, new DecHttpResponseObjectFactory());
        beanFactory.registerResolvableDependency(DecHttpSession.class, new DecHttpSessionObjectFactory());
    }

    /**
     * For getting spring context meta info and some bean objects.
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Set before postProcessBeanDefinitionRegistry runs. AutoConfigurationPackages.get and
        // every later getBean call depend on it.
        this.applicationContext = applicationContext;
    }

    /**
     * For getting classes information in certain package.
     */
    @Override
    public void setResourceLoader(ResourceLoader resourceLoader) {
        // The pattern resolver expands the classpath*: wildcard in scanPackages. The caching
        // reader factory reuses metadata for a class resource that is read more than once.
        this.resourcePatternResolver = ResourcePatternUtils.getResourcePatternResolver(resourceLoader);
        this.metadataReaderFactory = new CachingMetadataReaderFactory(resourceLoader);
    }



}
