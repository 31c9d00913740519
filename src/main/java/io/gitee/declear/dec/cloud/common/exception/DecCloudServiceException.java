/*
 * Unchecked service error built from either a message or a wrapped exception.
 */
package io.gitee.declear.dec.cloud.common.exception;

/**
 * dec cloud service exception
 */
public class DecCloudServiceException extends RuntimeException{

    public DecCloudServiceException(final String msg){
        super(msg);
    }

    /**
     * The given exception becomes the cause.
     */
    public DecCloudServiceException(final Exception e){
        super(e);
    }

}
