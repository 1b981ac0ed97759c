/*
 * Manages the pkg_hasher/.versions file under the project root. It can check whether the file
 * exists, check computed hashes against it, or write it on the first run. Each line is "hash
 * version name", keyed by package name, which is also the key of the map from HashGenerator.
 * Checking exits with status 1 at the first mismatch, so a normal return means every listed
 * package matched.
 */
package digital.paynetics.sourcehashing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

public class FileHandler {

    private static final String INITIAL_VERSION = "1.00";

    private static final String VERSIONS_FILE_SUBPATH = File.separator + "pkg_hasher" + File.separator + ".versions";

    public static boolean isVersionsFileAvailable(String projectPath){
        return new File(projectPath + VERSIONS_FILE_SUBPATH).exists();
    }

    public static void parseVersionsFile(String projectPath, HashMap<String, String> hashes) throws IOException {
        File versionsFile = new File(projectPath + VERSIONS_FILE_SUBPATH);
        BufferedReader bufferedReader = new BufferedReader(new FileReader(versionsFile));
        String line = bufferedReader.readLine();
        while(line != null){
            // Each line: <hash> <version> <package name>
            String[] lineElements = line.split(" ", -1);
            // A listed package absent from the map yields null, which never equals the stored
            // hash, so it counts as changed. Packages in the map but not in the file are not
            // checked. A line with fewer than three fields, such as a blank one, throws
            // ArrayIndexOutOfBoundsException.
            if(!lineElements[0].equals(hashes.get(lineElements[2]))) {
                System.out.println(PackageHasher.LOG_TAG + "Changes to package " + lineElements[2] + " detected!");
                System.exit(1);
            } else {
                System.out.println(PackageHasher.LOG_TAG + "Successfully verified the hash of package " + lineElements[2]);
            }
            line = bufferedReader.readLine();
        }
        bufferedReader.close();
    }

    public static void createNewVersionsFile(String projectPath, HashMap<String, String> hashes) throws IOException {
        File versionsFile = new File(projectPath + VERSIONS_FILE_SUBPATH);
        // createNewFile returns false when the file already exists, so an existing file is never
        // overwritten. The pkg_hasher folder must already exist.
        boolean versionsFileCreated = versionsFile.createNewFile();
        if(!versionsFileCreated) {
            throw new IOException(PackageHasher.LOG_TAG + "Failed to create the versions file!");
        }

        FileOutputStream outputStream = new FileOutputStream(versionsFile);
        // HashMap iteration order is unspecified, so line order can vary between runs. The lambda
        // cannot throw a checked exception, so a write failure exits instead.
        hashes.forEach((packageName, hash) -> {
            try {
                writeVersionLine(outputStream, packageName, hash);
            } catch (IOException e) {
                System.out.println(PackageHasher.LOG_TAG + "Failed to write to .versions file!");
                System.exit(1);
            }
        });
        outputStream.close();
    }

    private static void writeVersionLine(FileOutputStream outputStream, String packageName, String hash) throws IOException {
        StringBuilder line = new StringBuilder();
        // Every package starts at version 1.00, for example "3fa0... 1.00 core\r\n". readLine
        // strips the CRLF when the file is read back.
        line.append(hash).append(" ").append(INITIAL_VERSION).append(" ").append(packageName).append("\r\n");
        outputStream.write(line.toString().getBytes());
    }

}
