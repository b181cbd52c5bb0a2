/*
 * Stand-in for Google Drive's v2 API server, for tests and the example: an HttpTransport that a
 * caller hands to the Drive client inside its own GoogleAuthorizationCodeFlow. It keeps files and
 * folders in memory and answers the calls that vfslib makes from them.
 */
package com.lf.vfslib.stubs;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.IOUtils;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveServerStub extends HttpTransport {

    public static final String FOLDER = "application/vnd.google-apps.folder";
    private static final String ROOT_ID = "root";
    private static final Pattern QUERY = Pattern.compile(
            "'([^']+)' in parents(?: and title = '((?:[^'\\\\]|\\\\.)*)')? and trashed = false");

    /** Every file and folder by id, the trashed ones too. */
    public final Map<String, File> files = new LinkedHashMap<>();
    private final Map<String, byte[]> contents = new HashMap<>();
    /** Metadata of resumable uploads begun and not yet sent, by upload id. */
    private final Map<String, File> uploads = new HashMap<>();
    private final String accessToken;
    private int lastId = 0;

    public DriveServerStub(String accessToken) {
        this.accessToken = accessToken;
        files.put(ROOT_ID, new File().setId(ROOT_ID).setTitle("My Drive").setMimeType(FOLDER));
    }

    @Override
    protected LowLevelHttpRequest buildRequest(String method, String url) {
        return new MockLowLevelHttpRequest(url) {
            @Override
            public LowLevelHttpResponse execute() throws IOException {
                synchronized (DriveServerStub.this) {
                    String override = getFirstHeaderValue("X-HTTP-Method-Override");
                    return serve(override != null ? override : method, this);
                }
            }
        };
    }

    private LowLevelHttpResponse serve(String method, MockLowLevelHttpRequest request) throws IOException {
        if (!("Bearer " + accessToken).equals(request.getFirstHeaderValue("Authorization"))) return error(401);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (request.getStreamingContent() != null) request.getStreamingContent().writeTo(out);
        byte[] body = out.toByteArray();
        if (request.getContentEncoding() != null && request.getContentEncoding().contains("gzip")) {
            out = new ByteArrayOutputStream();
            IOUtils.copy(new GZIPInputStream(new ByteArrayInputStream(body)), out);
            body = out.toByteArray();
        }
        GenericUrl url = new GenericUrl(request.getUrl());
        List<String> parts = url.getPathParts();
        // About carries only rootFolderId here; Drive fills in many more fields.
        if (parts.contains("about")) return json(new About().setRootFolderId(ROOT_ID));
        // [/upload]/drive/v2/files[/ID[/trash]]
        int at = parts.indexOf("files");
        String id = parts.size() > at + 1 ? parts.get(at + 1) : null;
        if (url.containsKey("upload_id")) {
            // The content of a resumable upload: insert or update the file that it began with.
            File file = uploads.remove(url.getFirst("upload_id"));
            // The whole content is taken from this single request. Drive also accepts a resumable
            // upload in ranged chunks, answering 308 until the last.
            if (file.getId() == null) file = insert(file);
            else if (!files.containsKey(file.getId())) return error(404);
            file = files.get(file.getId()).setFileSize((long) body.length).setModifiedDate(new DateTime(System.currentTimeMillis()));
            contents.put(file.getId(), body);
            return json(file);
        }
        File metadata = body.length == 0 ? new File() : parse(body);
        if (parts.get(1).equals("upload")) {
            String uploadId = "upload" + (++lastId);
            uploads.put(uploadId, metadata.setId(id));
            MockLowLevelHttpResponse response = new MockLowLevelHttpResponse();
            response.addHeader("Location", "https://www.googleapis.com/upload/drive/v2/files?upload_id=" + uploadId);
            return response;
        }
        if (id == null && method.equals("GET")) return list(url);
        if (id == null) return json(insert(metadata));
        File file = files.get(id);
        if (file == null) return error(404);
        if (method.equals("DELETE")) {
            files.remove(id);
            contents.remove(id);
            return new MockLowLevelHttpResponse().setStatusCode(204);
        }
        if (parts.get(parts.size() - 1).equals("trash")) return json(file.setLabels(new File.Labels().setTrashed(true)));
        if (method.equals("PATCH")) {
            if (metadata.getTitle() != null) file.setTitle(metadata.getTitle());
            if (metadata.getParents() != null) file.setParents(metadata.getParents());
            boolean setModifiedDate = "true".equals(url.getFirst("setModifiedDate")) && metadata.getModifiedDate() != null;
            file.setModifiedDate(setModifiedDate ? metadata.getModifiedDate() : new DateTime(System.currentTimeMillis()));
            return json(file);
        }
        if ("media".equals(url.getFirst("alt"))) {
            return new MockLowLevelHttpResponse().setContentType("application/octet-stream").setContent(contents.get(id));
        }
        return json(file);
    }

    private File insert(File metadata) {
        String id = "file" + (++lastId);
        files.put(id, metadata.setId(id).setLabels(new File.Labels().setTrashed(false)).setModifiedDate(new DateTime(System.currentTimeMillis())));
        return metadata;
    }

    /** files.list with the q forms that vfslib sends: the children of a folder, by title or all. */
    private LowLevelHttpResponse list(GenericUrl url) throws IOException {
        Matcher query = QUERY.matcher((String) url.getFirst("q"));
        // Only the two q shapes in QUERY are understood and anything else gets 400, where Drive
        // accepts its whole query language.
        if (!query.matches()) return error(400);
        String title = query.group(2) == null ? null : query.group(2).replaceAll("\\\\(.)", "$1");
        List<File> items = new ArrayList<>();
        for (File file : files.values()) {
            boolean child = file.getParents() != null && file.getParents().stream().map(ParentReference::getId)
                    .anyMatch(query.group(1)::equals);
            if (child && !file.getLabels().getTrashed() && (title == null || title.equals(file.getTitle()))) items.add(file);
        }
        // Every match goes into one FileList with no nextPageToken, unlike Drive, which splits
        // long listings into pages.
        return json(new FileList().setItems(items));
    }

    private static File parse(byte[] body) throws IOException {
        return GsonFactory.getDefaultInstance().fromString(new String(body, StandardCharsets.UTF_8), File.class);
    }

    private static LowLevelHttpResponse json(Object value) throws IOException {
        return new MockLowLevelHttpResponse().setContentType("application/json; charset=UTF-8")
                .setContent(GsonFactory.getDefaultInstance().toString(value));
    }

    private static LowLevelHttpResponse error(int status) {
        return new MockLowLevelHttpResponse().setStatusCode(status).setContentType("application/json; charset=UTF-8")
                .setContent("{\"error\":{\"code\":" + status + ",\"message\":\"error " + status + "\"}}");
    }
}
