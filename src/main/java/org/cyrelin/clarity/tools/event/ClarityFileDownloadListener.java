package org.cyrelin.clarity.tools.event;

import java.util.EventListener;

/**
 * Told of each file a SequencingFileFetcher has downloaded. Skipped files are not reported.
 */
public interface ClarityFileDownloadListener extends EventListener {
    void fileDownloaded(ClarityFileDownloadEvent event);
}
