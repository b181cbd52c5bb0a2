package com.lf.vfslib.s3;

import org.apache.commons.vfs2.provider.FileNameParser;
import org.apache.commons.vfs2.provider.HostFileNameParser;

/**
 * Parses s3://endpoint[:port]/path into a GenericFileName; the host and port name the S3 endpoint.
 */
public class S3FileNameParser extends HostFileNameParser
{
    private static final S3FileNameParser sharedInstance = new S3FileNameParser();

    public S3FileNameParser()
    {
        super(443);
    }

    public static FileNameParser getSharedInstance()
    {
        return (sharedInstance);
    }

}
