/*
 * Maps one key in the configured S3 bucket onto a Commons VFS file object. statSelf() decides what
 * the key is: a file when its metadata can be read, a folder when a listing of its parent prefix
 * shows it as a common prefix, and otherwise imaginary. It caches that in s3Object and in a
 * trailing "/" on relPath, and most operations call it first. Each S3 request borrows a pooled
 * client via getClient() and returns it with putClient() in a finally block, but streams keep
 * theirs until closed. Writes feed a pipe that putObject drains on a separate thread.
 */
package com.lf.vfslib.s3;

import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.lf.vfslib.VFSLib;
import com.lf.vfslib.core.VFSLibSettings;
import com.lf.vfslib.dropbox.DbxClientWrapper;
import com.lf.vfslib.gdrive.GDriveClientWrapper;
import com.lf.vfslib.lang.JavaUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.NameScope;
import org.apache.commons.vfs2.RandomAccessContent;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileObject;
import org.apache.commons.vfs2.provider.UriParser;
import org.apache.commons.vfs2.util.MonitorInputStream;
import org.apache.commons.vfs2.util.MonitorOutputStream;
import org.apache.commons.vfs2.util.RandomAccessMode;

/**
 * S3 file object implementation.
 */
public class S3FileObject extends AbstractFileObject
{
    /**
     * Owning file system; it supplies the options, the pooled clients and the VFSLib.
     */
    protected final S3FileSystem fileSystem;
    /**
     * Decoded key relative to the file system root, e.g. "docs/a.txt". statSelf() turns the root
     * into "/" and a found folder into its key with a trailing "/", and that slash later marks the
     * path as FOLDER.
     */
    protected String relPath = null;
    /**
     * Set while super.refresh() runs, so that a nested refresh() on this object returns at once.
     */
    protected boolean inRefresh = false;
    /**
     * Built lazily from the bucket name in the file system options; it stays null if that lookup
     * fails.
     */
    protected Bucket s3Bucket = null;
    /**
     * Set by statSelf() to an object carrying only the key's metadata when the key is a file; it
     * is null for folders, the root and missing keys.
     */
    protected S3Object s3Object = null;
    /**
     * Attribute map created on first use; values are kept here only and never sent to S3.
     */
    protected Map<String,Object> attributes = null;
    /**
     * Content stream taken from the cached object by the first reader; later readers compare
     * against it to tell whether that stream is already in use.
     */
    protected S3ObjectInputStream s3InputStream = null;

    /**
     * @see org.apache.commons.vfs2.provider.AbstractFileObject#finalize()
     */
    @Override
    protected void finalize() throws Throwable
    {
        // The base class finalizer runs first, then the attribute map is emptied.
        super.finalize();
        if (attributes != null) attributes.clear();
    }

    public S3FileObject(AbstractFileName filename, S3FileSystem fileSystem) throws FileSystemException
    {
        super(filename, fileSystem);
        this.fileSystem = fileSystem;
        // The relative name is decoded, so escaped characters such as "%20" become the literal
        // characters used in S3 keys.
        this.relPath = UriParser.decode(fileSystem.getRootName().getRelativeName(filename));
        // The root itself, whose relative name is "." or "/", becomes the empty path that
        // statSelf() recognises as root.
        if (this.relPath.equals(".") || this.relPath.equals("/")) this.relPath = "";
        //Remove leading and trailing '/' from path
        this.relPath = this.relPath.replaceAll("^([/]+|[/]+)$", "");
    }

    /**
     * @return The S3 bucket.
     */
    private Bucket getS3Bucket()
    {
        if (this.s3Bucket == null) {
            try {
                FileSystemOptions fsoptions = this.fileSystem.getFileSystemOptions();
                String name = S3FileSystemConfigBuilder.getSharedInstance().getBucketName(fsoptions);
                this.s3Bucket = new Bucket(name);
            } catch (Exception e) {}
        }
        // If the options lookup throws, the error is swallowed, the field stays null and the next
        // call tries again.
        return (this.s3Bucket);
    }

    /**
     * Nothing is released on detach; the cached bucket and metadata stay on the object.
     */
    @Override
    protected void doDetach() throws Exception
    {
    }

    @Override
    public void refresh() throws FileSystemException
    {
        // The flag is cleared in finally, so a failing refresh does not block later ones.
        if (!this.inRefresh) {
            try {
                this.inRefresh = true;
                super.refresh();
            } finally { this.inRefresh = false; }
        }
    }

