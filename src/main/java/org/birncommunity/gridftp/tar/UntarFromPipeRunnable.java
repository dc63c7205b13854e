package org.birncommunity.gridftp.tar;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.UncheckedIOException;

import org.birncommunity.gridftp.tar.impl.compress.CompressUntar;

/**
 * Unpacks the stream read from a pipe into a local directory, then reads the pipe to its end so
 * that its writer is never left waiting. A failure is thrown on, to the Future that runs it.
 */
public class UntarFromPipeRunnable implements Runnable {
    protected PipedInputStream in;
    protected String localDir;
    protected CompressUntar untar;

    public UntarFromPipeRunnable(PipedInputStream in, String localDir, CompressUntar untar) {
        this.in = in;
        this.localDir = localDir;
        this.untar = untar;
    }

    public void run() {
        try {
            try {
                untar.untar(in, new File(localDir));
            } finally {
                in.transferTo(OutputStream.nullOutputStream());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
