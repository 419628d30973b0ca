/*
 * Splits a class name into package and simple name at a chosen separator index.
 */
package church.compiler.util;

public class QualifiedName {
    public final String name;
    public final String simpleName;
    public final String packageName;

    public QualifiedName(String name, String packageName, String simpleName) {
        this.name = name;
        this.packageName = packageName;
        this.simpleName = simpleName;
    }

    /**
     * With no separator the whole name is the simple name and the package is empty; otherwise the
     * text on each side is used and the separator is dropped.
     */
    private static QualifiedName create(String name, int pkgDot) {
        if (pkgDot == -1) {
            return new QualifiedName(name, "", name);
        }
        var packageName = name.substring(0, pkgDot);
        var nameClass = name.substring(pkgDot+1);
        return new QualifiedName(name, packageName, nameClass);
    }

    public static QualifiedName create(String name) {
        return create(name, name.lastIndexOf("."));
    }

    /**
     * Splits at the last '$' found after index 0, so "a.B$C" gives package "a.B" and simple "C".
     * If another '$' comes just before it, the split moves back one place, so "A$$b" gives "A" and
     * "$b". With no such '$' it splits at the last dot.
     */
    public static QualifiedName create2(String name) {
        int i = name.lastIndexOf('$');
        if (i > 0) {
            if ((name.charAt(i - 1) == '$')) {
                return create(name, i - 1);
            } else {
                return create(name, i);
            }
        } else {
            int pkgDot = name.lastIndexOf(".");
            return create(name, pkgDot);
        }
    }

    @Override
    public String toString() {
        // Joins the two parts with ':', so "a.B$C" from create2 prints "a.B:C".
        return packageName + ":" + simpleName;
    }
}