    @Override
    protected FileType doGetType() throws Exception
    {
        statSelf();
        // A trailing "/" is present only on the root, on keys statSelf() found as folders and on
        // children a parent listing marked as folders. This test and the s3Object test therefore
        // decide the type without another request.
        if (this.relPath.endsWith("/")) return (FileType.FOLDER);
        if (this.s3Object != null) return (FileType.FILE);
        FileType type = FileType.IMAGINARY;
        // Mark the imaginary type as having attributes
        try {
            // The private hasAttrs flag of the IMAGINARY constant is set by reflection, so
            // attribute calls, such as setting Content-Length before a first write, are accepted
            // for a key that does not exist yet. The constant is shared, so the flag then holds
            // for every imaginary file in the process. A reflection failure leaves the plain type.
            Field hasAttrs = type.getClass().getDeclaredField("hasAttrs");
            hasAttrs.setAccessible(true);
            hasAttrs.set(type, Boolean.valueOf(true));
        } catch (Exception ignore) {}
        return (type);
    }

    /**
     * Try to get info on requested file / folder.
     *
     * @throws Exception
     */
    protected void statSelf() throws Exception
    {
        // Ensures s3Bucket is set before its name is used below.
        getS3Bucket();
        // A known file costs no request until onChange() clears s3Object, and a path ending in "/"
        // never triggers one again.
        if ((this.s3Object != null) || this.relPath.endsWith("/")) return;
        S3ClientWrapper client = this.fileSystem.getClient();
        try {
            // The return inside try still runs the finally block, so the borrowed client goes back
            // to the pool.
            if (this.relPath.isEmpty()) {
                //It's root
                this.relPath = "/";
                this.s3Object = null;
                return;
            }
            try {
                // A successful look-up of the metadata means the key is a file. Any failure, such as
                // a missing key, falls through to the folder probe. No content is fetched, so no
                // connection is left open.
                ObjectMetadata metadata = client.s3Client.getObjectMetadata(this.s3Bucket.getName(), this.relPath);
                // This S3Object holds metadata only and no content stream, so doGetInputStream()
                // has to fetch the content itself.
                this.s3Object = new S3Object();
                this.s3Object.setObjectMetadata(metadata);
                return;
            } catch (Exception e) {}
            //It's not an object, so let's try if it's a folder
            ListObjectsRequest request = new ListObjectsRequest();
            request.setBucketName(this.s3Bucket.getName());
            // With "/" as delimiter, deeper keys are grouped into common prefixes one level below
            // the parent. A folder therefore shows up even without its own marker object.
            request.setDelimiter("/");
            int pos = this.relPath.lastIndexOf('/');
            // For "docs/sub", pos is 4, the prefix is "docs/" and the wanted folder prefix is
            // "docs/sub/"; a top-level name gets the empty prefix.
            String parentpath = (pos != -1) ? this.relPath.substring(0, pos)+"/" : "";
            request.setPrefix(parentpath);
            String folderpath = this.relPath+"/";
            ObjectListing listing = client.s3Client.listObjects(request);
            // S3 answers in pages; the prefixes of the later pages are added to the first.
            for (ObjectListing page = listing; page.isTruncated(); ) {
                page = client.s3Client.listNextBatchOfObjects(page);
                listing.getCommonPrefixes().addAll(page.getCommonPrefixes());
            }
            List<String> folders = listing.getCommonPrefixes();
            for (String f : folders) {
                // A match adds the trailing "/", making the path a folder from now on. No match
                // leaves the path unchanged and s3Object null, which doGetType() reports as
                // IMAGINARY.
                if (f.equals(folderpath)) {
                    this.relPath = folderpath;
                    this.s3Object = null;
                    break;
                }
            }
        } catch (Exception ex) {
            // Listing errors are logged and swallowed, so the key is treated as not existing
            // instead of failing the caller.
            VFSLibSettings.log(Level.WARNING, ex);
            this.s3Object = null;
        } finally { this.fileSystem.putClient(client); }
    }

    /**
     * Handles when file has changed, renamed, etc.
     *
     * @see org.apache.commons.vfs2.provider.AbstractFileObject#onChange()
     */
    @Override
    protected void onChange() throws Exception
    {
        //Reset existing information
        this.s3Object = null;
        // statSelf() asks S3 again only for paths not already ending in "/", so a folder stays a
        // folder.
        statSelf();
    }

