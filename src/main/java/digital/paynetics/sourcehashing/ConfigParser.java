/*
 * Reads the package list from an XML file under the project's pkg_hasher folder and turns it into
 * a map from each package's absolute directory path to its package name. Config paths are appended
 * directly to the project path.
 */
package digital.paynetics.sourcehashing;

import java.io.File;
import java.util.HashMap;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class ConfigParser {

    private static final String CONFIG_FILE_SUBPATH = File.separator + "pkg_hasher" + File.separator + "package_config.xml";

    public static HashMap<String, String> getPackagesToCheck(String projectPath) throws Exception {
        Serializer serializer = new Persister();

        File source = new File(projectPath + CONFIG_FILE_SUBPATH);

        HashMap<String, String> packagesToCheck = new HashMap<>();

        PackagesConfig packagesConfig = serializer.read(PackagesConfig.class, source);

        for(Package sourcePackage : packagesConfig.getPackages()){
            // Forward slashes become the platform separator, so "/src/core" under "C:\proj" gives
            // "C:\proj\src\core". A repeated path keeps the last name.
            packagesToCheck.put(projectPath + sourcePackage.getPath().replace("/", File.separator), sourcePackage.getName());
        }

        return packagesToCheck;
    }

}
