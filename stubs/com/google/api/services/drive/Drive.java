/*
 * Stand-in for the Drive API v3 client (google-api-services-drive), which talks to Google Drive's
 * servers. This one is a small working store on this machine: the files of the signed-in account
 * are kept in <app files dir>/drive/<account>/, each as <id> (its content) and <id>.properties (its
 * name and MIME type). It stores (files().create), lists by a query on name and mimeType
 * (files().list().setQ), downloads (files().get().executeMediaAndDownloadTo) and deletes
 * (files().delete). The HTTP transport and JSON factory are taken but not used; the credential (a
 * GoogleAccountCredential) gives the Context and the account.
 */
package com.google.api.services.drive;

import android.content.Context;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every call runs against local files instead of Drive's REST service, so no request needs the
 * network, and failures are plain IOExceptions rather than the real client's HTTP response
 * exceptions.
 */
public final class Drive {
    /** One term of a query: field = 'text' or field = word, joined by "and". */
    private static final Pattern TERM = Pattern.compile("\\G\\s*(\\w+)\\s*=\\s*(?:'([^']*)'|(\\w+))\\s*(?:and\\s+|$)");
    private static final String META = ".properties";

    private final java.io.File root;

    private Drive(java.io.File root) {
        this.root = root;
    }

    public static final class Builder {
        private final HttpRequestInitializer credential;

        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer credential) {
            this.credential = credential;
        }

        /**
         * The name is ignored here, while the real builder puts it into the User-Agent of its
         * requests.
         */
        public Builder setApplicationName(String applicationName) {
            return this;
        }

        /**
         * The credential must be a GoogleAccountCredential or this cast throws ClassCastException,
         * whereas the real builder takes any HttpRequestInitializer.
         */
        public Drive build() {
            GoogleAccountCredential account = (GoogleAccountCredential) credential;
            Context context = account.getContext().getApplicationContext();
            return new Drive(new java.io.File(new java.io.File(context.getFilesDir(), "drive"), account.getSelectedAccountName()));
        }
    }

    public Files files() {
        return new Files();
    }

    public final class Files {
        public List list() {
            return new List();
        }

        public Create create(File metadata, AbstractInputStreamContent content) {
            return new Create(metadata, content);
        }

        public Get get(String fileId) {
            return new Get(fileId);
        }

        public Delete delete(String fileId) {
            return new Delete(fileId);
        }

        public final class List {
            private String q = "";

            public List setQ(String q) {
                this.q = q;
                return this;
            }

            /**
             * Every match comes back in one list, with no nextPageToken, while the real call
             * returns pages of 100 files by default.
             */
            public FileList execute() throws IOException {
                Map<String, String> wanted = parse(q);
                java.util.List<File> found = new ArrayList<>();
                java.io.File[] entries = root.listFiles((dir, name) -> name.endsWith(META));
                if (entries != null) {
                    Arrays.sort(entries);
                    for (java.io.File entry : entries) {
                        String id = entry.getName().substring(0, entry.getName().length() - META.length());
                        File file = readMetadata(id);
                        if (matches(file, wanted)) found.add(file);
                    }
                }
                return new FileList().setFiles(found);
            }
        }

        public final class Create {
            private final File metadata;
            private final AbstractInputStreamContent content;

            private Create(File metadata, AbstractInputStreamContent content) {
                this.metadata = metadata;
                this.content = content;
            }

            public File execute() throws IOException {
                if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Cannot make " + root);
                String id = UUID.randomUUID().toString().replace("-", "");
                try (InputStream in = content.getInputStream(); OutputStream out = new FileOutputStream(new java.io.File(root, id))) {
                    copy(in, out);
                }
                Properties props = new Properties();
                props.setProperty("name", metadata.getName());
                props.setProperty("mimeType", metadata.getMimeType());
                try (OutputStream out = new FileOutputStream(new java.io.File(root, id + META))) {
                    props.store(out, null);
                }
                return readMetadata(id);
            }
        }

        public final class Get {
            private final String fileId;

            private Get(String fileId) {
                this.fileId = fileId;
            }

            public void executeMediaAndDownloadTo(OutputStream out) throws IOException {
                try (InputStream in = new FileInputStream(stored(fileId))) {
                    copy(in, out);
                }
            }
        }

        public final class Delete {
            private final String fileId;

            private Delete(String fileId) {
                this.fileId = fileId;
            }

            public Void execute() throws IOException {
                java.io.File content = stored(fileId);
                if (!content.delete() || !new java.io.File(root, fileId + META).delete()) {
                    throw new IOException("Cannot delete file " + fileId);
                }
                return null;
            }
        }
    }

    /** The content of a stored file; a FileNotFoundException (an IOException) for an unknown id. */
    private java.io.File stored(String fileId) throws FileNotFoundException {
        if (!new java.io.File(root, fileId + META).isFile()) throw new FileNotFoundException("File not found: " + fileId);
        return new java.io.File(root, fileId);
    }

    private File readMetadata(String id) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new java.io.File(root, id + META))) {
            props.load(in);
        }
        return new File().setId(id).setName(props.getProperty("name")).setMimeType(props.getProperty("mimeType"));
    }

    /**
     * Only equality terms joined by "and" are understood, and matches accepts only name, mimeType
     * and trashed; the real query language also has contains, or, not and many more fields.
     */
    private static Map<String, String> parse(String q) throws IOException {
        Map<String, String> terms = new HashMap<>();
        Matcher m = TERM.matcher(q);
        int end = 0;
        while (end < q.length() && m.find()) {
            terms.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
            end = m.end();
        }
        if (end != q.length()) throw new IOException("Invalid query: " + q);
        return terms;
    }

    private static boolean matches(File file, Map<String, String> terms) throws IOException {
        for (Map.Entry<String, String> term : terms.entrySet()) {
            switch (term.getKey()) {
                case "name":
                    if (!term.getValue().equals(file.getName())) return false;
                    break;
                case "mimeType":
                    if (!term.getValue().equals(file.getMimeType())) return false;
                    break;
                case "trashed":
                    // nothing is kept in a trash here: every stored file is not trashed
                    if (!term.getValue().equals("false")) return false;
                    break;
                default:
                    throw new IOException("Invalid query field: " + term.getKey());
            }
        }
        return true;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
    }
}
