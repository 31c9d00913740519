/*
 * Unchecked exception for channel connect failures, carrying only a message.
 */
package io.gitee.declear.dec.cloud.common.exception;

public class ChannelConnectException extends RuntimeException{

    public ChannelConnectException(final String msg){
        super(msg);
    }

}
