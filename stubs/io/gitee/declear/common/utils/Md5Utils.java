/*
 * Stand-in for the maker's separate utility library (io.gitee.declear.common.utils), which is not
 * fetched: a small working replacement with only the members this project calls.
 */
package io.gitee.declear.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;

public final class Md5Utils {

    private Md5Utils() {
    }

    /**
     * The MD5 hex digest of the map's serialized form; a null map gives null.
     */
    public static String generateMapMd5(Map<?, ?> map) throws IOException {
        if (map == null) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(map);
        }
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bos.toByteArray()));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
