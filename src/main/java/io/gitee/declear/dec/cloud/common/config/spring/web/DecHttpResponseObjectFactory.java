/*
 * Supplies the HTTP response of the current web context to Spring as an ObjectFactory, reading it
 * from DecWebContextHolder on every call.
 */
package io.gitee.declear.dec.cloud.common.config.spring.web;

import io.gitee.declear.dec.cloud.common.web.DecHttpResponse;
import io.gitee.declear.dec.cloud.common.web.context.DecWebContextHolder;

import java.io.Serializable;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.ObjectFactory;

/**
 * dec http response object factory
 *
 */
public class DecHttpResponseObjectFactory implements ObjectFactory<DecHttpResponse>, Serializable {


    @Override
    public DecHttpResponse getObject() throws BeansException {
        // Nothing is cached, so each call returns the response of whatever context the holder
        // gives back at that moment.
        return DecWebContextHolder.getWebContext().getHttpResponse();
    }
    
}
