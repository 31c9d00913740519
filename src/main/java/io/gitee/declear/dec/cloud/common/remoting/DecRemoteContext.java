/*
 * Holds one remote call: its id and type, origin and destination, parameters, and its outcome as a
 * result or a failure with back and complete status codes. Lombok's @Data generates the accessors,
 * so the outcome is set from outside. Completion callbacks added while the call is pending are
 * queued, and those added after it completes run at once.
 */
package io.gitee.declear.dec.cloud.common.remoting;

import io.gitee.declear.dec.cloud.common.constants.Constants;
import io.gitee.declear.dec.cloud.common.remoting.resource.DecCloudApi;
import lombok.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * declear remote context
 *
 * @Description Dec远程操作上下文
 */
@Data
public class DecRemoteContext<T extends Serializable> {

    private static final long serialVersionUID = 964147919028603726L;

    /**
     * 远程操作完成态：等待处理
     */
    public static final Short REMOTE_CONTEXT_COMPLETE_STATUS_PENDING = 0;
    /**
     * 远程操作完成态：完成
     */
    public static final Short REMOTE_CONTEXT_COMPLETE_STATUS_COMPLETE = 3;

    /**
     * Back status codes. Only success lets completion callbacks see the result.
     */
    public static final Short REMOTE_CONTEXT_BACK_STATUS_SUCCESS = 1;
    public static final Short REMOTE_CONTEXT_BACK_STATUS_FAILURE = 2;

    /**
     * 远程操作ID
     */
    private String id;
    /**
     * 远程操作类型。即远程操作编号
     */
    private Short type;
    /**
     * 调用目标实例信息
     */
    private DecCloudApi cloudDestination;
    /**
     * 调用发起实例信息
     */
    private DecCloudApi cloudOrigin;
    /**
     * 方法参数、上下文信息等
     */
    private List<Serializable> paramList;
    /**
     * 运行失败时，异常堆栈信息
     */
    private Throwable failure;
    /**
     * 运行成功时，返回值
     */
    private T result;
    /**
     * 回执状态
     */
    private Short backStatus;
    /**
     * 完成状态
     */
    private Short completeStatus = REMOTE_CONTEXT_COMPLETE_STATUS_PENDING;
    /**
     * 重试次数
     */
    private Integer retryTimes;
    /**
     * 成功后的操作
     */
    private DecPromise<T> onSuccess;
    /**
     * 失败后的操作
     */
    private DecPromise<Throwable> onFailure;
    /**
     * 回执操作（无论成功或失败，都会执行该操作）
     */
    private List<DecPromise<Serializable>> onComplete = new ArrayList<>();


    /**
     * 回执操作（添加在已回执后添加的操作，直接执行）
     */
    public synchronized void onComplete(final DecPromise<Serializable> promise){
        // Once the call is complete, a late callback runs at once on the caller's thread instead
        // of being queued.
        if (Objects.equals(this.completeStatus, REMOTE_CONTEXT_COMPLETE_STATUS_COMPLETE)){
            if (Objects.equals(this.backStatus, REMOTE_CONTEXT_BACK_STATUS_SUCCESS)){
                promise.exec(this.result);
            } else {
                // Failure and a null back status both end here, so the callback gets the fixed
                // error text and not the stored Throwable.
                promise.exec(Constants.DEC_CLOUD_WEB_SERVER_INTERNAL_ERROR);
            }
        } else {
            // While pending, the callback is only queued, because this method never runs the
            // queued callbacks itself.
            this.onComplete.add(promise);
        }
    }

}
