package com.prilario.app.entity;

/**
 * Result of an upload: the absolute URL of the file and where the server keeps it.
 */
public class FileInfo {
    /**
     * All three stay null until set from the reply.
     */
    private String fullPath;
    private String relativePath;
    private String fileName;

    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
