package signing;

import java.util.Set;

/** A package's identity for update checks: name, long version code, current signers and past signers. */
public final class PackageSignature {
    public final String packageName;
    public final long versionCode;
    public final Set signatures;
    public final Set lineage;

    public PackageSignature(String packageName, long versionCode, Set signatures, Set lineage) {
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.signatures = signatures;
        this.lineage = lineage;
    }
}