    /**
     * @throws Exception
     */
    @Override
    protected void doCreateFolder() throws Exception
    {
        // Run first so that s3Bucket is set before its name is read, and so that a known folder
        // path already carries its "/".
        statSelf();
        S3ClientWrapper client = this.fileSystem.getClient();
        try {
            // A folder is a zero-byte object whose key ends in "/"; "docs" becomes "docs/". Errors
            // are logged, then rethrown to the caller.
            String folder = this.relPath.endsWith("/") ? this.relPath : this.relPath+"/";
            PutObjectRequest request = new PutObjectRequest(this.s3Bucket.getName(), folder, new ByteArrayInputStream(new byte[0]), null);
            client.s3Client.putObject(request);
        } catch (Exception ex) {
            VFSLibSettings.log(Level.WARNING, ex);
            throw ex;
        } finally { this.fileSystem.putClient(client); }
    }

    @Override
    protected long doGetLastModifiedTime() throws Exception
    {
        statSelf();
        try {
            // For folders, the root and missing keys s3Object is null, and the resulting exception
            // is turned into a FileSystemException.
            Date d = this.s3Object.getObjectMetadata().getLastModified();
            return (d.getTime());
        } catch (Exception ex) {
            throw new FileSystemException(VFSLibSettings.getUserText(DbxClientWrapper.class+"_UNKNOWN_MOD_TIME_ERROR"));
        }
    }

    @Override
    protected boolean doSetLastModifiedTime(final long modtime) throws Exception
    {
        statSelf();
        try {
            this.s3Object.getObjectMetadata().setLastModified(new Date(modtime));
        } catch (Exception ex) {}
        // Nothing was stored, so the changed metadata is dropped and read from S3 again.
        this.s3Object = null;
        throw new FileSystemException(VFSLibSettings.getUserText(GDriveClientWrapper.class+"_SET_MOD_TIME_ERROR"));
    }

    /**
     * @throws Exception
     */
    @Override
    protected void doDelete() throws Exception
    {
        statSelf();
        S3ClientWrapper client = this.fileSystem.getClient();
        try {
            // Deletes this single key only. For a folder that is just its "/" marker object.
            // Errors are logged, then rethrown to the caller.
            client.s3Client.deleteObject(this.s3Bucket.getName(), this.relPath);
        } catch (Exception ex) {
            VFSLibSettings.log(Level.WARNING, ex);
            throw ex;
        } finally { this.fileSystem.putClient(client); }
    }

    /**
     * @see org.apache.commons.vfs2.provider.AbstractFileObject#doRename(org.apache.commons.vfs2.FileObject)
     */
    @Override
    protected void doRename(FileObject newfile) throws Exception
    {
        statSelf();
        S3ClientWrapper client = this.fileSystem.getClient();
        try {
            // The type comes from the state statSelf() just cached.
            if (this.getType().equals(FileType.FILE)) {
                // The copy comes before the delete, so a failed copy leaves the original in place;
                // any error propagates after the client is returned.
                client.s3Client.copyObject(this.s3Bucket.getName(), this.relPath, this.s3Bucket.getName(), ((S3FileObject)newfile).relPath);
                client.s3Client.deleteObject(this.s3Bucket.getName(), this.relPath);
            } else if (this.getType().equals(FileType.FOLDER)) {
                // Every key under the folder's prefix is copied to the new prefix, then deleted.
                String newpath = ((S3FileObject)newfile).relPath;
                // The new prefix needs the trailing "/" because each child's remainder after the
                // old folder path is appended to it.
                if (!newpath.endsWith("/")) newpath = newpath + "/";
                // Without a delimiter this lists every key under the prefix, nested ones included,
                // so the whole subtree moves.
                ObjectListing listing = client.s3Client.listObjects(this.s3Bucket.getName(), this.relPath);
                while (true) {
                    for (S3ObjectSummary child : listing.getObjectSummaries()) {
                        // Example: with old path "docs/" and new path "archive/", the key
                        // "docs/sub/a.txt" keeps "sub/a.txt" and is copied to "archive/sub/a.txt".
                        // The marker "docs/" itself becomes "archive/".
                        client.s3Client.copyObject(this.s3Bucket.getName(), child.getKey(), this.s3Bucket.getName(), newpath + child.getKey().substring(this.relPath.length()));
                        client.s3Client.deleteObject(this.s3Bucket.getName(), child.getKey());
                    }
                    if (!listing.isTruncated()) break;
                    // Each further page is fetched after the current one has been processed, until
                    // S3 reports no truncation.
                    listing = client.s3Client.listNextBatchOfObjects(listing);
                }
            } else {
                // An imaginary file has nothing to rename.
                throw (new FileSystemException(VFSLibSettings.getUserText(DbxClientWrapper.class+"_RENAME_ERROR")));
            }
        } finally { this.fileSystem.putClient(client); }
    }

