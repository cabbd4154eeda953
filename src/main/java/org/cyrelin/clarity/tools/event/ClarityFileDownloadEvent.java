/*
 * An immutable record handed to listeners for each downloaded file, pairing the local path written
 * with the LIMS model objects and file entry it came from.
 */
package org.cyrelin.clarity.tools.event;

import java.io.File;
import java.util.EventObject;

import org.cyrelin.genologics.api.internal.model.Library;
import org.cyrelin.genologics.api.internal.model.Project;
import org.cyrelin.genologics.api.internal.model.Sample;
import org.cyrelin.genologics.api.internal.model.SequencingRun;

/**
 * One downloaded file and where it came from in the LIMS. Run, project and sample are null where
 * the fetch did not go through them, e.g. the sample for a library-level file.
 */
public class ClarityFileDownloadEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final File targetFile;
    /**
     * Transient because the model classes are not Serializable, so serializing an event would
     * otherwise throw NotSerializableException. After deserializing, these fields and the
     * EventObject source are null, and only targetFile is kept.
     */
    private final transient SequencingRun run;
    private final transient Project project;
    private final transient Library library;
    private final transient Sample sample;
    /**
     * Named in full because java.io.File is imported for targetFile.
     */
    private final transient org.cyrelin.genologics.api.internal.model.File limsFile;

    /**
     * source must not be null, since EventObject throws IllegalArgumentException for it.
     */
    public ClarityFileDownloadEvent(Object source, File targetFile, SequencingRun run, Project project,
                                    Library library, Sample sample,
                                    org.cyrelin.genologics.api.internal.model.File limsFile) {
        super(source);
        this.targetFile = targetFile;
        this.run = run;
        this.project = project;
        this.library = library;
        this.sample = sample;
        this.limsFile = limsFile;
    }

    public File getTargetFile() {
        return targetFile;
    }

    public SequencingRun getRun() {
        return run;
    }

    public Project getProject() {
        return project;
    }

    public Library getLibrary() {
        return library;
    }

    public Sample getSample() {
        return sample;
    }

    public org.cyrelin.genologics.api.internal.model.File getLimsFile() {
        return limsFile;
    }
}
