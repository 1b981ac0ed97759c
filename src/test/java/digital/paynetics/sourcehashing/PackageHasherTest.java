/*
 * Tests the package hashing tool end to end: each test builds a small project with two configured
 * packages, runs the tool, and checks its exit code, its output and the pkg_hasher/.versions
 * baseline. The first run records one line per package. Later runs compare fresh hashes against
 * that baseline and exit with status 1 when a file changed or a listed package is no longer
 * configured. The last test calls the hash generator directly and checks how a package hash is
 * built.
 */
package digital.paynetics.sourcehashing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.simpleframework.xml.core.Persister;

/**
 * Runs the tool in its own JVM from a temporary project, with the built classes under the
 * project's pkg_hasher/ folder, where the jar would sit.
 */
public class PackageHasherTest {

    /**
     * Gives each test a fresh project root, so a baseline from one test never reaches another.
     */
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private Path project;

    @Before
    public void createProject() throws Exception {
        project = temporaryFolder.getRoot().toPath();
        // Package core has a file in a subfolder, so its hash only matches if the walk recurses.
        write("src/core/A.java", "a");
        write("src/core/sub/B.java", "b");
        write("src/util/U.java", "u");
        write("pkg_hasher/package_config.xml", "<packages>\n"
                + "    <package name=\"core\" path=\"/src/core\"/>\n"
                + "    <package name=\"util\" path=\"/src/util\"/>\n"
                + "</packages>\n");
        // Mirrors the folder the tool's classes were loaded from into pkg_hasher/classes;
        // Files.walk visits a directory before its contents, so each target folder exists before
        // its files are copied.
        Path classes = Path.of(PackageHasher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = project.resolve("pkg_hasher/classes").resolve(classes.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
    }

    @Test
    public void firstRunWritesOneVersionLinePerPackage() throws Exception {
        assertEquals(0, run().exitCode);
        List<String> lines = Files.readAllLines(project.resolve("pkg_hasher/.versions"));
        assertEquals(2, lines.size());
        for (String name : new String[]{"core", "util"}) {
            // The line order is not checked, hence anyMatch: 64 lowercase hex digits, then version
            // 1.00, then the name.
            assertTrue(lines.toString(), lines.stream().anyMatch(line -> line.matches("[0-9a-f]{64} 1\\.00 " + name)));
        }

        // A file that can't be read fails the run, and no baseline is written without it.
        Files.delete(project.resolve("pkg_hasher/.versions"));
        File unreadable = project.resolve("src/core/sub/B.java").toFile();
        unreadable.setReadable(false);
        // As root the file stays readable, so the rest of the test is skipped rather than failed.
        assumeFalse("root reads any file", unreadable.canRead());
        assertEquals(1, run().exitCode);
        assertFalse(Files.exists(project.resolve("pkg_hasher/.versions")));
    }

    @Test
    public void unchangedRunVerifiesEveryPackage() throws Exception {
        // The first run only writes the baseline; the second one compares against it.
        run();
        Result result = run();
        assertEquals(0, result.exitCode);
        assertTrue(result.output, result.output.contains("Successfully verified the hash of package core"));
        assertTrue(result.output, result.output.contains("Successfully verified the hash of package util"));
    }

    @Test
    public void changedFileOrDroppedPackageExitsWithStatusOne() throws Exception {
        run();
        write("src/core/sub/B.java", "changed");
        Result result = run();
        assertEquals(1, result.exitCode);
        assertTrue(result.output, result.output.contains("Changes to package core detected!"));

        // Restores core so it matches again, then drops util from the config while the baseline
        // still lists it.
        write("src/core/sub/B.java", "b");
        write("pkg_hasher/package_config.xml", "<packages><package name=\"core\" path=\"/src/core\"/></packages>");
        result = run();
        assertEquals(1, result.exitCode);
        assertTrue(result.output, result.output.contains("Changes to package util detected!"));
    }

    @Test
    public void hashCoversEveryFileOfItsPackageInPathOrder() throws Exception {
        HashMap<String, String> hashes = HashGenerator.generateHashesOfPackages(project.toString());
        // "ab" is A.java followed by sub/B.java; the reverse order would hash "ba" and fail.
        assertEquals(sha256("ab"), hashes.get("core"));
        assertEquals(sha256("u"), hashes.get("util"));
    }

    private static String sha256(String content) throws Exception {
        // Lowercase hex, the same form the version-line pattern expects.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8)));
    }

    private void write(String relativePath, String content) throws Exception {
        Path file = project.resolve(relativePath);
        // Parent folders do not exist yet in a fresh root; writeString then replaces any old
        // content, which the tests use to change a file.
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    private Result run() throws Exception {
        // The child JVM also needs the Simple XML library, taken from wherever Persister was
        // loaded.
        String classPath = project.resolve("pkg_hasher/classes") + File.pathSeparator
                + Path.of(Persister.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Starts the current runtime's java binary in the project folder, with stderr merged into
        // stdout so all messages land in one string.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, PackageHasher.class.getName())
                .directory(project.toFile())
                .redirectErrorStream(true)
                .start();
        // Output is read to the end before waitFor, so the child cannot block on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Result(process.waitFor(), output);
    }

    private record Result(int exitCode, String output) {
    }

}
