/*
 * A run's folder name and its flowcell, which stays null when the run element has none.
 */
package org.cyrelin.genologics.api.internal.model;

public class SequencingRun {
    protected String runFolder;
    protected Flowcell flowcell;

    public String getRunFolder() {
        return runFolder;
    }

    public Flowcell getFlowcell() {
        return flowcell;
    }
}
