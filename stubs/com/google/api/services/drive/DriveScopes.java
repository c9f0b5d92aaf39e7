/*
 * Stand-in for the Drive API's DriveScopes (google-api-services-drive v3): the OAuth scope the app
 * asks for, files that the app itself made.
 */
package com.google.api.services.drive;

public final class DriveScopes {
    public static final String DRIVE_FILE = "https://www.googleapis.com/auth/drive.file";

    private DriveScopes() {
    }
}