    @Override
    protected FileObject[] doListChildrenResolved() throws Exception
    {
        FileObject[] array = null;
        // This client serves the listing; statSelf() borrows and returns its own.
        S3ClientWrapper client = this.fileSystem.getClient();
        FileSystemManager fsmanager =  this.getFileSystem().getFileSystemManager();
        statSelf();
        try {
            ListObjectsRequest request = new ListObjectsRequest();
            request.setBucketName(this.s3Bucket.getName());
            request.setDelimiter("/");
            // The root ("/") lists the bucket's top level with an empty prefix. A folder such as
            // "docs/" lists only its direct children, because the delimiter groups deeper keys
            // into prefixes.
            request.setPrefix(this.relPath.equals("/") ? "" : this.relPath);
            ObjectListing listing = client.s3Client.listObjects(request);
            // S3 answers in pages of up to a thousand keys and prefixes; the later pages are added
            // to the first, so every child is listed.
            for (ObjectListing page = listing; page.isTruncated(); ) {
                page = client.s3Client.listNextBatchOfObjects(page);
                listing.getCommonPrefixes().addAll(page.getCommonPrefixes());
                listing.getObjectSummaries().addAll(page.getObjectSummaries());
            }
            List<String> folders = listing.getCommonPrefixes();
            int size = folders.size();
            array = new FileObject[size];
            for (int i = 0; i < size; i++) {
                String folder = folders.get(i);
                String[] list = folder.split("([/])");
                // Only the last path segment is kept: "docs/sub/" splits into "docs" and "sub",
                // giving "sub". It is encoded so that characters reserved in URIs survive name
                // resolution.
                folder = list[list.length-1];
                array[i] = this.fileSystem.resolveFile(fsmanager.resolveName(this.getName(), UriParser.encode(folder), NameScope.CHILD));
                // The child is marked as a folder here, so its own statSelf() returns at once
                // without a request.
                if (!((S3FileObject)array[i]).relPath.endsWith("/")) ((S3FileObject)array[i]).relPath = ((S3FileObject)array[i]).relPath + "/";
            }
            List<S3ObjectSummary> children = listing.getObjectSummaries();
            size = children.size();
            for (int i = 0; i < size; i++) {
                S3ObjectSummary child = children.get(i);
                // Skips this folder's own marker key, e.g. "docs/" listed under the prefix
                // "docs/".
                if (child.getKey().equals(this.relPath)) continue;
                String file = child.getKey();
                String[] list = file.split("([/])");
                file = list[list.length-1];
                FileObject fileobj = this.fileSystem.resolveFile(fsmanager.resolveName(this.getName(), UriParser.encode(file), NameScope.CHILD));
                // Files are appended one by one after the folders, so folders always come first in
                // the result.
                array = (FileObject[])JavaUtils.addToArray(array, fileobj);
            }
        } catch (Exception ex) {
            VFSLibSettings.log(Level.WARNING, ex);
            throw ex;
        } finally { this.fileSystem.putClient(client); }
        return (array);
    }

    @Override
    protected String[] doListChildren() throws Exception
    {
        // All S3 work happens in doListChildrenResolved(); each child is then turned into its
        // string form.
        FileObject[] childs = this.doListChildrenResolved();
        String result[] = new String[childs.length];
        for (int i = 0; i < childs.length; i++) result[i] = String.valueOf(childs[i]);
        return (result);
    }

    @Override
    protected long doGetContentSize() throws Exception
    {
        statSelf();
        try {
            // As with the modification time, a null s3Object for folders and missing keys ends in
            // a FileSystemException.
            return (this.s3Object.getObjectMetadata().getContentLength());
        } catch (Exception ex) {
            throw new FileSystemException(VFSLibSettings.getUserText(DbxClientWrapper.class+"_UNKNOWN_SIZE_ERROR"));
        }
    }

    /**
     * @see org.apache.commons.vfs2.provider.AbstractFileObject#doGetRandomAccessContent(org.apache.commons.vfs2.util.RandomAccessMode)
     */
    @Override
    protected RandomAccessContent doGetRandomAccessContent(RandomAccessMode mode) throws Exception
    {
        return (new S3RandomAccessContent(this, mode));
    }

