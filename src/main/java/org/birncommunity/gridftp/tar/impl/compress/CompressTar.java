/*
 * Collects every path under the canonical directory, then writes each one as a tar entry through
 * gzip into the given stream, with names relative to the directory's parent. Directories get
 * header-only entries; regular files also get their bytes. Closing the tar also closes the
 * caller's stream.
 */
package org.birncommunity.gridftp.tar.impl.compress;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

/** Packs a local directory as a gzip-compressed tar whose entries start with the directory's name. */
public class CompressTar {

    public void tar(File dir, OutputStream out) throws IOException {
        // Canonicalizing gives a path like "." a real name and parent, so its entries still start
        // with the directory's own name.
        Path top = dir.getCanonicalFile().toPath();
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(top)) {
            // The whole walk is collected and its stream closed before any byte is written;
            // Files.walk yields the top directory first, so each directory's entry comes before
            // its contents.
            paths = walk.collect(Collectors.toList());
        }
        TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(out));
        tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
        for (Path path : paths) {
            // Example: with top /home/u/tree, /home/u/tree/sub/b.txt becomes "tree/sub/b.txt" and
            // top itself becomes "tree".
            String name = top.getParent().relativize(path).toString();
            tar.putArchiveEntry(new TarArchiveEntry(path.toFile(), name));
            if (Files.isRegularFile(path))
                Files.copy(path, tar);
            tar.closeArchiveEntry();
        }
        // ends the tar and the gzip stream, and closes out
        tar.close();
    }
}
