/*
 * Dispatches HTTP exchanges to controller methods. putProcessWebContext hands each context to a
 * thread pool, and process then finds the api by method and path, attaches a session, calls the
 * bean method with the context in DecWebContextHolder, and writes the response to the channel.
 * init must run first because it creates the pool, and putRestfulApiMap fills the lookup table.
 * When the controller starts a remote call, the write waits until that call completes. Expired
 * sessions are swept out of the shared session map whenever a session is looked up.
 */
package io.gitee.declear.dec.cloud.common.web.context;

import io.gitee.declear.common.utils.CommonUtils;
import io.gitee.declear.common.utils.NamedThreadFactory;
import io.gitee.declear.dec.cloud.common.constants.Constants;
import io.gitee.declear.dec.cloud.common.remoting.DecRemoteContext;
import io.gitee.declear.dec.cloud.common.remoting.DecRemoteContextHolder;
import io.gitee.declear.dec.cloud.common.remoting.resource.RestfulApi;
import io.gitee.declear.dec.cloud.common.web.DecHttpRequest;
import io.gitee.declear.dec.cloud.common.web.DecHttpResponse;
import io.gitee.declear.dec.cloud.common.web.DefaultDecHttpSession;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Answers HTTP requests with the restful apis of this node's controllers, off the Netty I/O threads.
 */
public class DecWebContextManager implements ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(DecWebContextManager.class);

    /**
     * Idle limit in milliseconds, converted from the configured minutes; for example, 30 minutes
     * gives 1,800,000.
     */
    private static final long SESSION_EXPIRE_MILLIS =
            TimeUnit.MINUTES.toMillis(Constants.DEC_CLOUD_WEB_SERVER_SESSION_EXPIRE_TIME_MINUTES);

    /**
     * Keyed as METHOD#path and filled by putRestfulApiMap; a later put of the same key replaces
     * the earlier entry.
     */
    private final Map<String, RestfulApi> restfulApiMap = new ConcurrentHashMap<>();

    /**
     * Keyed by session id and shared by all pool threads.
     */
    private final Map<String, DefaultDecHttpSession> sessionMap = new ConcurrentHashMap<>();

    private ApplicationContext applicationContext;

    private ExecutorService threadPool;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public void init() {
        // Cached pool: a request that finds no idle thread gets a new one, so a slow controller
        // call doesn't hold back the others.
        this.threadPool = Executors.newCachedThreadPool(new NamedThreadFactory("web-context-pool-"));
    }

    public void shutdown() {
        if (this.threadPool != null) {
            this.threadPool.shutdown();
        }
    }

    public void putRestfulApiMap(Map<String, RestfulApi> restfulApiMap) {
        this.restfulApiMap.putAll(restfulApiMap);
    }

    /**
     * Returns at once, so the calling thread doesn't wait for the controller. If init hasn't run,
     * threadPool is null and this throws NullPointerException.
     */
    public void putProcessWebContext(DecWebContext webContext) {
        threadPool.execute(() -> process(webContext));
    }

    private void process(DecWebContext webContext) {
        DecHttpRequest request = webContext.getHttpRequest();
        DecHttpResponse response = webContext.getHttpResponse();
        // For example, a GET of /test/hello?name=x looks up GET#/test/hello; the query string
        // never takes part. A miss answers 404 without creating a session.
        RestfulApi restfulApi = restfulApiMap.get(String.format("%s#%s", request.getMethod(), request.getPath()));
        if (restfulApi == null) {
            response.setStatus(404);
            response.setBody("Not Found.");
            write(webContext);
            return;
        }
        webContext.setHttpSession(getSession(request, response));
        DecWebContextHolder.setWebContext(webContext);
        // Reset, so that a remote context left on this reused thread by an earlier task isn't
        // taken for one started by this call.
        DecRemoteContextHolder.setRemoteContext(null);
        try {
            Method method = restfulApi.getJavaMethod();
            // The method is called with no arguments, so a mapped method with parameters throws
            // IllegalArgumentException and ends in a 500. An exception the controller throws
            // arrives wrapped in InvocationTargetException and also ends in a 500.
            Object result = method.invoke(applicationContext.getBean(method.getDeclaringClass()));
            // A remote call started by the controller answers the request when its outcome comes back.
            DecRemoteContext<Serializable> remoteContext = DecRemoteContextHolder.getRemoteContext();
            if (remoteContext != null) {
                remoteContext.onComplete(value -> {
                    // Any back status other than success gives 500 with the value as the body.
                    // String.valueOf turns a null value into the text "null".
                    if (!Objects.equals(remoteContext.getBackStatus(), DecRemoteContext.REMOTE_CONTEXT_BACK_STATUS_SUCCESS)) {
                        response.setStatus(500);
                    }
                    response.setBody(String.valueOf(value));
                    write(webContext);
                });
                // Skips the write below because the callback does the writing; the finally block
                // still clears the holder.
                return;
            }
            response.setBody(result == null ? "" : result.toString());
        } catch (Exception e) {
            log.error("process request {} {} error.", request.getMethod(), request.getUri(), e);
            response.setStatus(500);
            response.setBody(Constants.DEC_CLOUD_WEB_SERVER_INTERNAL_ERROR);
        } finally {
            // Runs on every path out of the try, including the deferred return, so the pooled
            // thread carries no web context into its next task.
            DecWebContextHolder.clear();
        }
        // Reached after a plain result or a caught exception. A null result leaves an empty body,
        // and the status stays at its value, which is 200 by default for DefaultDecHttpResponse.
        write(webContext);
    }

    /**
     * The session named by the request's DEC_SESSION_ID cookie, or a new one sent back with Set-Cookie.
     */
    private DefaultDecHttpSession getSession(DecHttpRequest request, DecHttpResponse response) {
        long now = System.currentTimeMillis();
        // Expiry happens here, on each lookup. A session idle past the limit is removed before the
        // request's own id is matched, so its owner gets a fresh session.
        sessionMap.values().removeIf(session -> now - session.getLastAccessedTime() > SESSION_EXPIRE_MILLIS);
        String sessionId = null;
        String cookieHeader = request.getHeader(Constants.DEC_CLOUD_WEB_SERVER_COOKIE);
        if (CommonUtils.isNotEmpty(cookieHeader)) {
            // If the session cookie appears more than once, the last occurrence wins.
            for (Cookie cookie : ServerCookieDecoder.LAX.decode(cookieHeader)) {
                if (Objects.equals(cookie.name(), Constants.DEC_CLOUD_WEB_SERVER_SESSION_ID)) {
                    sessionId = cookie.value();
                }
            }
        }
        // An unknown or expired id is handled like a missing cookie: a new session with a new UUID
        // is created and announced through Set-Cookie.
        DefaultDecHttpSession session = sessionId == null ? null : sessionMap.get(sessionId);
        if (session == null) {
            session = new DefaultDecHttpSession(CommonUtils.UUID());
            sessionMap.put(session.getId(), session);
            response.setHeader(Constants.DEC_CLOUD_WEB_SERVER_SET_COOKIE,
                    String.format("%s=%s; Path=/; HttpOnly", Constants.DEC_CLOUD_WEB_SERVER_SESSION_ID, session.getId()));
        }
        // Updating the time on each request keeps an active session from expiring.
        session.setLastAccessedTime(now);
        return session;
    }

    private void write(DecWebContext webContext) {
        // The response object is passed to the channel as it is, so the channel's pipeline must be
        // able to encode a DecHttpResponse.
        webContext.getChannel().writeAndFlush(webContext.getHttpResponse());
    }
}
