/*
 * Turns the command line into settings on the Spring-built fetcher, then fetches every run, then
 * every project, then every library. run reads the whole line before any download starts. It
 * closes the context when it returns or throws. main adds only the usage text and exit status 2
 * when run reports arguments it cannot use.
 */
package org.cyrelin.clarity.tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The command-line start: sets the options on the fetcher from the Spring context, then fetches
 * each run, project and library named.
 */
public class SequencingFileFetcherMain {
    /**
     * Printed to standard error whenever run returns false.
     */
    static final String USAGE =
        "Usage: java -jar clarity-tools.jar [options] (--run ID | --project NAME | --library SLXID)...\n"
        + "  --url BASE       the LIMS server to ask (BASE/glsintapi); production by default\n"
        + "  --dev            the development server\n"
        + "  --dir DIR        where to download to; the working directory by default\n"
        + "  --name WILDCARD  fetch only files whose name matches, e.g. '*.fq.gz' (repeatable)\n"
        + "  --pattern REGEX  fetch only files whose name matches, instead of --name (repeatable)\n"
        + "  --no-resume      download partial files again from the start\n"
        + "  --no-checksums   do not verify the recorded checksums\n"
        + "  --progress       show the progress of each download\n"
        + "  --pretend        record what would be downloaded and leave empty files";

    public static void main(String[] args) throws IOException {
        if (!run(args)) {
            System.err.println(USAGE);
            // Status 2 is only for unusable arguments; an IOException from a fetch propagates out
            // of main instead.
            System.exit(2);
        }
    }

    /**
     * Returns false, having fetched nothing, when the arguments are not understood.
     */
    static boolean run(String[] args) throws IOException {
        try (AnnotationConfigApplicationContext context
                 = new AnnotationConfigApplicationContext(ClarityToolsConfiguration.class)) {
            SequencingFileFetcher fetcher = context.getBean(SequencingFileFetcher.class);
            // Values are gathered rather than applied at once, so each filter setter gets all
            // repeated values in one call, and no fetch starts before a later bad argument is
            // seen.
            List<String> names = new ArrayList<String>();
            List<Pattern> patterns = new ArrayList<Pattern>();
            List<String> runs = new ArrayList<String>();
            List<String> projects = new ArrayList<String>();
            List<String> libraries = new ArrayList<String>();
            try {
                for (int i = 0; i < args.length; i++) {
                    switch (args[i]) {
                    // args[++i] takes the next argument as this option's value and skips over it.
                    // At the end of the line it throws, which the catch below turns into false.
                    case "--url": fetcher.setUrl(args[++i]); break;
                    case "--dev": fetcher.setDevelopment(true); break;
                    case "--dir": fetcher.setDownloadDirectory(new File(args[++i])); break;
                    case "--name": names.add(args[++i]); break;
                    case "--pattern": patterns.add(Pattern.compile(args[++i])); break;
                    case "--no-resume": fetcher.setResume(false); break;
                    case "--no-checksums": fetcher.setCheckChecksums(false); break;
                    case "--progress": fetcher.setShowProgress(true); break;
                    case "--pretend": fetcher.setPretendToDownload(true); break;
                    case "--run": runs.add(args[++i]); break;
                    case "--project": projects.add(args[++i]); break;
                    case "--library": libraries.add(args[++i]); break;
                    // Setters already called on the fetcher do nothing, since nothing is fetched
                    // and the context is then closed.
                    default: return false;
                    }
                }
            }
            catch (ArrayIndexOutOfBoundsException e) {
                // An option given without its value.
                return false;
            }
            // Options alone, such as --url BASE with no id, give false.
            if (runs.isEmpty() && projects.isEmpty() && libraries.isEmpty()) {
                return false;
            }

            if (!names.isEmpty()) {
                fetcher.setAcceptableFileNames(names.toArray(new String[0]));
            }
            if (!patterns.isEmpty()) {
                fetcher.setAcceptableFileNamePatterns(patterns.toArray(new Pattern[0]));
            }
            // Runs come first, then projects, then libraries, whatever their order on the line:
            // --library SLX-200 --run RUN2 fetches RUN2 first.
            for (String runId : runs) {
                fetcher.fetchRun(runId);
            }
            for (String projectName : projects) {
                fetcher.fetchProject(projectName);
            }
            for (String slxId : libraries) {
                fetcher.fetchLibrary(slxId);
            }
            // True once every fetch has returned, including a fetch that only logged a failure,
            // such as one for an unknown run.
            return true;
        }
    }
}
