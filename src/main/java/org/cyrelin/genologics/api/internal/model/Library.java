/*
 * A library's ids, files and samples. Each repeated file or sample element adds one list entry,
 * and the lists stay empty rather than null when none appear.
 */
package org.cyrelin.genologics.api.internal.model;

import java.util.ArrayList;
import java.util.List;

public class Library {
    protected String slxId;
    protected String limsId;
    protected List<File> file = new ArrayList<File>();
    protected List<Sample> sample = new ArrayList<Sample>();

    public String getSlxId() {
        return slxId;
    }

    public String getLimsId() {
        return limsId;
    }

    public List<File> getFile() {
        return file;
    }

    public List<Sample> getSample() {
        return sample;
    }
}
