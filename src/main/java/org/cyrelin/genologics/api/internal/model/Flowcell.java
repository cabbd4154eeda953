/*
 * The libraries of a flowcell, one per library element, and empty rather than null when there are
 * none.
 */
package org.cyrelin.genologics.api.internal.model;

import java.util.ArrayList;
import java.util.List;

public class Flowcell {
    protected List<Library> library = new ArrayList<Library>();

    public List<Library> getLibrary() {
        return library;
    }
}
