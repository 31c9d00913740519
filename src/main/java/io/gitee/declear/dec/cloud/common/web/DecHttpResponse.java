package io.gitee.declear.dec.cloud.common.web;

import java.util.Map;

/**
 * The HTTP response to the current request.
 */
public interface DecHttpResponse {

    int getStatus();

    void setStatus(int status);

    Map<String, String> getHeaders();

    void setHeader(String name, String value);

    String getBody();

    void setBody(String body);
}
