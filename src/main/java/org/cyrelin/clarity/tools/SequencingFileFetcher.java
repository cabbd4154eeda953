/*
 * Downloads the sequencing data files listed by a LIMS web API for a run, a project or a library
 * into a per-item directory under the download directory. Each fetch method queries the API
 * through the REST template, walks the libraries and samples in the reply, hands each listed file
 * to downloadFile, and tells registered listeners about each file saved. downloadFile uses the
 * separate HTTP client for a HEAD request to learn the size and timestamp, then sends a GET that
 * may resume a partial file, and checks the size and checksum afterwards. The URL-to-local-name
 * index in downloadedInfoMap is shared state: each fetch loads it from its target directory first
 * and saves it back in a finally block, and a shutdown hook writes it out if the JVM stops during
 * a copy.
 */
package org.cyrelin.clarity.tools;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.OrFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;
import org.apache.commons.net.io.Util;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.cyrelin.clarity.tools.event.ClarityFileDownloadEvent;
import org.cyrelin.clarity.tools.event.ClarityFileDownloadListener;
import org.cyrelin.clarity.tools.util.NullURLStreamHandler;
import org.cyrelin.genologics.api.internal.model.Failure;
import org.cyrelin.genologics.api.internal.model.Library;
import org.cyrelin.genologics.api.internal.model.Project;
import org.cyrelin.genologics.api.internal.model.Reply;
import org.cyrelin.genologics.api.internal.model.Sample;
import org.cyrelin.genologics.api.internal.model.SequencingRun;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * This class downloads Solexa files from the GLS INT Api.
 *
 */
public class SequencingFileFetcher {
    /**
     * Shared formatters: integers with grouping separators for byte counts, numbers with exactly
     * one decimal for progress percentages, and an English-locale pattern for parsing the HTTP
     * Last-Modified header.
     */
    public static final NumberFormat LARGE_NUMBER_FORMAT = NumberFormat.getIntegerInstance();
    public static final NumberFormat PERCENT_FORMAT;
    public static final DateFormat TIMESTAMP_FORMAT;

    static {
        LARGE_NUMBER_FORMAT.setGroupingUsed(true);
        PERCENT_FORMAT = NumberFormat.getNumberInstance();
        PERCENT_FORMAT.setMinimumFractionDigits(1);
        PERCENT_FORMAT.setMaximumFractionDigits(1);

        // Example: Tue, 03 Jul 2012 17:03:52 GMT
        TIMESTAMP_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
    }

    /**
     * Base addresses chosen by setDevelopment; both already end with the API path, which setUrl
     * appends itself.
     */
    static final String DEFAULT_URL = "https://production.example/glsintapi";
    static final String DEVELOPMENT_URL = "https://development.example/glsintapi";

    /**
     * Name of the tab-separated index kept in each download directory, recording which source URL
     * was saved under which local file name.
     */
    static final String DOWNLOAD_INFO_FILENAME = ".download_index.txt";
    private static final String UTF8 = "UTF-8";

    protected Logger logger = LoggerFactory.getLogger(SequencingFileFetcher.class);

    /**
     * Maps a source URL in external form to a local file name within the directory currently being
     * fetched into; loadDownloadInfoMap clears and reloads it at the start of every fetch.
     */
    protected Map<String,String> downloadedInfoMap = new HashMap<String, String>();

    /**
     * Used only for the API queries that return Reply objects; the file bytes travel through
     * fileFetchHttpClient.
     */
    protected RestTemplate restTemplate;

    protected HttpClient fileFetchHttpClient;

    protected String urlBase = DEFAULT_URL;
    protected File downloadDirectory;
    /**
     * Options read by downloadFile: resume continues partial files with a Range request,
     * checkChecksums verifies against the file's recorded checksum, showProgress prints a console
     * progress line, and pretendToDownload creates empty files without any HTTP traffic.
     */
    protected boolean resume = true;
    protected boolean checkChecksums = true;
    protected boolean showProgress = false;
    protected boolean pretendToDownload = false;
    /**
     * Matched against the last path segment of each file URL; the default accepts every name.
     */
    protected FilenameFilter fileFilter = TrueFileFilter.TRUE;
    /**
     * Guarded by this object's lock; the synchronized fetch methods call fireEvent while holding
     * it.
     */
    private List<ClarityFileDownloadListener> listeners = new LinkedList<ClarityFileDownloadListener>();

    /**
     * One hook per instance; its directory is set only while a file body is being copied.
     */
    private WriteIndexShutdownHook shutdownHook = new WriteIndexShutdownHook();

