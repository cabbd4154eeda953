/*
 * Drives the fetcher end to end over HTTP against a local LimsServer that serves a per-test copy
 * of stubs/data. Every test gets a new Spring context, and so a fetcher with default settings,
 * pointed at that server and a fresh downloads folder. Each download event is recorded in order.
 * Tests then compare folder names as sets, downloaded bytes with the served copy, lines of
 * .download_index.txt, the events, and captured console text.
 */
package org.cyrelin.clarity.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.cyrelin.clarity.tools.event.ClarityFileDownloadEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.sun.net.httpserver.HttpServer;

import stubs.LimsServer;

/**
 * Each job through the fetcher as the Spring configuration wires it, against the stand-in LIMS.
 */
public class SequencingFileFetcherTest {
    /**
     * Gives each test new data and downloads folders, deleted afterwards, so no test sees
     * another's files.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The copy the server reads and serves; tests change it to alter what the server answers.
     */
    private File data;
    private File downloads;
    private String base;
    private HttpServer server;
    private AnnotationConfigApplicationContext context;
    private SequencingFileFetcher fetcher;
    /**
     * Filled in firing order, so tests can pick events by position.
     */
    private final List<ClarityFileDownloadEvent> events = new ArrayList<ClarityFileDownloadEvent>();

    @Before
    public void setUp() throws Exception {
        // A copy, so that a test may take a file away from the server.
        data = temp.newFolder("data");
        FileUtils.copyDirectory(new File("stubs/data"), data);
        // Port 0 takes any free port. The server writes that port into the file URLs it lists, so
        // base also builds the URLs expected in the index and in events.
        server = LimsServer.start(0, data);
        base = "http://localhost:" + server.getAddress().getPort();

        // A context per test gives a fresh fetcher, so filters or pretend mode set by one test
        // never reach the next.
        context = new AnnotationConfigApplicationContext(ClarityToolsConfiguration.class);
        fetcher = context.getBean(SequencingFileFetcher.class);
        fetcher.setUrl(base);
        downloads = temp.newFolder("downloads");
        fetcher.setDownloadDirectory(downloads);
        fetcher.addListener(events::add);
    }

    @After
    public void tearDown() {
        context.close();
        server.stop(0);
    }

    @Test
    public void fetchRunDownloadsItsHttpFilesWithIndexAndEvents() throws Exception {
        fetcher.fetchRun("RUN1");

        File dir = new File(downloads, "RUN1");
        // Compared as sets, so the order in which the folder lists its files does not matter.
        assertEquals(names(".download_index.txt", "SLX-100.report.txt", "SLX-200.stats.txt", "alpha-1.fq",
                           "beta-1.fq", "beta-2.fq"), names(dir));
        assertSameBytes("RUN1/alpha-1.fq", new File(dir, "alpha-1.fq"));
        // Each index line is the file URL, a tab, then the local name.
        assertTrue(index(dir).contains(base + "/files/RUN1/beta-2.fq\tbeta-2.fq"));

        // The ftp:// file is skipped, and fires nothing.
        assertEquals(5, events.size());
        // The events follow the fetch order, so SLX-100's library-level file comes before the
        // sample files.
        ClarityFileDownloadEvent libraryFile = events.get(0);
        assertEquals(new File(dir, "SLX-100.report.txt"), libraryFile.getTargetFile());
        assertEquals("RUN1", libraryFile.getRun().getRunFolder());
        assertEquals("SLX-100", libraryFile.getLibrary().getSlxId());
        assertNull(libraryFile.getSample());
        assertEquals("alpha-1", events.get(1).getSample().getName());
        assertEquals(base + "/files/RUN1/alpha-1.fq", events.get(1).getLimsFile().getUrl());
    }

    @Test
    public void fetchProjectTakesOnlyItsSamplesAndTheirLibrariesFromEveryRun() throws Exception {
        fetcher.fetchProject("Alpha");

        File dir = new File(downloads, "Alpha");
        // RUN1 and RUN2 both carry SLX-100.report.txt, so the second copy gets the suffix .1
        // instead of overwriting the first.
        assertEquals(names(".download_index.txt", "SLX-100.report.txt", "SLX-100.report.txt.1", "alpha-1.fq",
                           "alpha-3.fq"), names(dir));
        assertSameBytes("RUN2/SLX-100.report.txt", new File(dir, "SLX-100.report.txt.1"));
        // Four events for four files, because the index is not a download.
        assertEquals(4, events.size());
        assertEquals("Alpha", events.get(0).getProject().getName());
    }

