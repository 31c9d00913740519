/*
 * Holds one session's id, its attributes and the time it was last used. Requests of one session
 * may run on different pool threads, so the state is concurrent.
 */
package io.gitee.declear.dec.cloud.common.web;

import lombok.Getter;
import lombok.Setter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A session held by DecWebContextManager; it expires when unused too long.
 */
@Getter
public class DefaultDecHttpSession implements DecHttpSession {

    private final String id;

    private final Map<String, Object> attributes = new ConcurrentHashMap<>();

    /**
     * Volatile, so that the expiry sweep sees the time written by whichever thread touched the
     * session last.
     */
    @Setter
    private volatile long lastAccessedTime = System.currentTimeMillis();

    public DefaultDecHttpSession(String id) {
        this.id = id;
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        // ConcurrentHashMap rejects nulls, so a null name or value throws NullPointerException.
        attributes.put(name, value);
    }
}
