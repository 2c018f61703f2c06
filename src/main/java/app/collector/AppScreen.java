/*
 * Value type naming one activity by its package and class name; equality and hashing use both
 * names, so instances compare by content.
 */
package app.collector;

// A screen given by its package and activity class name.
public final class AppScreen {

    public final String packageName;
    public final String className;

    public AppScreen(String packageName, String className) {
        this.packageName = packageName;
        this.className = className;
    }

    @Override
    public final boolean equals(Object o) {
        // Both names must be non-null, because equals and hashCode call methods on them and the
        // constructor does not check.
        if (this == o) return true;
        return o instanceof AppScreen && packageName.equals(((AppScreen) o).packageName)
                && className.equals(((AppScreen) o).className);
    }

    @Override
    public final int hashCode() {
        return 31 * packageName.hashCode() + className.hashCode();
    }

    @Override
    public final String toString() {
        return "Screen(pkg=" + packageName + ", cls=" + className + ")";
    }
}
