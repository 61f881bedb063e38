/*
 * Immutable value describing an offered update: version, date, changelog, download URL, an
 * optional SHA-256 checksum and a required flag. Equality compares all six fields, and hashing
 * combines them in the same order.
 */
package app.calendarsync;

import intrinsics.Checks;

public final class UpdateInfo {
    public final String version;
    public final String date;
    public final String changelog;
    public final String apkUrl;
    public final String sha256;
    public final boolean required;

    public UpdateInfo(String version, String date, String changelog, String apkUrl, String sha256, boolean required) {
        // Only apkUrl is checked here, but hashCode dereferences version, date and changelog, so
        // they must be non-null for hashing; sha256 may be null.
        Checks.checkNotNullParameter(apkUrl, "apkUrl");
        this.version = version;
        this.date = date;
        this.changelog = changelog;
        this.apkUrl = apkUrl;
        this.sha256 = sha256;
        this.required = required;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UpdateInfo)) {
            return false;
        }
        UpdateInfo updateInfo = (UpdateInfo) obj;
        return Checks.equal(this.version, updateInfo.version) && Checks.equal(this.date, updateInfo.date) && Checks.equal(this.changelog, updateInfo.changelog) && Checks.equal(this.apkUrl, updateInfo.apkUrl) && Checks.equal(this.sha256, updateInfo.sha256) && this.required == updateInfo.required;
    }

    @Override
    public final int hashCode() {
        // Uses the usual multiply-by-31 combination in field order; int overflow simply wraps
        // around.
        int hash = ((((((this.version.hashCode() * 31) + this.date.hashCode()) * 31) + this.changelog.hashCode()) * 31) + this.apkUrl.hashCode()) * 31;
        String sha256 = this.sha256;
        // A null sha256 contributes 0.
        return ((hash + (sha256 == null ? 0 : sha256.hashCode())) * 31) + Boolean.hashCode(this.required);
    }

    @Override
    public final String toString() {
        return "Info(version=" + this.version + ", date=" + this.date + ", changelog=" + this.changelog + ", apkUrl=" + this.apkUrl + ", sha256=" + this.sha256 + ", required=" + this.required + ")";
    }
}
