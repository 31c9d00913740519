/*
 * Supplies the HTTP request of the current web context to Spring as an ObjectFactory, reading it
 * from DecWebContextHolder on every call.
 */
package io.gitee.declear.dec.cloud.common.config.spring.web;

import io.gitee.declear.dec.cloud.common.web.DecHttpRequest;
import io.gitee.declear.dec.cloud.common.web.context.DecWebContextHolder;

import java.io.Serializable;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.ObjectFactory;

/**
 * dec http request object factory
 *
 */
public class DecHttpRequestObjectFactory implements ObjectFactory<DecHttpRequest>, Serializable {


    @Override
    public DecHttpRequest getObject() throws BeansException {
        // Nothing is cached, so each call returns the request of whatever context the holder gives
        // back at that moment.
        return DecWebContextHolder.getWebContext().getHttpRequest();
    }

}