    @Override
    protected InputStream doGetInputStream() throws Exception
    {
        statSelf();
        // Only FILE has content, so folders and imaginary files are rejected before a client is
        // borrowed.
        if (!this.getType().hasContent()) throw (new FileSystemException(VFSLibSettings.getUserText(DbxClientWrapper.class+"_READ_NOT_FILE_ERROR"), this.getName()));
        S3ClientWrapper client = this.fileSystem.getClient();
        // An object's content stream can be consumed only once. statSelf() keeps no stream, so
        // each reader fetches the object for a fresh one; a cached stream, if any, goes to the first
        // reader, who records it.
        synchronized (this.fileSystem) {
            S3ObjectInputStream istream = this.s3Object.getObjectContent();
            if (istream == this.s3InputStream) {
                try {
                    S3Object clone = client.s3Client.getObject(this.s3Bucket.getName(), this.relPath);
                    istream = clone.getObjectContent();
                } catch (Exception ex) {
                    // No stream will return the client, so it goes back here.
                    this.fileSystem.putClient(client);
                    throw ex;
                }
            } else {
                this.s3InputStream = istream;
            }
            // The client stays borrowed while the stream is open; S3InputStream returns it on
            // close.
            return (new S3InputStream(client, istream));
        }
    }

    @Override
    protected OutputStream doGetOutputStream(boolean append) throws Exception
    {
        statSelf();
        S3ClientWrapper client = this.fileSystem.getClient();
        synchronized (this.fileSystem) {
            PipedOutputStream postream = new PipedOutputStream();
            // The pipe holds 4096 bytes: writes block once that much is unread, until the upload
            // thread reads more.
            PipedInputStream pistream = new PipedInputStream(postream, 4096);
            ObjectMetadata metadata = null;
            try {
                // Reads a Content-Length attribute the caller may have set beforehand. If it is
                // unset, String.valueOf gives "null", parsing fails and metadata stays null, so
                // putObject gets no length.
                long size = Long.parseLong(String.valueOf(super.getContent().getAttribute("Content-Length")));
                metadata = new ObjectMetadata();
                metadata.setContentLength(size);
            } catch (Exception ex) {}
            PutObjectRequest request = new PutObjectRequest(this.s3Bucket.getName(), this.relPath, pistream, metadata);
            // putObject reads the pipe on its own thread; reading and writing a pipe on one thread
            // would block once the buffer fills. An upload error closes the pipe, so further writes
            // fail and do not wait for a reader, and is kept for the stream's close().
            Exception[] failure = new Exception[1];
            Thread thread = new Thread(() ->
            {
                try { client.s3Client.putObject(request); }
                catch (Exception ex) {
                    failure[0] = ex;
                    try { pistream.close(); } catch (Exception e) {}
                }
            }, "[vfslib] Put Object Requester");
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
            // The client travels with the stream and is returned in its onClose() only after the
            // upload thread has ended.
            return (new S3OutputStream(client, postream, thread, failure));
        }
    }

    /**
     * Input stream that returns the client to the pool when closed.
     */
    private class S3InputStream extends MonitorInputStream
    {
        private S3ClientWrapper client = null;

        public S3InputStream(S3ClientWrapper client, final InputStream in)
        {
            super(in);
            this.client = client;
        }

        @Override
        protected void onClose()
        {
            // fileSystem is the enclosing file object's field; the client given to this stream
            // goes back to that file system's pool.
            fileSystem.putClient(client);
        }

    }

    /**
     * Output stream that waits for the upload and returns the client to the pool when closed.
     * A failed upload is thrown from close().
     */
    private class S3OutputStream extends MonitorOutputStream
    {
        private S3ClientWrapper client = null;
        private Thread requester = null;
        private Exception[] failure = null;

        public S3OutputStream(S3ClientWrapper client, final OutputStream out, Thread requester, Exception[] failure)
        {
            super(out);
            this.client = client;
            this.requester = requester;
            this.failure = failure;
        }

        @Override
        protected void onClose() throws IOException
        {
            // Waiting here means close() returns only once putObject has finished. The join also
            // makes the thread's write to failure[0] visible to this thread. An interrupt while
            // waiting is ignored.
            try { this.requester.join(); } catch (Exception e) {}
            fileSystem.putClient(this.client);
            // The client is already back in the pool when the upload error is raised, so a failed
            // upload does not keep it borrowed.
            if (this.failure[0] != null) throw (new IOException(this.failure[0]));
        }
    }

    /**
     * @return The {@link VFSLib} instance.
     */
    public VFSLib getVFSLib()
    {
        // Delegates to the owning file system.
        return (this.fileSystem.getVFSLib());
    }

    @Override
    protected  Map<String, Object> doGetAttributes()
    {
        // The lock only guards creating the map; the same map is returned to every caller.
        synchronized(this) {
            if (this.attributes == null) this.attributes = new HashMap<String, Object>(0);
        }
        return (this.attributes);
    }

    protected void doSetAttribute(final String attrName, final Object value)
    {
        doGetAttributes();
        // Values stay in this map, and doGetOutputStream() reads Content-Length from here through
        // the file's content.
        this.attributes.put(attrName, value);
    }

}
