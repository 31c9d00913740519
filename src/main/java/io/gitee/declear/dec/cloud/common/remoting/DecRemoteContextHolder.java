package io.gitee.declear.dec.cloud.common.remoting;

import java.io.Serializable;

/**
 * Holds the remote context that the current thread sent last, so a caller can read its outcome.
 */
public final class DecRemoteContextHolder {

    private static final ThreadLocal<DecRemoteContext<Serializable>> REMOTE_CONTEXT = new ThreadLocal<>();

    private DecRemoteContextHolder() {
    }

    public static void setRemoteContext(DecRemoteContext<Serializable> context) {
        REMOTE_CONTEXT.set(context);
    }

    public static DecRemoteContext<Serializable> getRemoteContext() {
        return REMOTE_CONTEXT.get();
    }
}
