/*
 * Holds the package names of three installers in a LinkedHashSet, filled once in the static
 * initializer and presized via mapCapacity so the three entries fit without rehashing.
 */
package app.collector;

import kotlin.collections.MapsKt;
import java.util.LinkedHashSet;

/**
 * Package names of system package installers.
 */
public abstract class PackageInstallers {
    public static final LinkedHashSet PACKAGE_INSTALLERS;

    static {
        String[] packages = {"com.android.packageinstaller", "com.google.android.packageinstaller",
                "com.miui.packageinstaller"};
        LinkedHashSet set = new LinkedHashSet<>(MapsKt.mapCapacity(3));
        for (int i = 0; i < 3; i++) {
            set.add(packages[i]);
        }
        PACKAGE_INSTALLERS = set;
    }
}
