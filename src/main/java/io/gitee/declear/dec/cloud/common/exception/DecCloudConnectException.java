/*
 * Unchecked connection error whose message always begins with a fixed connect-error prefix.
 */
package io.gitee.declear.dec.cloud.common.exception;

/**
 * dec cloud connect exception
 */
public class DecCloudConnectException extends RuntimeException {

    /**
     * constructor
     */
    public DecCloudConnectException(){
        super("dec cloud net connect error.");
    }

    /**
     * constructor
     */
    public DecCloudConnectException(final String message){
        // The caller's text follows the prefix and a colon, so "timeout" becomes "dec cloud net
        // connect error: timeout".
        super("dec cloud net connect error: " + message);
    }

}