    @Test
    public void fetchProjectSkipsARunWhoseDetailsAreGone() throws Exception {
        // The LIMS loses RUN2 after listing it, while RUN1's first file is fetched.
        File lims = new File(data, "lims.xml");
        // Replacing "RUN2" with its quotes changes only values that are exactly RUN2, not values
        // that merely contain it.
        File withoutRun2 = new File(data, "without-run2.xml");
        FileUtils.writeStringToFile(withoutRun2, FileUtils.readFileToString(lims, StandardCharsets.UTF_8)
                                    .replace("\"RUN2\"", "\"GONE\""), StandardCharsets.UTF_8);
        // Every download fires this listener, but only the first rename finds without-run2.xml.
        // The server rereads lims.xml on each call, so later calls see no RUN2.
        fetcher.addListener(event -> withoutRun2.renameTo(lims));

        fetcher.fetchProject("Alpha");

        // Only RUN1's Alpha files arrive, and the project fetch returns normally instead of
        // throwing.
        assertEquals(names(".download_index.txt", "SLX-100.report.txt", "alpha-1.fq"),
                     names(new File(downloads, "Alpha")));
    }

    @Test
    public void fetchLibraryTakesEveryArtifactAndKeepsIndexedNames() throws Exception {
        // The first fetch writes the index that the second one reads.
        fetcher.fetchLibrary("SLX-100");
        // Again: the index gives each URL the name it had, so nothing gets a new suffix.
        fetcher.fetchLibrary("SLX-100");

        File dir = new File(downloads, "SLX-100");
        assertEquals(names(".download_index.txt", "SLX-100.report.txt", "SLX-100.report.txt.1", "alpha-1.fq",
                           "alpha-3.fq", "beta-1.fq"), names(dir));
        assertSameBytes("RUN1/SLX-100.report.txt", new File(dir, "SLX-100.report.txt"));
        assertSameBytes("RUN2/SLX-100.report.txt", new File(dir, "SLX-100.report.txt.1"));
        assertTrue(index(dir).contains(base + "/files/RUN2/SLX-100.report.txt\tSLX-100.report.txt.1"));
    }

    @Test
    public void fileFiltersChooseByWildcardOrRegularExpression() throws Exception {
        fetcher.setAcceptableFileNames("*.txt");
        fetcher.fetchRun("RUN1");
        assertEquals(names(".download_index.txt", "SLX-100.report.txt", "SLX-200.stats.txt"),
                     names(new File(downloads, "RUN1")));

        // A new folder, so the second fetch's files are not mixed with the first's.
        fetcher.setDownloadDirectory(temp.newFolder());
        // Matches beta-1.fq and beta-2.fq, but neither alpha-1.fq nor the .txt files.
        fetcher.setAcceptableFileNamePatterns(Pattern.compile("beta-\\d\\.fq"));
        fetcher.fetchRun("RUN1");
        assertEquals(names(".download_index.txt", "beta-1.fq", "beta-2.fq"),
                     names(new File(fetcher.getDownloadDirectory(), "RUN1")));
    }

    @Test
    public void resumeCompletesPartialFilesAndLeavesCompleteOnes() throws Exception {
        // A first fetch puts the URLs in the index, which is how a later fetch knows its own files.
        fetcher.fetchRun("RUN1");
        File dir = new File(downloads, "RUN1");
        byte[] served = Files.readAllBytes(new File(data, "RUN1/alpha-1.fq").toPath());
        // Cuts alpha-1.fq to its first 1000 served bytes, giving a correct but partial file.
        FileUtils.writeByteArrayToFile(new File(dir, "alpha-1.fq"), Arrays.copyOf(served, 1000));
        // Same size as served, so taken as complete although its bytes differ.
        FileUtils.writeStringToFile(new File(dir, "beta-2.fq"), "x".repeat(258), StandardCharsets.US_ASCII);

        // Standard error is captured along with standard output, so the checksum log ends up in
        // log.
        String log = consoleOf(() -> fetcher.fetchRun("RUN1"));

        assertSameBytes("RUN1/alpha-1.fq", new File(dir, "alpha-1.fq"));
        // The resumed alpha-1.fq matches the checksum the server lists for it.
        assertTrue(log.contains("Checksums match (6fd4d463c7bfe7c58d36fd35a5bada23)"));
        assertEquals("x".repeat(258), FileUtils.readFileToString(new File(dir, "beta-2.fq"), StandardCharsets.US_ASCII));

        // Without resuming, a partial file is fetched whole again.
        FileUtils.writeStringToFile(new File(dir, "beta-1.fq"), "XXXX", StandardCharsets.US_ASCII);
        // With resume off, the 4-byte beta-1.fq is replaced by the whole served file instead of
        // being continued.
        fetcher.setResume(false);
        fetcher.fetchRun("RUN1");
        assertSameBytes("RUN1/beta-1.fq", new File(dir, "beta-1.fq"));
    }

