package org.birncommunity.gridftp.tar;

import java.io.File;
import java.io.PipedOutputStream;

import org.birncommunity.gridftp.tar.impl.compress.CompressTar;

/** Packs a local directory into the writing end of a pipe, and closes it at the end. */
public class TarToPipeRunnable implements Runnable {
    protected String localDir;
    protected PipedOutputStream out;
    protected CompressTar tar;

    public TarToPipeRunnable(String localDir, PipedOutputStream out, CompressTar tar) {
        this.localDir = localDir;
        this.out = out;
        this.tar = tar;
    }

    public void run() {
        try {
            tar.tar(new File(localDir), out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try { out.close(); } catch (Exception ignore) {}
        }
    }
}
