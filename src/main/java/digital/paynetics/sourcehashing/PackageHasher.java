/*
 * Entry point. It finds the project root from where this class was loaded, hashes the configured
 * packages, and then checks them against an existing .versions file or creates one. The static
 * block sets PROJECT_PATH before main runs, and exits if the location is not a valid URI.
 */
package digital.paynetics.sourcehashing;

import java.io.File;
import java.net.URISyntaxException;
import java.util.HashMap;

public class PackageHasher {

    public static final String LOG_TAG = "[PackageHasher] ";
    private static String PROJECT_PATH;

    static {
        try {
            // Project root is two levels above the code source location
            PROJECT_PATH = new File(PackageHasher.class.getProtectionDomain().getCodeSource().getLocation()
                    .toURI()).getParentFile().getParent();
            System.out.println(PackageHasher.LOG_TAG + "Parsing project path: " + PROJECT_PATH);
        } catch (URISyntaxException ex) {
            System.out.println(PackageHasher.LOG_TAG + "Failed to load app module path!");
            System.exit(1);
        }
    }

    public static void main(String[] args) throws Exception {
        // Hashes are computed before either branch, so a first run records the current state as
        // the baseline.
        HashMap<String, String> generatedHashes = HashGenerator.generateHashesOfPackages(PROJECT_PATH);
        if(FileHandler.isVersionsFileAvailable(PROJECT_PATH)){
            FileHandler.parseVersionsFile(PROJECT_PATH, generatedHashes);
        } else {
            System.out.println(PackageHasher.LOG_TAG + "No .versions file found, creating a new one");
            FileHandler.createNewVersionsFile(PROJECT_PATH, generatedHashes);
        }
    }

}
