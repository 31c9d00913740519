/*
 * Keeps the web context in a ThreadLocal, so code on the thread answering a request can reach it
 * without passing it along. Pool threads are reused, so clear must follow each use.
 */
package io.gitee.declear.dec.cloud.common.web.context;

/**
 * Holds the web context that the current thread is answering.
 */
public final class DecWebContextHolder {

    private static final ThreadLocal<DecWebContext> WEB_CONTEXT = new ThreadLocal<>();

    private DecWebContextHolder() {
    }

    public static DecWebContext getWebContext() {
        return WEB_CONTEXT.get();
    }

    public static void setWebContext(DecWebContext webContext) {
        WEB_CONTEXT.set(webContext);
    }

    public static void clear() {
        WEB_CONTEXT.remove();
    }
}
