/*
 * Describes where one kind of resource is fetched from and how its local file names are built from
 * a version string.
 */
package unnamed;

public final class DownloadConfig {
    public byte type;
    public byte versionId;
    public String directory;
    public String filePrefix;
    public String fileSuffix;
    public String listUrl;
    public String latestVersionUrl;
    public String fallbackUrl;
    public String urlQuery;
    public String indexFileName;
    public boolean singleFile;
    public SafeTask onSuccess;

    /**
     * No separator is inserted here, so directory must already end with one.
     */
    public final String getFilePath(String version) {
        return new StringBuffer().append(this.directory).append(this.getVersionedFileName(version)).toString();
    }

    /**
     * Example: prefix walangs_, version 2.16.3 and suffix .res give walangs_2.16.3.res; with
     * singleFile set the version is dropped, giving waaudio.res.
     */
    public final String getVersionedFileName(String version) {
        return new StringBuffer().append(this.filePrefix).append(this.singleFile ? "" : version).append(this.fileSuffix).toString();
    }

    public final String getIndexPartName() {
        return new StringBuffer().append(this.indexFileName).append(".part").toString();
    }

    public final String getPartFilePath(String version) {
        return new StringBuffer().append(this.getFilePath(version)).append(".part").toString();
    }
}
