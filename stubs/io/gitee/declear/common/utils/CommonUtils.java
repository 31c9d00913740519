/*
 * Stand-in for the maker's separate utility library (io.gitee.declear.common.utils), which is not
 * fetched: a small working replacement with only the members this project calls.
 */
package io.gitee.declear.common.utils;

import java.io.IOException;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Map;

public final class CommonUtils {

    private CommonUtils() {
    }

    /**
     * Empty means null, or a CharSequence, Collection, Map or array with nothing in it.
     */
    public static boolean isEmpty(Object object) {
        if (object == null) {
            return true;
        }
        if (object instanceof CharSequence sequence) {
            return sequence.length() == 0;
        }
        if (object instanceof Collection<?> collection) {
            return collection.isEmpty();
        }
        if (object instanceof Map<?, ?> map) {
            return map.isEmpty();
        }
        return object.getClass().isArray() && Array.getLength(object) == 0;
    }

    public static boolean isNotEmpty(Object object) {
        return !isEmpty(object);
    }

    /**
     * This machine's address.
     */
    public static InetAddress getLocalHostAddress() throws IOException {
        return InetAddress.getLocalHost();
    }

    /**
     * A random id of exactly 32 characters.
     */
    public static String UUID() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
