package io.gitee.declear.dec.cloud.common.remoting.invoke;

import io.gitee.declear.dec.cloud.common.constants.Constants;
import io.gitee.declear.dec.cloud.common.exception.DecCloudConnectException;
import io.gitee.declear.dec.cloud.common.remoting.DecPromise;
import io.gitee.declear.dec.cloud.common.remoting.DecRemoteContext;
import io.gitee.declear.dec.cloud.common.remoting.DecRemoteContextManager;
import io.gitee.declear.dec.cloud.common.rpc.protocol.DecCloudProtocol;
import io.gitee.declear.dec.cloud.common.rpc.protocol.pack.DecCloudProtocolPack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * invoke the remote api.
 */
public class DecCloudInvoker {
    private static final Logger log = LoggerFactory.getLogger(DecCloudInvoker.class);

    /**
     * Field injection, so these stay null unless the instance is built by the Spring container.
     */
    @Autowired
    private DecCloudProtocol decCloudProtocol;

    @Autowired
    private DecRemoteContextManager decRemoteContextManager;

    /**
     * The retry limit of remote method invoking.
     */
    private static final Integer DEFAULT_RETRY_TIMES = 3;

    /**
     * Remote Call.
     *
     * @param context Serializable is the type of return object.
     */
    public void invoke(DecRemoteContext<Serializable> context) {
        this.invoke(context, null, null);
    }

    /**
     * Remote Call.
     *
     * @param context Serializable is the type of return object.
     */
    public void invoke(DecRemoteContext<Serializable> context,
                       DecPromise<DecRemoteContext<Serializable>> promiseSuccess,
                       DecPromise<DecRemoteContext<Serializable>> promiseError) {
        // The context is registered as held before the pack is sent, and again on every resend.
        try {
            decRemoteContextManager.putHoldRemoteContext(context);
            final DecCloudProtocolPack pack = new DecCloudProtocolPack();
            pack.setType(context.getType());
            pack.setVersion(Constants.DEC_CLOUD_CODE_PROTOCOL_VERSION);
            pack.setId(context.getId());
            pack.setCloudOrigin(context.getCloudOrigin());
            pack.setCloudDestination(context.getCloudDestination());
            pack.setDataList(context.getParamList());
            this.decCloudProtocol.sendData(context, pack);
        } catch (InterruptedException | RuntimeException e) {
            // The counter starts at 0 on the first failure and is never reset on success. From a
            // null start the pack is sent at most four times: the first try, then retries at
            // counts 0, 1 and 2.
            if (null == context.getRetryTimes()) {
                context.setRetryTimes(0);
            } else {
                context.setRetryTimes(context.getRetryTimes() + 1);
            }
            if (context.getRetryTimes() < DEFAULT_RETRY_TIMES) {
                // Resends at once through recursion, with no delay between attempts.
                this.invoke(context, promiseSuccess, promiseError);
            } else {
                // After the last failure the error is logged and handed to the manager, not thrown;
                // promiseError runs afterwards if given. A failure report (type 12) that fails is not
                // reported again: with the main index down, that would recurse without end.
                DecCloudConnectException exception = new DecCloudConnectException(
                        String.format("%s send data to %s, retry over times.",
                                context.getCloudOrigin(), context.getCloudDestination()));
                log.error(exception.getMessage());
                if (!Objects.equals(context.getType(), Constants.DEC_CLOUD_CODE_PROTOCOL_TYPE_12)) {
                    this.decRemoteContextManager.pushException2Index(exception);
                }
                if (null != promiseError) {
                    promiseError.exec(context);
                }
            }
            return;
        }
        // Runs once, after the send succeeded and outside the retry, so an exception from the
        // callback re-sends nothing.
        if (null != promiseSuccess) {
            promiseSuccess.exec(context);
        }
    }

    public void back(DecRemoteContext<Serializable> context) {
        try {
            final DecCloudProtocolPack pack = new DecCloudProtocolPack();
            pack.setType(context.getType());
            pack.setVersion(Constants.DEC_CLOUD_CODE_PROTOCOL_VERSION);
            pack.setId(context.getId());
            // back status first, then the result or the failure.
            List<Serializable> dataList = new ArrayList<>(2);
            dataList.add(context.getBackStatus());
            // Any status other than success sends the failure as the second element.
            if (Objects.equals(context.getBackStatus(), DecRemoteContext.REMOTE_CONTEXT_BACK_STATUS_SUCCESS)) {
                dataList.add(context.getResult());
            } else {
                dataList.add(context.getFailure());
            }
            pack.setDataList(dataList);
            this.decCloudProtocol.sendResult(context, pack);
        } catch (InterruptedException | RuntimeException e) {
            // InterruptedException, If interrupted while waiting when sending data.
            if (null == context.getRetryTimes()) {
                context.setRetryTimes(0);
            } else {
                context.setRetryTimes(context.getRetryTimes() + 1);
            }
            // retryTimes lives on the context and is shared with invoke, so earlier send failures
            // on the same context leave fewer retries here.
            if (context.getRetryTimes() < DEFAULT_RETRY_TIMES) {
                this.back(context);
            } else {
                // Destination and origin are swapped here because the result travels back the
                // other way.
                this.decRemoteContextManager.pushException2Index(new DecCloudConnectException(
                        String.format("%s send back result to %s, retry over times.",
                                context.getCloudDestination(), context.getCloudOrigin())));
            }
        }
    }
}
