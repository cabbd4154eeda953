/*
 * A sample's name, LIMS id and files, one File per file element, with an empty list rather than
 * null when there are none.
 */
package org.cyrelin.genologics.api.internal.model;

import java.util.ArrayList;
import java.util.List;

public class Sample {
    protected String name;
    protected String limsId;
    protected List<File> file = new ArrayList<File>();

    public String getName() {
        return name;
    }

    public String getLimsId() {
        return limsId;
    }

    public List<File> getFile() {
        return file;
    }
}