    @Test
    public void corruptPartialFileIsReportedAsChecksumMismatchOnceResumed() throws Exception {
        // Only beta-1.fq passes the filter, so each fetch touches that file alone.
        File partial = new File(downloads, "RUN1/beta-1.fq");
        fetcher.setAcceptableFileNames("beta-1.fq");
        fetcher.fetchRun("RUN1");
        // Four wrong bytes where the served file starts; a resume continues from byte 4 and keeps
        // them.
        FileUtils.writeStringToFile(partial, "XXXX", StandardCharsets.US_ASCII);

        String log = consoleOf(() -> fetcher.fetchRun("RUN1"));

        // Only the rest was fetched, onto the corrupt start.
        assertEquals(344, partial.length());
        assertTrue(FileUtils.readFileToString(partial, StandardCharsets.US_ASCII).startsWith("XXXX"));
        // The mismatch is only logged; the fetch does not throw.
        assertTrue(log.contains("CHECKSUMS DO NOT MATCH: expected 08de011432cb207593ecc60c5ab01b22"));

        FileUtils.writeStringToFile(partial, "XXXX", StandardCharsets.US_ASCII);
        fetcher.setCheckChecksums(false);
        // contains is case-sensitive, so this rules out only the uppercase mismatch line, not a
        // "Checksums match" line.
        assertFalse(consoleOf(() -> fetcher.fetchRun("RUN1")).contains("CHECKSUMS"));
    }

    @Test
    public void pretendLeavesEmptyFilesAndWritesTheIndex() throws Exception {
        fetcher.setPretendToDownload(true);
        fetcher.fetchRun("RUN2");

        File dir = new File(downloads, "RUN2");
        for (String name : new String[] {"SLX-100.report.txt", "alpha-3.fq", "SLX-300.stats.txt", "beta-3.fq"}) {
            // Pretending still creates each file, with length 0, and indexes it as a real download
            // would.
            assertEquals(0, new File(dir, name).length());
            assertTrue(index(dir).contains(base + "/files/RUN2/" + name + "\t" + name));
        }
    }

    @Test
    public void progressIsOneConsoleLineRewritten() throws Exception {
        fetcher.setShowProgress(true);
        fetcher.setAcceptableFileNames("beta-2.fq");
        // \r returns to the start of the line, so each progress report overwrites the last.
        // beta-2.fq is 258 bytes, so the final report reads 100.0%.
        assertTrue(consoleOf(() -> fetcher.fetchRun("RUN1")).contains("\rDownloaded 258 of 258 bytes (100.0%)"));
    }

    @Test
    public void commandLineSetsTheOptionsAndFetchesEachId() throws Exception {
        File dir = temp.newFolder();
        // run builds its own context and fetcher, so nothing set on the fetcher field applies
        // here. --name *.fq keeps only .fq files: alpha-3 and beta-3 from RUN2, and beta-2 from
        // SLX-200.
        assertTrue(SequencingFileFetcherMain.run(new String[] {"--url", base, "--dir", dir.getPath(), "--name", "*.fq",
                                                               "--run", "RUN2", "--library", "SLX-200"}));
        assertEquals(names(".download_index.txt", "alpha-3.fq", "beta-3.fq"), names(new File(dir, "RUN2")));
        assertEquals(names(".download_index.txt", "beta-2.fq"), names(new File(dir, "SLX-200")));

        assertFalse(SequencingFileFetcherMain.run(new String[] {"--url", base}));
        // The unknown option returns false before --run is read, so RUN2 is not fetched.
        assertFalse(SequencingFileFetcherMain.run(new String[] {"--bogus", "--run", "RUN2"}));
    }

    @Test
    public void unknownRunOrMissingServiceIsLoggedAndReturns() throws Exception {
        // An unknown run id is logged, and the call returns without throwing.
        fetcher.fetchRun("NO_SUCH_RUN");
        // A 404 from the service.
        fetcher.setUrl(base + "/elsewhere");
        fetcher.fetchRun("RUN1");

        // Neither call creates even the run's folder.
        assertEquals(0, downloads.list().length);
    }

    @Test(expected = IOException.class)
    public void failedProjectLookupIsThrown() throws Exception {
        // The stand-in answers an empty project name with a failure.
        fetcher.fetchProject("");
    }

    @Test(expected = FileNotFoundException.class)
    public void fileTheServerLacksIsNotFound() throws Exception {
        // The file stays in lims.xml, but the server now answers 404 for it.
        new File(data, "RUN2/alpha-3.fq").delete();
        fetcher.fetchRun("RUN2");
    }

    /**
     * A job may throw IOException, which a Runnable cannot.
     */
    private interface Job {
        void run() throws IOException;
    }

    /**
     * What the job prints: the progress line on standard output, the log on standard error.
     */
    private static String consoleOf(Job job) throws IOException {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        // Both streams write into one buffer, so progress and log lines appear in the order they
        // were printed.
        System.setErr(System.out);
        try {
            job.run();
        }
        finally {
            // Restored even when the job throws, so later output reaches the real console.
            System.setOut(out);
            System.setErr(err);
        }
        return printed.toString();
    }

    private static Set<String> names(String... names) {
        return new TreeSet<String>(Arrays.asList(names));
    }

    private static Set<String> names(File dir) {
        return names(dir.list());
    }

    private static String index(File dir) throws IOException {
        return FileUtils.readFileToString(new File(dir, ".download_index.txt"), StandardCharsets.UTF_8);
    }

    private void assertSameBytes(String served, File downloaded) throws IOException {
        assertArrayEquals(Files.readAllBytes(new File(data, served).toPath()), Files.readAllBytes(downloaded.toPath()));
    }
}
