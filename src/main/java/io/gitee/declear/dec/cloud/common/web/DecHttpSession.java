package io.gitee.declear.dec.cloud.common.web;

/**
 * The session of the current request, kept by the DEC_SESSION_ID cookie.
 */
public interface DecHttpSession {

    String getId();

    Object getAttribute(String name);

    void setAttribute(String name, Object value);
}
