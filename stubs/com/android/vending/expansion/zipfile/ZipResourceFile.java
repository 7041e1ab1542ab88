// Stand-in for the expansion zip library's ZipResourceFile, which no registry serves: reads it with java.util.zip.
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile
{
    private ZipFile zipFile;

    public ZipResourceFile(String zipFileName) throws IOException
    {
        zipFile = new ZipFile(zipFileName);
    }

    public InputStream getInputStream(String assetPath) throws IOException
    {
        ZipEntry entry = zipFile.getEntry(assetPath);
        return entry == null ? null : zipFile.getInputStream(entry);
    }
}
