/*
 * A project's name and samples, one entry per sample element, with an empty list when there are
 * none.
 */
package org.cyrelin.genologics.api.internal.model;

import java.util.ArrayList;
import java.util.List;

public class Project {
    protected String name;
    protected List<Sample> sample = new ArrayList<Sample>();

    public String getName() {
        return name;
    }

    public List<Sample> getSample() {
        return sample;
    }
}
