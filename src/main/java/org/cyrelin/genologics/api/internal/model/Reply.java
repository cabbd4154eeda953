/*
 * JAXB unmarshals each answer into this class: one mixed list of results, plus a failure when the
 * server reports one.
 */
package org.cyrelin.genologics.api.internal.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The document every call answers with: the runs, flowcells, libraries or projects found, or a
 * failure.
 */
@XmlRootElement(name = "reply")
public class Reply {
    /**
     * Run, flowcell, library and project elements all land in this single list, in document order
     * and each as its own class, so a reader must test each entry with instanceof.
     */
    @XmlElements({
        @XmlElement(name = "run", type = SequencingRun.class),
        @XmlElement(name = "flowcell", type = Flowcell.class),
        @XmlElement(name = "library", type = Library.class),
        @XmlElement(name = "project", type = Project.class)
    })
    protected List<Object> runOrFlowcellOrLibrary = new ArrayList<Object>();

    /**
     * Null unless the reply holds a failure element.
     */
    protected Failure failure;

    public List<Object> getRunOrFlowcellOrLibrary() {
        return runOrFlowcellOrLibrary;
    }

    public Failure getFailure() {
        return failure;
    }
}
