/*
 * Holds one REST endpoint: its request method, its URI and the Java method bound to it.
 */
package io.gitee.declear.dec.cloud.common.remoting.resource;

import lombok.Data;

import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * rest开放的接口。
 */
@Data
public class RestfulApi implements Serializable {

    private static final long serialVersionUID = -5821043368776500735L;

    private String uri;

    private String requestMethod;

    /**
     * Stays local: a Method is not serializable.
     */
    private transient Method javaMethod;

    /**
     * Joins method and URI with '#': GET and /users give GET#/users.
     */
    public String generateId() {
        return String.format("%s#%s", this.requestMethod, this.uri);
    }

}
