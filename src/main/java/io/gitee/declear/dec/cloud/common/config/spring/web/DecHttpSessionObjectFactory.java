/*
 * Supplies the HTTP session of the current web context to Spring as an ObjectFactory, reading it
 * from DecWebContextHolder on every call.
 */
package io.gitee.declear.dec.cloud.common.config.spring.web;

import io.gitee.declear.dec.cloud.common.web.DecHttpSession;
import io.gitee.declear.dec.cloud.common.web.context.DecWebContextHolder;

import java.io.Serializable;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.ObjectFactory;

/**
 * dec http session object factory
 *
 */
public class DecHttpSessionObjectFactory implements ObjectFactory<DecHttpSession>, Serializable {

    @Override
    public DecHttpSession getObject() throws BeansException {
        // Nothing is cached, so each call returns the session of whatever context the holder gives
        // back at that moment.
        return DecWebContextHolder.getWebContext().getHttpSession();
    }
    
}