    /**
     * The hook is registered once per instance and does nothing until downloadFile sets its
     * directory.
     */
    public SequencingFileFetcher() {
        // Set the download directory to the current working directory.
        downloadDirectory = new File(System.getProperty("user.dir", "."));

        // Want to write out the download info map if this object is shut down before it completes working.
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    /**
     * Both HTTP dependencies are injected by bean name and must be set before any fetch method
     * runs; the constructor leaves them null.
     */
    @Autowired
    @Qualifier("clarityToolsRestTemplate")    // Explicit bean name for auto-wiring.
    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    @Autowired
    @Qualifier("clarityToolsFileFetchHttpClient")   // Explicit bean name for auto-wiring.
    public void setFileFetchHttpClient(HttpClient httpClient) {
        this.fileFetchHttpClient = httpClient;
    }

    /**
     * Duplicates are ignored, so a listener registered twice is still notified once per file.
     */
    public synchronized void addListener(ClarityFileDownloadListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public synchronized void removeListener(ClarityFileDownloadListener l) {
        listeners.remove(l);
    }

    /**
     * Replaces every existing listener; unlike addListener, duplicates in the collection are kept,
     * and a null collection throws from addAll after the list has already been cleared.
     */
    public synchronized void setListeners(Collection<? extends ClarityFileDownloadListener> newListeners) {
        listeners.clear();
        listeners.addAll(newListeners);
    }

    /**
     * Names may contain * and ? wildcards; the array is cloned so later changes by the caller
     * don't alter the filter. This replaces any filter set earlier.
     */
    public synchronized void setAcceptableFileNames(String...names) {
        fileFilter = new WildcardFileFilter(names.clone());
    }

    /**
     * A name is accepted when any one pattern matches it; with no patterns the empty OR filter
     * accepts nothing, so every file is skipped.
     */
    public synchronized void setAcceptableFileNamePatterns(Pattern...patterns) {
        List<IOFileFilter> filters = new ArrayList<IOFileFilter>(patterns.length);
        for (Pattern p : patterns) {
            filters.add(new RegexFileFilter(p));
        }
        fileFilter = new OrFileFilter(filters);
    }

    /**
     * Passing null restores the accept-all filter rather than leaving the field empty.
     */
    public synchronized void setFileFilter(FilenameFilter fileFilter) {
        this.fileFilter = (fileFilter != null) ? fileFilter : TrueFileFilter.TRUE;
    }

    public File getDownloadDirectory() {
        return downloadDirectory;
    }

    public synchronized void setDownloadDirectory(File downloadDirectory) {
        this.downloadDirectory = downloadDirectory;
    }

    public String getUrl() {
        return urlBase;
    }

    /**
     * Appends the API path to the given value, so callers pass the server root rather than the
     * full API address; getUrl then returns the value with the path included.
     */
    public synchronized void setUrl(String urlBase) {
        this.urlBase = urlBase + "/glsintapi";
    }

    /**
     * Replaces whatever setUrl stored; whichever of the two is called last decides the base.
     */
    public synchronized void setDevelopment(boolean useDev) {
        this.urlBase = useDev ? DEVELOPMENT_URL : DEFAULT_URL;
    }

    public boolean isResume() {
        return resume;
    }

    public void setResume(boolean resume) {
        this.resume = resume;
    }

    public boolean isCheckChecksums() {
        return checkChecksums;
    }

    public void setCheckChecksums(boolean checkChecksums) {
        this.checkChecksums = checkChecksums;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public boolean isPretendToDownload() {
        return pretendToDownload;
    }

    public void setPretendToDownload(boolean pretendToDownload) {
        this.pretendToDownload = pretendToDownload;
    }

    /**
     * A failure to get the run details, or an empty reply, is logged and ends the call quietly,
     * while a failure to create the directory or to download a file propagates as IOException.
     * Library-level files are downloaded before each library's sample files, and all of them land
     * in one directory named after the run ID.
     */
    public synchronized void fetchRun(String runId) throws IOException {
        // Find the files for the run itself.
        logger.info("Looking for files from run " + runId);

        URI fetchFullDetailsUrl = makeURI(urlBase, "/fullDetailsOfRun?runId=", runId);
        ResponseEntity<Reply> reply = restTemplate.getForEntity(fetchFullDetailsUrl, Reply.class);
        try {
            checkResponseOk(fetchFullDetailsUrl, reply);
        }
        catch (IOException e) {
            logger.warn("Cannot get details of run " + runId);
            logger.warn(e.getMessage());
            return;
        }

        // Handle no runs returned.
        if (reply.getBody().getRunOrFlowcellOrLibrary().isEmpty()) {
            logger.warn("There is no run " + runId);
            return;
        }

        // Only the first object in the reply is used, and it must be a SequencingRun or the cast
        // throws.
        SequencingRun run = (SequencingRun) reply.getBody().getRunOrFlowcellOrLibrary().get(0);

        File runDirectory = new File(downloadDirectory, runId);
        // The directory is created only after a non-empty reply, so a missing run leaves nothing
        // on disk.
        FileUtils.forceMkdir(runDirectory);
        logger.info("Downloading files for run " + runId + " to " + runDirectory.getAbsolutePath());

        // Loading replaces the index with the one from this run's directory, so names recorded for
        // other directories don't carry over.
        loadDownloadInfoMap(runDirectory);
        try {
            // Grab all of the library/sample files associated with the run.
            for (Library l : run.getFlowcell().getLibrary()) {
                for (org.cyrelin.genologics.api.internal.model.File limsFile : l.getFile()) {
                    File targetFile = downloadFile(runDirectory, limsFile);
                    // targetFile is null for skipped files, and fireEvent then sends nothing.
                    fireEvent(targetFile, run, null, l, null, limsFile);
                }
                for (Sample s : l.getSample()) {
                    if (s.getFile().isEmpty()) {
                        logger.info("There are no files for sample '" + s.getName() + "' in " + l.getSlxId());
                    }
                    for (org.cyrelin.genologics.api.internal.model.File limsFile : s.getFile()) {
                        File targetFile = downloadFile(runDirectory, limsFile);
                        fireEvent(targetFile, run, null, l, s, limsFile);
                    }
                }
            }
        }
        finally {
            // Saving in finally keeps the names of files already fetched even when a later
            // download throws.
            saveDownloadInfoMap(runDirectory);
        }
    }

    /**
     * Unlike fetchRun, a failed project query throws instead of returning. The project reply
     * supplies the sample LIMS IDs, a second query lists the runs that hold those samples, and
     * each run's full details are then fetched one at a time. Only the project's sample files,
     * plus the library files of libraries holding at least one of those samples, are downloaded,
     * all into one directory named after the project.
     */
    public synchronized void fetchProject(String projectName) throws IOException {
        // The name is form-encoded so spaces and symbols survive in the query string; a space, for
        // example, becomes '+'.
        URI fetchProjectUrl = makeURI(urlBase, "/projectDetails?projectName=", URLEncoder.encode(projectName, UTF8));
        ResponseEntity<Reply> reply = restTemplate.getForEntity(fetchProjectUrl, Reply.class);
        checkResponseOk(fetchProjectUrl, reply);

        List<?> projects = reply.getBody().getRunOrFlowcellOrLibrary();

        // Any size above one falls to default and is treated as ambiguous, so nothing is
        // downloaded.
        switch (projects.size()) {
        default:
            logger.error("Expected one project with the name '" + projectName + "', but got " + projects.size());
            return;

        case 0:
            logger.warn("There are no projects with the name '" + projectName + "'.");
            return;

        case 1:
            Project project = (Project) projects.iterator().next();

            // Find the runs that contain samples.
            Set<String> sampleLimsIds = new HashSet<String>();

            // Samples are matched by LIMS ID because the run details return their own Sample
            // objects, which are compared against these IDs.
            for (Sample s : project.getSample()) {
                sampleLimsIds.add(s.getLimsId());
            }

            // Get a list of runs that contain those samples.

            URI fetchRunsUrl = makeURI(urlBase, "/runsContainingSamples?projectName=",
                                                URLEncoder.encode(projectName, UTF8));
            logger.info("Finding runs containing " + sampleLimsIds.size() + " samples from project '" + projectName
                        + "'.");
            logger.debug(fetchRunsUrl.toString());

            // A failure here throws rather than skipping, because without the run list there is
            // nothing to download.
            reply = restTemplate.getForEntity(fetchRunsUrl, Reply.class);
            checkResponseOk(fetchRunsUrl, reply);

            List<?> runs = reply.getBody().getRunOrFlowcellOrLibrary();

            logger.info("Found " + runs.size() + " runs containing project samples.");

            // For each run, get the full set of details.

            File projectDirectory = new File(downloadDirectory, project.getName());
            // Created only once the run list has been retrieved.
            FileUtils.forceMkdir(projectDirectory);

            logger.info("Downloading files for project '" + project.getName() + "' to "
                         + projectDirectory.getAbsolutePath());

            // Every run shares the project directory and its single index, so a name clash between
            // runs is resolved by the numeric suffixes in downloadFile.
            loadDownloadInfoMap(projectDirectory);
            try {
                for (Object thing : runs) {
                    // A temporary variable to avoid annoying cast messages from the Java compiler.
                    SequencingRun run = (SequencingRun) thing;

                    // Runs without a run folder are skipped with no log entry, since the folder is
                    // the ID the details query needs.
                    if (run.getRunFolder() != null) {
                        logger.info("Looking for files from run " + run.getRunFolder());

                        URI fetchFullDetailsUrl = makeURI(urlBase, "/fullDetailsOfRun?runId=", run.getRunFolder());
                        reply = restTemplate.getForEntity(fetchFullDetailsUrl, Reply.class);
                        try {
                            // A run whose details can't be fetched is logged and skipped, so the
                            // remaining runs still download.
                            checkResponseOk(fetchFullDetailsUrl, reply);
                        }
                        catch (IOException e) {
                            logger.warn("Cannot get details of run " + run.getRunFolder());
                            logger.warn(e.getMessage());
                            continue;
                        }

                        if (reply.getBody().getRunOrFlowcellOrLibrary().isEmpty()) {
                            logger.warn("There is no run " + run.getRunFolder());
                            continue;
                        }

                        // The summary run from the list is replaced by the full-details run, which
                        // carries the flowcell and its libraries.
                        run = (SequencingRun) reply.getBody().getRunOrFlowcellOrLibrary().get(0);

                        // Grab all of the library/sample files associated with the run.

                        for (Library l : run.getFlowcell().getLibrary()) {
                            // Set when the library holds at least one project sample; libraries
                            // made only of other projects' samples contribute no files.
                            boolean anySamplesInLibrary = false;
                            for (Sample s : l.getSample()) {
                                if (sampleLimsIds.contains(s.getLimsId())) {
                                    anySamplesInLibrary = true;
                                    if (s.getFile().isEmpty()) {
                                        logger.info("There are no files for sample '" + s.getName()
                                                    + "' in " + l.getSlxId());
                                    }
                                    for (org.cyrelin.genologics.api.internal.model.File limsFile : s.getFile()) {
                                        File targetFile = downloadFile(projectDirectory, limsFile);
                                        fireEvent(targetFile, run, project, l, s, limsFile);
                                    }
                                }
                            }

                            // Library-level files are fetched after the sample files here, the
                            // reverse of the order in fetchRun and fetchLibrary.
                            if (anySamplesInLibrary) {
                                for (org.cyrelin.genologics.api.internal.model.File limsFile : l.getFile()) {
                                    File targetFile = downloadFile(projectDirectory, limsFile);
                                    fireEvent(targetFile, run, project, l, null, limsFile);
                                }
                            }
                        }
                    }
                }
            }
            finally {
                saveDownloadInfoMap(projectDirectory);
            }
        }
    }

    /**
     * A failure to get the details, or an empty reply, is logged and ends the call, as in
     * fetchRun. One SLX ID can map to several library artifacts; each artifact's own files and its
     * samples' files all go into a single directory named after the ID, with no run or project in
     * the events.
     */
    public synchronized void fetchLibrary(String slxId) throws IOException {
        logger.info("Looking for files from library " + slxId);

        URI fetchFullDetailsUrl = makeURI(urlBase, "/fullDetailsOfLibrary?slxId=", slxId);
        ResponseEntity<Reply> reply = restTemplate.getForEntity(fetchFullDetailsUrl, Reply.class);
        try {
            checkResponseOk(fetchFullDetailsUrl, reply);
        }
        catch (IOException e) {
            logger.warn("Cannot get details of library " + slxId);
            logger.warn(e.getMessage());
            return;
        }

        // Handle no libraries returned.
        if (reply.getBody().getRunOrFlowcellOrLibrary().isEmpty()) {
            logger.warn("There is no library " + slxId);
            return;
        }

        // The directory is created only after a non-empty reply, so a missing library leaves
        // nothing on disk.
        File libraryDirectory = new File(downloadDirectory, slxId);
        FileUtils.forceMkdir(libraryDirectory);

        loadDownloadInfoMap(libraryDirectory);
        logger.info("Downloading files for library " + slxId + " to " + libraryDirectory.getAbsolutePath());

        try {
            List<?> libraryList = reply.getBody().getRunOrFlowcellOrLibrary();
            if (libraryList.size() > 1) {
                logger.info("Have " + libraryList.size() + " library artifacts for " + slxId);
            }

            for (Object thing : libraryList) {
                // A temporary variable to avoid annoying cast messages from the Java compiler.
                Library library = (Library) thing;

                logger.debug("Handling library artifact " + library.getLimsId());

                // Grab all of the files for the library and its child samples,
                // check for duplicates and download them.
                for (org.cyrelin.genologics.api.internal.model.File limsFile : library.getFile()) {
                    File targetFile = downloadFile(libraryDirectory, limsFile);
                    fireEvent(targetFile, null, null, library, null, limsFile);
                }

                for (Sample s : library.getSample()) {
                    if (s.getFile().isEmpty()) {
                        logger.info("There are no files for sample '" + s.getName()
                                    + "' in " + library.getSlxId());
                    }
                    for (org.cyrelin.genologics.api.internal.model.File limsFile : s.getFile()) {
                        File targetFile = downloadFile(libraryDirectory, limsFile);
                        fireEvent(targetFile, null, null, library, s, limsFile);
                    }
                }
            }
        }
        finally {
            saveDownloadInfoMap(libraryDirectory);
        }
    }

    /**
     * Returns the local file, or null when the URL scheme isn't http or the name fails the filter;
     * fireEvent sends nothing for a null result. The steps run in order: choose a local name,
     * record it in the index, set up a digest, send a HEAD for the size and date, skip the file if
     * it is already complete, prime the digest and set a Range for a partial file, GET and copy,
     * then check the size and checksum. Size and checksum mismatches are only logged, never
     * thrown.
     */
    protected synchronized File downloadFile(File directory, org.cyrelin.genologics.api.internal.model.File limsFile)
                                                                                                throws IOException {
        // Giving the URL constructor a handler means parsing doesn't depend on a handler being
        // registered for the scheme, so other schemes reach the check below instead of throwing
        // MalformedURLException.
        URL sourceUrl = new URL(null, limsFile.getUrl(), NullURLStreamHandler.INSTANCE);
        final String sourceUrlStr = sourceUrl.toExternalForm();
        // Only the plain http scheme passes; https and every other scheme return null with a
        // warning.
        if (!"http".equalsIgnoreCase(sourceUrl.getProtocol())) {
            logger.warn("Cannot fetch files stored with anything but the HTTP protocol.");
            return null;
        }

        // Keeps the last path segment as the file name, so a path /runs/A1/lane1.fq.gz gives
        // lane1.fq.gz; getPath excludes any query string.
        String filename = sourceUrl.getPath();
        int lastSlash = filename.lastIndexOf('/');
        if (lastSlash>=0) {
            filename = filename.substring(lastSlash+1);
        }

        // The directory argument is null, so filters must decide from the name alone.
        boolean accept = fileFilter.accept(null, filename);
        if (!accept) {
            logger.debug("Not downloading " + sourceUrlStr + " as its file name matches no acceptable pattern.");
            return null;
        }

        logger.info("Downloading " + limsFile.getUrl());

        File targetFile;

        // A URL seen before in this directory reuses its recorded name, which lets a later call
        // find the same file and resume or skip it.
        if (downloadedInfoMap.containsKey(sourceUrlStr)) {
            filename = downloadedInfoMap.get(sourceUrlStr);
            targetFile = new File(directory, filename);
        }
        else {
            // Since this URL isn't in the index, an existing file with this name came from another
            // URL, so the first free numeric suffix is used; with a.fq and a.fq.1 present, for
            // example, the file is saved as a.fq.2.
            targetFile = new File(directory, filename);
            if (targetFile.exists()) {
                // Try to check if the two files' URLs match. If not, they're different files.
                // See if it's feasible to download with a different name.
                logger.warn("We already have a file called '" + filename + "' from a different URL.");
                for (int index=1 ; ; ++index) {
                    targetFile = new File(directory, filename + '.' + index);
                    if (!targetFile.exists()) {
                        filename = targetFile.getName();
                        logger.warn(sourceUrlStr + " will be saved as '" + filename + "'.");
                        break;
                    }
                }
            }
        }

        // The name is recorded before any transfer, so a partial file keeps its name for resuming
        // even if the download fails.
        downloadedInfoMap.put(sourceUrlStr, filename);

        // Set up the digest for checksum verification, if there is a checksum to check against.
        MessageDigest digest = null;
        // The checksum type is passed straight to MessageDigest as the algorithm name; if that
        // algorithm isn't supported, the error is logged and the download continues unverified.
        if (checkChecksums && limsFile.getChecksum() != null && StringUtils.isNotEmpty(limsFile.getChecksum().getType())
                           && StringUtils.isNotEmpty(limsFile.getChecksum().getValue())) {
            try {
                digest = MessageDigest.getInstance(limsFile.getChecksum().getType());
            }
            catch (NoSuchAlgorithmException e) {
                logger.error("Cannot verify checksum: the digest '" + limsFile.getChecksum().getType()
                             + "' is not supported.");
            }
        }

        FileUtils.forceMkdir(directory);
        // length() is 0 when the file doesn't exist, which is why the size comparisons below also
        // check exists().
        long targetFileSize = targetFile.length();

        // Pretend mode makes no HTTP calls and verifies nothing, but the name is still recorded in
        // the index; createNewFile leaves an existing file as it is.
        if (pretendToDownload) {
            logger.info("Would be downloading " + sourceUrl + ", but we're in pretend mode.");
            logger.info("Creating " + targetFile.getAbsolutePath() + " as an empty file.");
            targetFile.createNewFile();
            return targetFile;
        }

        // Make a head request to the URL to work out if we need to resume.
        HttpHead head = new HttpHead(sourceUrl.toExternalForm());
        HttpResponse response = fileFetchHttpClient.execute(head);

        boolean canResume = resume;
        boolean resuming = false;
        long expectFileSize;
        Date timestamp = null;

        try {
            // A missing Content-Length header leaves getHeaders empty, so index 0 throws and the
            // size is taken as 0; a non-numeric value is rethrown and aborts the request.
            checkResponseOk(head, response);
            String fileSizeStr = "";
            try {
                fileSizeStr = response.getHeaders("Content-Length")[0].getValue();
                expectFileSize = Long.parseLong(fileSizeStr);
            }
            catch (NumberFormatException e) {
                logger.error("Content length is not numeric: '" + fileSizeStr + "'.");
                throw e;
            }
            catch (ArrayIndexOutOfBoundsException e) {
                logger.warn("There is no content length header from " + sourceUrl);
                logger.warn("Assuming an empty file.");
                expectFileSize = 0L;
            }

            // Last-Modified is optional: a missing header or a bad format just leaves timestamp
            // null, and the file keeps its local modification time.
            try {
                String timeStr = response.getHeaders("Last-Modified")[0].getValue();
                timestamp = TIMESTAMP_FORMAT.parse(timeStr);
            } catch (ParseException e) {
                // We don't really mind if we can't parse the timestamp from the header.
                logger.debug("Timestamp is not of the expected form " + e.getMessage());
            } catch (Exception e) {/* Same again... */}

            head.completed();
        } catch (IOException e) {
            head.abort();
            throw e;
        } catch (RuntimeException e) {
            head.abort();
            throw e;
        } finally {
            // Consuming the entity releases the response whether the HEAD succeeded or failed.
            EntityUtils.consumeQuietly(response.getEntity());
        }

        // An already complete file returns at once without a checksum check; for example, 1,000
        // bytes expected and a 1,000-byte local file.
        if (targetFile.exists() && (expectFileSize == targetFileSize)) {
            logger.info(targetFile.getName() + " has already been completely downloaded.");
            return targetFile;
        }

        // For a partial file, say 400 of 1,000 bytes, the existing bytes are fed through the
        // digest first so the final checksum covers the whole file, and a Range request asks for
        // the rest. A local file larger than expected is not resumed and is downloaded again from
        // the start.
        if (canResume && targetFile.exists() && (targetFileSize < expectFileSize)) {
            // If there's a digest to check, go through the existing file and
            // sync up the digest so far.
            if (digest!= null) {
                logger.debug("Getting checksum for file download so far.");
                InputStream checkStreamIn = new DigestInputStream(
                                                new BufferedInputStream(new FileInputStream(targetFile), 1048576),
                                                digest);
                try {
                    IOUtils.copy(checkStreamIn, new NullOutputStream());
                }
                finally {
                    checkStreamIn.close();
                }
            }

            resuming = true;
        }

        HttpGet get = new HttpGet(limsFile.getUrl());
        if (resuming) {
            logger.debug("Resuming download from " + LARGE_NUMBER_FORMAT.format(targetFileSize));
            // Asks for the bytes from the current local length to the end, e.g. bytes=400- for a
            // 400-byte partial file.
            get.setHeader("Range", "bytes=" + targetFileSize + "-");
        }

        response = fileFetchHttpClient.execute(get);

        try {
            checkResponseOk(get, response);

            // Only a 206 reply counts as resumed; a server that ignores the range answers 200 with
            // the whole file, which is then written from the start.
            resuming = response.getStatusLine().getStatusCode() == HttpStatus.PARTIAL_CONTENT.value();

            // The whole file is coming again, so discard anything digested from the partial file.
            if (!resuming && digest != null) {
                // Bytes digested from the local partial file are dropped because the whole body is
                // about to be digested again.
                digest.reset();
            }

            // Write the file. Start the target if necessary from the appropriate place.
            long targetSoFar = resuming ? Math.max(0L, targetFileSize) : 0L;
            // Append mode is used only when resuming; otherwise the stream truncates the existing
            // file.
            OutputStream out = new FileOutputStream(targetFile, resuming);
            try {
                InputStream in = response.getEntity().getContent();
                if (digest != null) {
                    in = new DigestInputStream(in, digest);
                }

                // Progress counts start from targetSoFar, so a resumed download shows its overall
                // position in the file.
                CopyStreamListener progressListener = showProgress ? new DownloadListener(expectFileSize, targetSoFar)
                                                                   : null;

                // Want to write out the download info map if this fails (e.g. due to an interrupt).
                shutdownHook.directory = directory;

                // Use the commons-net Util.copyStream because it supports a copy stream listener.
                // Also, make sure that we don't download more than the expected file size and notify
                // the right level of progress.
                Util.copyStream(in, out, 1048576, expectFileSize - targetSoFar, progressListener, false);

                // Ends the carriage-return progress line so later log output starts on a new line.
                if (showProgress) {
                    System.out.println();
                }
            } finally {
                // The index is saved and the hook disarmed whether or not the copy finished, so
                // the hook only writes during an active copy.
                IOUtils.closeQuietly(out);
                saveDownloadInfoMap(directory);

                shutdownHook.directory = null;
            }

            get.completed();
        } catch (IOException e) {
            get.abort();
            throw e;
        } catch (RuntimeException e) {
            get.abort();
            throw e;
        } finally {
            EntityUtils.consumeQuietly(response.getEntity());
        }

        // Check the file size.
        targetFileSize = targetFile.length();

        // Set the timestamp if possible.
        if (timestamp != null) {
            // Sets the local modification time to the server's Last-Modified value.
            targetFile.setLastModified(timestamp.getTime());
        }

        // A short file from an interrupted stream is reported here but still returned; a later
        // call with resume on picks it up.
        if (expectFileSize != targetFileSize) {
            logger.error("FILE SIZES DO NOT MATCH: expected " + LARGE_NUMBER_FORMAT.format(expectFileSize)
                       + ", downloaded file is " + LARGE_NUMBER_FORMAT.format(targetFileSize));
        }

        // Checksum check.
        if (digest != null) {
            // BigInteger with sign 1 treats the digest bytes as unsigned, and toString(16) drops
            // leading zeros, so the left-pad to the recorded length restores them; a digest
            // starting with byte 0x0a gives "a..." and is padded back to "0a...".
            String calculatedSum = (new BigInteger(1, digest.digest())).toString(16);
            String recordedSum = limsFile.getChecksum().getValue();
            calculatedSum = StringUtils.leftPad(calculatedSum, recordedSum.length(), '0');
            if (calculatedSum.equals(recordedSum)) {
                logger.info("Checksums match (" + recordedSum + ").");
            }
            else {
                logger.error("CHECKSUMS DO NOT MATCH: expected " + recordedSum + ", calculated " + calculatedSum);
            }
        }
        else {
            logger.debug("No checksum to verify against.");
        }

        return targetFile;
    }

    /**
     * Parts are joined with no separator, so each caller supplies its own slashes and query
     * markers; a syntax error becomes an unchecked IllegalArgumentException.
     */
    protected URI makeURI(String... parts) {
        try {
            return new URI(StringUtils.join(parts, ""));
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("URI cannot be created:", e);
        }
    }

    /**
     * Keys headers by name; when a name repeats, the later header replaces the earlier one and a
     * warning is logged.
     */
    protected Map<String,Header> toHeaderMap(HttpResponse response) {
        Map<String,Header> map = new HashMap<String, Header>();
        for (Header h : response.getAllHeaders()) {
            Header clash = map.put(h.getName(), h);
            if (clash != null) {
                logger.warn("More than one value for header " + h.getName());
            }
        }

        return map;
    }

    /**
     * Used for API replies: 404 becomes a FileNotFoundException naming the URL, any other non-2xx
     * status an IOException, and a 2xx Reply that carries a Failure an IOException with its
     * message.
     */
    protected void checkResponseOk(Object url, ResponseEntity<?> response) throws IOException {
        final HttpStatus status = response.getStatusCode();
        if (status == HttpStatus.NOT_FOUND) {
            throw new FileNotFoundException(url.toString());
        }
        if (status.series() != HttpStatus.Series.SUCCESSFUL) {
            throw new IOException("HTTP operation failed: " + status);
        }

        if (response.getBody() instanceof Reply) {
            final Reply reply = (Reply) response.getBody();
            final Failure f = reply.getFailure();
            if (f != null) {
                throw new IOException("Request failed: " + f.getMessage());
            }
        }
    }

    /**
     * Any status outside 200–299 fails, 3xx redirects that reach this point included.
     */
    protected void checkResponseOk(HttpUriRequest request, HttpResponse response) throws IOException {
        final int code = response.getStatusLine().getStatusCode();
        // 404 is checked first so callers can tell a missing file from other failures by the
        // exception type.
        if (code == HttpStatus.NOT_FOUND.value()) {
            throw new FileNotFoundException(request.getURI().toString());
        }
        if (code/100 != 2) {
            throw new IOException("HTTP " + request.getMethod() + " call to " + request.getURI()
                                  + " failed: " + code);
        }
    }

    /**
     * Each non-blank line holds a URL and a file name separated by one or more tabs; lines that
     * don't split into exactly two fields are ignored. A missing index leaves the map empty, and a
     * read error is logged at debug level, keeping whatever entries were read before it.
     */
    protected void loadDownloadInfoMap(File directory) throws IOException {
        File indexFile = new File(directory, DOWNLOAD_INFO_FILENAME);
        downloadedInfoMap.clear();
        if (indexFile.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(indexFile))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (StringUtils.isNotBlank(line)) {
                        String[] parts = line.split("\\t+");
                        if (parts.length == 2) {
                            downloadedInfoMap.put(parts[0], parts[1]);
                        }
                    }
                }
            } catch (IOException e) {
                logger.debug("Could not reload last download map: " + e.getMessage());
            }
        }
    }

