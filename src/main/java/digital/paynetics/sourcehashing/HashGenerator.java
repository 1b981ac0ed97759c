/*
 * Computes one SHA-256 hash per configured package directory and returns a map from package name
 * to lowercase hex. Each regular file under a directory is read in sorted path order into one
 * shared digest, so the hash covers contents and order but not file names. Renaming a file without
 * changing its sort position leaves the hash unchanged. An empty directory yields the hash of
 * empty input.
 */
package digital.paynetics.sourcehashing;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.stream.Stream;

public class HashGenerator {

    public static HashMap<String, String> generateHashesOfPackages(String projectPath) throws Exception {

        HashMap<String, String> pathsToPackagesMap = ConfigParser.getPackagesToCheck(projectPath);

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        HashMap<String, String> generatedHashes = new HashMap<>();

        for (String directoryPath : pathsToPackagesMap.keySet()) {

            try (Stream<Path> files = Files.walk(Paths.get(directoryPath))) {
                // Sorting uses Path's natural order, so the file system's walk order cannot change
                // the result.
                files.filter(Files::isRegularFile)
                        .sorted()
                        .forEach(filePath -> {
                            try {
                                updateHash(digest, filePath.toAbsolutePath().toString());
                            } catch (IOException e) {
                                // A file that fails to read stops the run, so no hash leaves it out.
                                throw new UncheckedIOException(e);
                            }
                        });
            }

            // digest() also resets the digest for the next package
            byte[] hash = digest.digest();

            // Two directories with the same package name overwrite each other, and only the last
            // hash is kept.
            generatedHashes.put(pathsToPackagesMap.get(directoryPath), getHexString(hash));
            System.out.println(PackageHasher.LOG_TAG + "Calculated hash of " + directoryPath + " as " + getHexString(hash));
        }

        return generatedHashes;
    }

    private static String getHexString(byte[] messageDigest) {
        StringBuilder hexString = new StringBuilder();
        for (byte aMessageDigest : messageDigest) {
            // Masking with 0xFF turns the signed byte into 0..255: byte -1 becomes "ff", and byte
            // 10 becomes "a", which is padded to "0a". A 32-byte SHA-256 result gives 64
            // characters.
            String h = Integer.toHexString(0xFF & aMessageDigest);
            while (h.length() < 2)
                h = "0" + h;
            hexString.append(h);
        }
        return hexString.toString();
    }

    private static void updateHash(MessageDigest digest, String filePath) throws IOException {
        int count;
        byte[] buffer = new byte[8192];
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(filePath))) {
            // read returns -1 at end of stream, which ends the loop.
            while ((count = bis.read(buffer)) > 0) {
                digest.update(buffer, 0, count);
            }
        }
    }

}
