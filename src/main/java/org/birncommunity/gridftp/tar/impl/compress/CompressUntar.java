/*
 * Reads entries one by one from a gzip-wrapped tar and recreates each under the canonical target
 * directory, making directories as needed and overwriting files that exist. The input stream is
 * never closed here, so the caller can go on reading it.
 */
package org.birncommunity.gridftp.tar.impl.compress;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/** Unpacks a gzip-compressed tar into a local directory. */
public class CompressUntar {

    public void untar(InputStream in, File dir) throws IOException {
        TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(in));
        Path top = dir.getCanonicalFile().toPath();
        TarArchiveEntry entry;
        // getNextEntry returns null at the archive's end marker, so the loop stops there even if
        // more bytes follow.
        while ((entry = tar.getNextEntry()) != null) {
            // resolveIn refuses a name that leads outside the directory
            Path path = entry.resolveIn(top);
            if (entry.isDirectory()) {
                Files.createDirectories(path);
            } else {
                // The parent is made here too, since an archive may list a file before its
                // directory, or leave the directory out.
                Files.createDirectories(path.getParent());
                // Copying from the tar stream reads only the current entry's bytes;
                // REPLACE_EXISTING lets a repeated download overwrite earlier files.
                Files.copy(tar, path, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
