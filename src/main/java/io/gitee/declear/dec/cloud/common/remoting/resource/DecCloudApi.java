package io.gitee.declear.dec.cloud.common.remoting.resource;

import lombok.Data;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * A cloud api: where it is (address, instance) and which method it is (class, method, parameter types).
 */
@Data
public class DecCloudApi implements Serializable {

    private static final long serialVersionUID = 2853474651409640193L;

    private InetSocketAddress address;

    private String instance;

    private Class<?> beanClass;

    private String interfaceMethod;

    private Class<?>[] parameterTypes;

    /**
     * ip:port/instance, the same form as {@link DecCloudResource#generateId()}.
     */
    public String generateIdWithInstance() {
        return String.format("%s:%d/%s", this.address.getAddress().getHostAddress(), this.address.getPort(),
                this.instance);
    }

    /**
     * instance#method(parameter types): a caller's in-bound method and a provider's announced method meet
     * under it.
     */
    public String generateIdWithInstanceAndMethod() {
        return String.format("%s#%s", this.instance, generateMethodSignature());
    }

    /**
     * class#method(parameter types).
     */
    public String generateIdWithClass() {
        return String.format("%s#%s", this.beanClass.getName(), generateMethodSignature());
    }

    /**
     * ip:port/instance#method(parameter types).
     */
    public String generateIdWithAddress() {
        return String.format("%s#%s", generateIdWithInstance(), generateMethodSignature());
    }

    private String generateMethodSignature() {
        return Arrays.stream(this.parameterTypes).map(Class::getName)
                .collect(Collectors.joining(",", this.interfaceMethod + "(", ")"));
    }
}
