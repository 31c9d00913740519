package io.gitee.declear.dec.cloud.common.property;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

/**
 * CPU and memory figures of this machine, from the JVM's operating-system MXBean.
 */
public class HardWareInfoManager {

    private final OperatingSystemMXBean operatingSystem =
            (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

    public int getCpuCoreCount() {
        return operatingSystem.getAvailableProcessors();
    }

    /**
     * CPU load in percent.
     */
    public float getCpuOccupyRate() {
        return (float) (operatingSystem.getCpuLoad() * 100);
    }

    /**
     * Memory in use in percent.
     */
    public float getMemoryOccupyRate() {
        long total = operatingSystem.getTotalMemorySize();
        return (float) (total - operatingSystem.getFreeMemorySize()) * 100 / total;
    }
}
