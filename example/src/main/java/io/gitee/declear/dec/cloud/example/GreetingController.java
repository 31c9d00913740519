/*
 * Two HTTP endpoints share one session attribute: /greeting/hello stores the name query parameter
 * and passes it to the remote greeting service, and /greeting/last reads it back.
 */
package io.gitee.declear.dec.cloud.example;

import io.gitee.declear.dec.cloud.common.web.DecHttpRequest;
import io.gitee.declear.dec.cloud.common.web.DecHttpSession;
import io.gitee.declear.dec.cloud.common.web.bind.annotation.RequestMapping;
import io.gitee.declear.dec.cloud.common.web.bind.annotation.RestController;

import org.springframework.beans.factory.annotation.Autowired;

@RestController(path = "/greeting")
public class GreetingController {

    @Autowired
    private DecHttpRequest request;

    @Autowired
    private DecHttpSession session;

    @Autowired
    private GreetingService greetingService;

    /**
     * Answers with what the remote greet method returns.
     */
    @RequestMapping(path = "/hello")
    public void hello() {
        // The name is stored before the remote call, so it stays in the session even when the call
        // throws because no node provides greet.
        session.setAttribute("name", request.getParameter("name"));
        // The proxy returns null at once and leaves this call's outcome in DecRemoteContextHolder
        // for the current thread.
        greetingService.greet(request.getParameter("name"));
    }

    /**
     * Answers with the name this session last greeted.
     */
    @RequestMapping(path = "/last")
    public String last() {
        return "last greeted: " + session.getAttribute("name");
    }
}
