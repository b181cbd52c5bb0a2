/*
 * Declares only a constructor, which throws InstantiationException unless Beans reports design
 * time.
 */
package com.lf.vfslib.s3;

import java.beans.Beans;

public class S3ClientFactory
{
    public S3ClientFactory()
            throws InstantiationException
    {
        if (!Beans.isDesignTime())
            throw new InstantiationException("Do not use this constructor!");
    }

}
