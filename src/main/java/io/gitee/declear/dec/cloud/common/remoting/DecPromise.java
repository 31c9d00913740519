/*
 * One-method callback that takes a single value, used for the hooks in DecRemoteContext.
 */
package io.gitee.declear.dec.cloud.common.remoting;

public interface DecPromise<T> {

    void exec(T result);
}
