/*
 * Stand-in for Dropbox's API and content servers, for tests and the example: an HttpRequestor
 * that a caller hands to the Dropbox SDK in its own DbxRequestConfig. It keeps folders and files
 * in memory and answers the routes that vfslib calls from them.
 */
package com.lf.vfslib.stubs;

import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.v2.files.CreateFolderResult;
import com.dropbox.core.v2.files.DeleteResult;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.RelocationResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DropboxServerStub extends HttpRequestor {

    /** A file's content and server-modified time; a folder has no content. */
    private static class Entry {
        byte[] content;
        Date modified = new Date();
    }

    private final String accessToken;
    /** Folders and files by path ("/a/b.txt"); the root "" is implicit. */
    private final Map<String, Entry> entries = new TreeMap<>();

    public DropboxServerStub(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) {
        // GET is refused here, unlike a real HttpRequestor, which sends it.
        throw new UnsupportedOperationException(url);
    }

    @Override
    public Uploader startPost(String url, Iterable<Header> headers) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        return new Uploader() {
            public OutputStream getBody() { return body; }
            public void close() { }
            public void abort() { }
            public Response finish() {
                synchronized (DropboxServerStub.this) {
                    return serve(url.substring(url.indexOf("/2/") + 3), headers, body.toByteArray());
                }
            }
        };
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) {
        return startPost(url, headers);
    }

    private Response serve(String route, Iterable<Header> headers, byte[] body) {
        String arg = new String(body, StandardCharsets.UTF_8);
        String auth = null;
        for (Header header : headers) {
            if (header.getKey().equalsIgnoreCase("Authorization")) auth = header.getValue();
            if (header.getKey().equalsIgnoreCase("Dropbox-API-Arg")) arg = header.getValue();
        }
        if (!("Bearer " + accessToken).equals(auth)) {
            return json(401, "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}");
        }
        JsonNode args;
        try {
            args = new ObjectMapper().readTree(arg);
        } catch (Exception e) {
            return json(400, "bad request");
        }
        String path = args.path("path").asText(args.path("from_path").asText());
        if (!path.isEmpty() && !entries.containsKey(path) && !route.equals("files/upload") && !route.equals("files/create_folder_v2")) {
            return json(409, "{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}");
        }
        switch (route) {
            case "files/list_folder":
                List<Metadata> children = new ArrayList<>();
                for (String child : entries.keySet()) {
                    if (child.startsWith(path + "/") && child.indexOf('/', path.length() + 1) < 0) children.add(metadata(child));
                }
                // hasMore is always false and the cursor fixed, so every folder comes back in one
                // page; Dropbox pages long folders and sets has_more.
                return json(200, new ListFolderResult(children, "cursor", false).toString());
            case "files/get_metadata":
                return json(200, metadata(path).toString());
            case "files/download":
                Map<String, List<String>> result = headers();
                result.put("Dropbox-API-Result", Collections.singletonList(metadata(path).toString()));
                return new Response(200, new ByteArrayInputStream(entries.get(path).content), result);
            case "files/upload":
                Entry file = new Entry();
                file.content = body;
                entries.put(path, file);
                return json(200, metadata(path).toString());
            case "files/create_folder_v2":
                // An existing entry at this path is replaced without error, whereas Dropbox
                // answers with a conflict when the path is taken.
                entries.put(path, new Entry());
                return json(200, new CreateFolderResult((FolderMetadata) metadata(path)).toString());
            case "files/delete_v2":
                Metadata deleted = metadata(path);
                entries.keySet().removeIf(key -> key.equals(path) || key.startsWith(path + "/"));
                return json(200, new DeleteResult(deleted).toString());
            case "files/move_v2":
                String target = args.path("to_path").asText();
                for (String key : new ArrayList<>(entries.keySet())) {
                    if (key.equals(path) || key.startsWith(path + "/")) entries.put(target + key.substring(path.length()), entries.remove(key));
                }
                return json(200, new RelocationResult(metadata(target)).toString());
            default:
                return json(400, "unknown route " + route);
        }
    }

    private Metadata metadata(String path) {
        Entry entry = entries.get(path);
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (entry.content == null) return new FolderMetadata(name, "id:" + path);
        // Every file gets the same fixed rev, whereas Dropbox gives each revision its own.
        return new FileMetadata(name, "id:" + path, entry.modified, entry.modified, "0123456789", entry.content.length);
    }

    private static Map<String, List<String>> headers() {
        return new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    private static Response json(int status, String body) {
        Map<String, List<String>> headers = headers();
        headers.put("Content-Type", Collections.singletonList("application/json"));
        return new Response(status, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), headers);
    }
}