    /**
     * Rewrites the whole index from the map each time, creating the directory first if needed;
     * entries appear in HashMap iteration order.
     */
    protected void saveDownloadInfoMap(File directory) throws IOException {
        FileUtils.forceMkdir(directory);
        File indexFile = new File(directory, DOWNLOAD_INFO_FILENAME);
        PrintWriter writer = new PrintWriter(indexFile);
        for (Map.Entry<String, String> entry : downloadedInfoMap.entrySet()) {
            writer.print(entry.getKey());
            writer.print('\t');
            writer.println(entry.getValue());
        }
        writer.close();
        // PrintWriter keeps its errors to itself, so a failed write must be asked for.
        if (writer.checkError()) {
            throw new IOException("Could not write " + indexFile.getAbsolutePath());
        }
    }

    /**
     * Called from the synchronized fetch methods, so the listener list can't change during the
     * loop. An exception from one listener is logged, the remaining listeners are still notified,
     * and the download carries on.
     */
    protected void fireEvent(File targetFile, SequencingRun run, Project project, Library library, Sample sample,
                             org.cyrelin.genologics.api.internal.model.File limsFile) {
        if ((targetFile != null) && !listeners.isEmpty()) {
            ClarityFileDownloadEvent event
                = new ClarityFileDownloadEvent(this, targetFile, run, project, library, sample, limsFile);
            for (ClarityFileDownloadListener l : listeners) {
                try {
                    l.fileDownloaded(event);
                } catch (Exception e) {
                    logger.warn("Uncaught exception when calling ClarityFileDownloadListener: " + e.getMessage());
                    logger.debug("", e);
                }
            }
        }
    }

