/*
 * Runs incoming type-1 remote requests on an elastic thread pool. Each request resolves a Spring
 * bean and method from its destination and invokes it reflectively with the carried parameters.
 * The same context then goes back as a type-2 reply holding the result or failure. A single-thread
 * scheduler resizes the pool's core size from the pool's load and the host's CPU and memory use.
 * The constructor starts both executors, and shutdown stops both.
 */
package io.gitee.declear.dec.cloud.common.remoting;

import io.gitee.declear.common.utils.NamedThreadFactory;
import io.gitee.declear.dec.cloud.common.constants.Constants;
import io.gitee.declear.dec.cloud.common.property.HardWareInfoManager;
import io.gitee.declear.dec.cloud.common.remoting.invoke.DecCloudInvoker;
import io.gitee.declear.dec.cloud.common.remoting.resource.DecCloudApi;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class DecRemoteContextProcessor {
    private static final Logger log = LoggerFactory.getLogger(DecRemoteContextProcessor.class);

    private ApplicationContext applicationContext;

    private HardWareInfoManager hardWareInfoManager;

    private ThreadPoolExecutor threadPool;
    private ScheduledExecutorService coreSizeSchedule;
    /**
     * Floor that the scheduled resizing never takes the core size below.
     */
    private Integer initThreadPoolCoreSize;

    /**
     * 线程池核心线程数增长数量
     */
    private static final Integer THREAD_POOL_CORE_SIZE_INCREMENT = 3;

    /**
     * 线程池核心线程数增长速率X2数量
     */
    private static final Integer THREAD_POOL_CORE_SIZE_INCREMENT_TWOFOLD = THREAD_POOL_CORE_SIZE_INCREMENT * 2;

    /**
     * CPU和内存繁忙阈值百分比
     */
    private static final Float CPU_AND_MEMORY_BUSY_THRESHOLD = 90F;

    public DecRemoteContextProcessor(ApplicationContext applicationContext, HardWareInfoManager hardWareInfoManager) {
        this.applicationContext = applicationContext;
        this.hardWareInfoManager = hardWareInfoManager;
        // For example, 8 CPU cores give 4 * 8 + 1 = 33 core threads.
        this.initThreadPoolCoreSize = 4 * hardWareInfoManager.getCpuCoreCount() + 1;
        ThreadFactory namedThreadFactory = new NamedThreadFactory("r-context-pool-");
        // A SynchronousQueue holds no tasks, so each submission goes to an idle thread or a new
        // one, up to Integer.MAX_VALUE threads; threads above the core size die after 60 idle
        // seconds.
        this.threadPool = new ThreadPoolExecutor(initThreadPoolCoreSize, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), namedThreadFactory);
        this.coreSizeSchedule = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("schedule-pool-cp-r"));
        // First check after 10 seconds, then 5 seconds after each check finishes.
        this.coreSizeSchedule.scheduleWithFixedDelay(this::manageThreadPoolSize, 10, 5, TimeUnit.SECONDS);
    }

    private void manageThreadPoolSize() {
        // Grows by 3 when every core thread is busy and CPU and memory are both below 90%. Shrinks
        // by 3 only above the initial size and with more than 6 core threads idle, so a shrink
        // cannot trigger an immediate grow. Example: core 39 with 32 active shrinks to 36, since
        // 32 < 33; at 36, 32 < 30 fails, so it stays.
        if (this.threadPool.getActiveCount() >= this.threadPool.getCorePoolSize()
                && hardWareInfoManager.getCpuOccupyRate() < CPU_AND_MEMORY_BUSY_THRESHOLD
                && hardWareInfoManager.getMemoryOccupyRate() < CPU_AND_MEMORY_BUSY_THRESHOLD) {
            this.threadPool.setCorePoolSize(this.threadPool.getCorePoolSize() + THREAD_POOL_CORE_SIZE_INCREMENT);
        } else if (this.threadPool.getCorePoolSize() > initThreadPoolCoreSize
                && this.threadPool.getQueue().size() == 0
                && this.threadPool.getActiveCount() < this.threadPool.getCorePoolSize() - THREAD_POOL_CORE_SIZE_INCREMENT_TWOFOLD) {
            this.threadPool.setCorePoolSize(this.threadPool.getCorePoolSize() - THREAD_POOL_CORE_SIZE_INCREMENT);
        }
    }

    public void processDecRemoteContext(DecRemoteContext<Serializable> context) {
        threadPool.execute(() -> {
            process(context);
        });
    }

    public void shutdown() {
        if (this.threadPool != null) {
            this.threadPool.shutdown();
        }

        if (null != coreSizeSchedule) {
            coreSizeSchedule.shutdown();
        }
    }

    private void process(DecRemoteContext<Serializable> context) {
        Object result = null;
        DecCloudApi cloudApi = context.getCloudDestination();
        try {
            Object bean = applicationContext.getBean(cloudApi.getBeanClass());
            // Looks the method up on the bean class by name and declared parameter types, so
            // overloads are told apart by those types.
            Method method = cloudApi.getBeanClass().getMethod(cloudApi.getInterfaceMethod(), cloudApi.getParameterTypes());
            if (cloudApi.getParameterTypes().length > 0) {
                Object[] args = new Object[cloudApi.getParameterTypes().length];
                // Parameters fill the array in order; if fewer are sent than declared, the
                // remaining arguments stay null.
                for (int i = 0; i < context.getParamList().size(); i++) {
                    args[i] = context.getParamList().get(i);
                }
                result = method.invoke(bean, args);
            } else {
                result = method.invoke(bean);
            }
            context.setBackStatus(DecRemoteContext.REMOTE_CONTEXT_BACK_STATUS_SUCCESS);
            // A result that is not Serializable fails this cast, and the RuntimeException branch
            // reports it as a failure.
            context.setResult((Serializable) result);
        } catch (IllegalAccessException e) {
            context.setBackStatus(DecRemoteContext.REMOTE_CONTEXT_BACK_STATUS_FAILURE);
            context.setFailure(e);
            log.error("dec cloud outbound interface must be public", e);
        } catch (InvocationTargetException | NoSuchMethodException | RuntimeException e) {
            context.setBackStatus(DecRemoteContext.REMOTE_CONTEXT_BACK_STATUS_FAILURE);
            context.setFailure(e);
            log.error("invoke dec cloud outbound interface error", e);
        }

        // The reply is sent on success and on caught failure alike, so the caller's held context
        // gets an answer in both cases.
        context.setType(Constants.DEC_CLOUD_CODE_PROTOCOL_TYPE_2);
        DecCloudInvoker invoker = applicationContext.getBean(DecCloudInvoker.class);
        invoker.back(context);
    }
}
