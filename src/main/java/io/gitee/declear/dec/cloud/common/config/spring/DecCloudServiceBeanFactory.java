/*
 * Builds one Spring AOP proxy per service type with a single interceptor that routes each call.
 * In-bound methods go to invokeRemote, interface default methods run their own body on the proxy,
 * and every other call proceeds to the target. invokeRemote finds the destination api for the
 * method, packs the arguments into a new remote context, hands it to DecCloudInvoker and leaves it
 * in DecRemoteContextHolder. The beans it needs are fetched at call time, so the proxy can be
 * built before they exist.
 */
package io.gitee.declear.dec.cloud.common.config.spring;

import io.gitee.declear.common.utils.CommonUtils;
import io.gitee.declear.dec.cloud.common.annotation.DecCloudInBound;
import io.gitee.declear.dec.cloud.common.constants.Constants;
import io.gitee.declear.dec.cloud.common.exception.DecCloudConnectException;
import io.gitee.declear.dec.cloud.common.exception.DecCloudServiceException;
import io.gitee.declear.dec.cloud.common.remoting.DecRemoteContext;
import io.gitee.declear.dec.cloud.common.remoting.DecRemoteContextHolder;
import io.gitee.declear.dec.cloud.common.remoting.DecRemoteContextManager;
import io.gitee.declear.dec.cloud.common.remoting.invoke.DecCloudInvoker;
import io.gitee.declear.dec.cloud.common.remoting.resource.DecCloudApi;
import io.gitee.declear.dec.cloud.common.remoting.resource.DecCloudResourceManager;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.aopalliance.intercept.MethodInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.ProxyMethodInvocation;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.ApplicationContext;

/**
 * Makes the bean of a {@link io.gitee.declear.dec.cloud.common.annotation.DecCloudService @DecCloudService} type:
 * a proxy whose {@link DecCloudInBound @DecCloudInBound} methods call the matching out-bound method on a node of
 * the service's instance. Such a method returns at once; the caller reads the outcome from
 * {@link io.gitee.declear.dec.cloud.common.remoting.DecRemoteContextHolder}. Any other method runs the type's own
 * code.
 */
public class DecCloudServiceBeanFactory implements FactoryBean<Object> {
    private static final Logger log = LoggerFactory.getLogger(DecCloudServiceBeanFactory.class);

    private final Class<?> serviceClass;

    private final ApplicationContext applicationContext;

    public DecCloudServiceBeanFactory(Class<?> serviceClass, ApplicationContext applicationContext) {
        this.serviceClass = serviceClass;
        this.applicationContext = applicationContext;
    }

    @Override
    public Object getObject() {
        boolean isInterface = serviceClass.isInterface();
        // An interface gets a plain Object as its target and a JDK proxy of that interface. A
        // class is created through its no-argument constructor and proxied by a CGLIB subclass, so
        // its own method bodies run on that instance.
        ProxyFactory proxyFactory = new ProxyFactory(isInterface ? new Object() : BeanUtils.instantiateClass(serviceClass));
        if (isInterface) {
            proxyFactory.addInterface(serviceClass);
        } else {
            proxyFactory.setProxyTargetClass(true);
        }
        proxyFactory.addAdvice((MethodInterceptor) invocation -> {
            Method method = invocation.getMethod();
            if (method.isAnnotationPresent(DecCloudInBound.class)) {
                return invokeRemote(method, invocation.getArguments());
            }
            if (isInterface && method.isDefault()) {
                // proceed would call the method on the bare Object target, which does not have it,
                // so the default body runs on the proxy itself; any in-bound methods it calls
                // still pass through this interceptor.
                return InvocationHandler.invokeDefault(((ProxyMethodInvocation) invocation).getProxy(), method,
                        invocation.getArguments());
            }
            // For an interface, Object methods such as toString and hashCode end up on the plain
            // target.
            return invocation.proceed();
        });
        // The service type's own class loader is used so that the proxy class can see that type.
        return proxyFactory.getProxy(serviceClass.getClassLoader());
    }

    @Override
    public Class<?> getObjectType() {
        return serviceClass;
    }

    private Object invokeRemote(Method method, Object[] arguments) {
        DecCloudResourceManager resourceManager = applicationContext.getBean(DecCloudResourceManager.class);
        DecCloudApi cloudDestination = resourceManager.getDecCloudApi(method);
        // Without a provider the caller gets this exception, nothing is sent, and the holder keeps
        // its earlier context.
        if (cloudDestination == null) {
            throw new DecCloudServiceException("no dec cloud service provides " + method);
        }
        DecRemoteContext<Serializable> context = new DecRemoteContext<>();
        context.setId(CommonUtils.UUID());
        context.setType(Constants.DEC_CLOUD_CODE_PROTOCOL_TYPE_1);
        context.setCloudDestination(cloudDestination);
        context.setCloudOrigin(resourceManager.getCloudOrigin());
        List<Serializable> paramList = new ArrayList<>(arguments.length);
        for (Object argument : arguments) {
            // Each argument must be Serializable, or this cast throws ClassCastException before
            // anything is sent; null arguments pass.
            paramList.add((Serializable) argument);
        }
        context.setParamList(paramList);
        context.setOnSuccess(result -> log.debug("dec cloud call {} returned.", method));
        context.setOnFailure(failure -> log.error("dec cloud call {} failed.", method, failure));
        applicationContext.getBean(DecCloudInvoker.class).invoke(context, null, failed -> {
            // The call could not be sent: it completes as failed, so its caller is not left waiting.
            DecRemoteContext<Serializable> back = new DecRemoteContext<>();
            // The failure keeps the call's id so it completes that call rather than a new one, and
            // its message names the destination in ip:port/instance form.
            back.setId(failed.getId());
            back.setType(Constants.DEC_CLOUD_CODE_PROTOCOL_TYPE_2);
            back.setBackStatus(DecRemoteContext.REMOTE_CONTEXT_BACK_STATUS_FAILURE);
            back.setFailure(new DecCloudConnectException(String.format("%s is not reachable.",
                    cloudDestination.generateIdWithInstance())));
            applicationContext.getBean(DecRemoteContextManager.class).putProcessRemoteContext(back);
        });
        // Reporting a failed send to the index sends a context too: the caller reads this call's.
        DecRemoteContextHolder.setRemoteContext(context);
        Class<?> returnType = method.getReturnType();
        // A proxy may not return null for a primitive type, so the type's zero value is read from
        // a fresh one-element array: int gives 0 and boolean gives false, while void and reference
        // types get null.
        return returnType.isPrimitive() && returnType != void.class
                ? Array.get(Array.newInstance(returnType, 1), 0) : null;
    }
}
