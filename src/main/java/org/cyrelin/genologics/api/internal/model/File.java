package org.cyrelin.genologics.api.internal.model;

/**
 * A file the LIMS records: where it can be fetched from, and its checksum if one is known.
 */
public class File {
    protected String url;
    protected Checksum checksum;

    public String getUrl() {
        return url;
    }

    public Checksum getChecksum() {
        return checksum;
    }
}
