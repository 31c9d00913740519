package io.gitee.declear.dec.cloud.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicate that an annotated class is a "cloud service". Methods that should be
 * available as service methods are annotated with
 * {@link DecCloudInBound @DecCloudInBound}; annotating the class is used to
 * declare the instance id.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DecCloudService {
    /**
     * Indicate the instance of current cloud function.
     */
    String instance();
}
