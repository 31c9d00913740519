package io.gitee.declear.dec.cloud.common.web;

import lombok.Data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A response that DecCloudHttpCodeAdapter's encoder writes as a full HTTP response.
 */
@Data
public class DefaultDecHttpResponse implements DecHttpResponse {

    private int status = 200;

    private final Map<String, String> headers = new LinkedHashMap<>();

    private String body = "";

    @Override
    public void setHeader(String name, String value) {
        headers.put(name, value);
    }
}
