/*
 * Stand-in for the maker's separate utility library (io.gitee.declear.common.utils), which is not
 * fetched: a small working replacement with only the members this project calls.
 */
package io.gitee.declear.common.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names its threads with the prefix and a running number.
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String prefix;

    private final AtomicInteger number = new AtomicInteger(1);

    public NamedThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, prefix + number.getAndIncrement());
        thread.setDaemon(true);
        return thread;
    }
}
