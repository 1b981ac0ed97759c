/*
 * Root of the package config XML; Simple XML fills the list from package elements placed directly
 * under the root, with no wrapper element.
 */
package digital.paynetics.sourcehashing;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "packages")
public class PackagesConfig {

    @ElementList(inline = true, entry = "package")
    private List<Package> packages;

    public List<Package> getPackages() {
        return packages;
    }

}
