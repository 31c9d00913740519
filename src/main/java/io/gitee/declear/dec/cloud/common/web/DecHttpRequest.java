package io.gitee.declear.dec.cloud.common.web;

import java.util.List;
import java.util.Map;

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

    Map<String, List<String>> getParameters();

    String getHeader(String name);

    String getBody();
}
