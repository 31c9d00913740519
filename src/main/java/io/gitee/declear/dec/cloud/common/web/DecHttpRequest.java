package io.gitee.declear.dec.cloud.common.web;

/**
 * The HTTP request being answered.
 */
public interface DecHttpRequest {

    String getMethod();

    String getUri();

    /**
     * The uri without its query.
     */
    String getPath();

    /**
     * The first value of a query parameter, or null.
     */
    String getParameter(String name);

    String getHeader(String name);
}
