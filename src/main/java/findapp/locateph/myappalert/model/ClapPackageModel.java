/*
 * Mutable holder for one package name string, with a getter, a setter and a readable toString.
 */
package findapp.locateph.myappalert.model;

public class ClapPackageModel {

    /**
     * Starts as null until setPackageName is called, and toString then prints packageName='null'.
     */
    String packageName;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String toString() {
        return "ClapPackageModel{" +
                "packageName='" + packageName + '\'' +
                '}';
    }
}