    /**
     * Prints a single console line that is rewritten with a carriage return on each update. Totals
     * over 64 KiB are shown in kilobytes by shifting right 10 bits: with 1,048,576 bytes expected,
     * 524,288 already on disk and 262,144 copied, it shows 768 of 1,024 kbytes (75.0%).
     */
    private static class DownloadListener implements CopyStreamListener {
        private boolean largeFile;
        private long totalSize;
        private long startPosition;

        DownloadListener(long total, long startPosition) {
            // The position is shifted by the same amount in bytesTransferred, so both numbers stay
            // in the same unit.
            this.largeFile = total > 65536L;
            this.totalSize = largeFile ? (total >> 10) : total;
            this.startPosition = startPosition;
        }

        @Override
        public void bytesTransferred(CopyStreamEvent event) {
            bytesTransferred(
                    event.getTotalBytesTransferred(),
                    event.getBytesTransferred(),
                    event.getStreamSize());
        }

        /**
         * streamSize is not used; the total comes from the constructor instead.
         */
        @Override
        public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
            // Adds the bytes already on disk before a resume, so the count reflects the whole
            // file.
            long totalTransferred = totalBytesTransferred + startPosition;
            if (largeFile) {
                totalTransferred = totalTransferred >> 10;
            }

            System.out.print('\r');
            System.out.print("Downloaded ");
            System.out.print(LARGE_NUMBER_FORMAT.format(totalTransferred));
            System.out.print(" of ");
            System.out.print(LARGE_NUMBER_FORMAT.format(totalSize));
            System.out.print(largeFile ? " kbytes" : " bytes");

            System.out.print(" (");
            System.out.print(PERCENT_FORMAT.format(((double) totalTransferred/totalSize)*100));
            System.out.print("%)");

            System.out.flush();
        }
    }

    // Used in the constructor of SequencingFileFetcher to write out the downloaded file index.
    private class WriteIndexShutdownHook extends Thread {
        /**
         * Non-null only while downloadFile is copying a body, which is the one time the hook has
         * anything to save.
         */
        File directory;

        /**
         * Saves the index for the directory being downloaded into when the JVM shuts down
         * mid-copy, for example on Ctrl-C, so the partial file keeps its recorded name for a later
         * resume.
         */
        @Override
        public void run() {
            if (directory != null)
            try {
                saveDownloadInfoMap(directory);
            }
            catch (Exception e) {/* Can't do much at this point... */}
        }
    }
}
