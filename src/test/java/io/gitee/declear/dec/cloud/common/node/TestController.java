/*
 * Controller mounted under /test for the web tests. Its methods read the request and session
 * through injected fields and return text for the body. One throws to produce a failure, and one
 * starts a remote call whose answer becomes the body.
 */
package io.gitee.declear.dec.cloud.common.node;

import io.gitee.declear.dec.cloud.common.web.DecHttpRequest;
import io.gitee.declear.dec.cloud.common.web.DecHttpSession;
import io.gitee.declear.dec.cloud.common.web.bind.annotation.RequestMapping;
import io.gitee.declear.dec.cloud.common.web.bind.annotation.RequestMethod;
import io.gitee.declear.dec.cloud.common.web.bind.annotation.RestController;

import org.springframework.beans.factory.annotation.Autowired;

@RestController(path = "/test")
public class TestController {

    @Autowired
    private DecHttpRequest request;

    @Autowired
    private DecHttpSession session;

    @Autowired
    private EchoService echoService;

    @RequestMapping(path = "")
    public String root() {
        return "test root";
    }

    @RequestMapping(path = "/hello")
    public String hello() {
        return "hello " + request.getParameter("name");
    }

    @RequestMapping(path = "/boom", method = RequestMethod.POST)
    public String boom() {
        // Mapped to POST only. The thrown exception reaches DecWebContextManager wrapped and
        // becomes a 500.
        throw new IllegalStateException("boom");
    }

    @RequestMapping(path = "/session")
    public String session() {
        Object previous = session.getAttribute("name");
        session.setAttribute("name", request.getParameter("name"));
        // On a session's first call this returns "previous null", since nothing has been stored
        // yet.
        return "previous " + previous;
    }

    @RequestMapping(path = "/echo")
    public void echo() {
        // Returns nothing itself. The remote call's outcome, for example "xx" for text=x, becomes
        // the body through DecWebContextManager.
        echoService.echo(request.getParameter("text"), 2);
    }
}
