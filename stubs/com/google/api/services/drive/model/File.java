/*
 * Stand-in for the Drive API's model File (google-api-services-drive v3): a file's metadata (id,
 * name, MIME type) as the Drive stand-in stores and lists it.
 */
package com.google.api.services.drive.model;

public final class File {
    private String id;
    private String name;
    private String mimeType;

    public String getId() {
        return id;
    }

    public File setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public File setName(String name) {
        this.name = name;
        return this;
    }

    public String getMimeType() {
        return mimeType;
    }

    public File setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }
}
