/*
 * Reads an aggregated Netty HTTP request once, in the constructor, into final fields: the method
 * name, the raw URI, the decoded path, the query parameters and a copy of the headers. Every later
 * lookup reads those captured values.
 */
package io.gitee.declear.dec.cloud.common.web;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.QueryStringDecoder;
import lombok.Getter;

import java.util.List;
import java.util.Map;

/**
 * A request read from an aggregated Netty HTTP request.
 */
public class DefaultDecHttpRequest implements DecHttpRequest {

    @Getter
    private final String method;

    @Getter
    private final String uri;

    @Getter
    private final String path;

    private final Map<String, List<String>> parameters;

    private final HttpHeaders headers;

    public DefaultDecHttpRequest(FullHttpRequest request) {
        QueryStringDecoder decoder = new QueryStringDecoder(request.uri());
        this.method = request.method().name();
        this.uri = request.uri();
        // The path has the query string removed: for /test/hello?name=x it is /test/hello, while
        // uri keeps the whole string.
        this.path = decoder.path();
        this.parameters = decoder.parameters();
        // The headers are copied so that header lookups don't go back to the request object passed
        // in.
        this.headers = request.headers().copy();
    }

    @Override
    public String getParameter(String name) {
        List<String> values = parameters.get(name);
        // A parameter given twice, as ?a=1&a=2, yields its first value, 1. A missing name, or one
        // with no values, yields null.
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    @Override
    public String getHeader(String name) {
        return headers.get(name);
    }
}
