/*
 * Runs the ViewerDatabaseConfigUtil main class in a child JVM, using this JVM's java binary and
 * class path, with a temporary folder as its working directory. The test expects a zero exit
 * status and expects the ormlite_config.txt written under that folder's res/raw to match the
 * shipped copy line for line, ignoring the generation-date line.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Runs the tool on a desktop JVM, as its command does, and compares its output with the shipped file. */
public class ViewerDatabaseConfigUtilTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    @Test
    public void writesTheShippedTableConfig() throws Exception {
        // Created before the child starts, so res/raw already exists under the child's working
        // directory.
        File raw = _folder.newFolder("res", "raw");
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "ViewerDatabaseConfigUtil")
                .directory(_folder.getRoot())
                .redirectErrorStream(true)
                .start();
        // Reading the merged output to its end before waitFor keeps the child from stalling on a
        // full pipe. The text then serves as the failure message when the exit status is not 0.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertEquals(output, 0, process.waitFor());
        // The shipped path is relative, so it resolves against the directory the test run starts
        // in.
        assertEquals(tables(new File("src/main/res/raw/ormlite_config.txt")), tables(new File(raw, "ormlite_config.txt")));
    }

    /** The file without the line that dates it. */
    private static List<String> tables(File file) throws Exception {
        List<String> lines = new ArrayList<String>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("# generated on")) {
                lines.add(line);
            }
        }
        return lines;
    }
}
