package org.cyrelin.genologics.api.internal.model;

/**
 * The type is a MessageDigest algorithm name such as MD5; the value is lowercase hex.
 */
public class Checksum {
    protected String type;
    protected String value;

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
