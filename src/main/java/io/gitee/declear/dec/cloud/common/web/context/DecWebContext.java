package io.gitee.declear.dec.cloud.common.web.context;

import io.gitee.declear.dec.cloud.common.web.DecHttpRequest;
import io.gitee.declear.dec.cloud.common.web.DecHttpResponse;
import io.gitee.declear.dec.cloud.common.web.DecHttpSession;
import io.netty.channel.Channel;
import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One HTTP exchange: request, response, session and the channel to answer on.
 */
@Data
@AllArgsConstructor
public class DecWebContext {

    private DecHttpRequest httpRequest;

    private DecHttpResponse httpResponse;

    private DecHttpSession httpSession;

    private Channel channel;
}
