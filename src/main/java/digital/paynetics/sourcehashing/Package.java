/*
 * Holds one entry of the package config XML, filled by Simple XML from attributes: a package name
 * and its folder.
 */
package digital.paynetics.sourcehashing;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "package")
public class Package {

    @Attribute
    private String name;

    // Relative to the project root, starting with "/"
    @Attribute
    private String path;

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

}
