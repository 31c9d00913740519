package io.gitee.declear.dec.cloud.common.web.bind.annotation;

/**
 * HTTP request methods; the name is the METHOD part of a restful api's key.
 */
public enum RequestMethod {
    GET, HEAD, POST, PUT, PATCH, DELETE, OPTIONS, TRACE
}
