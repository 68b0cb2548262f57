/*
 * Command-line launcher: it reads a data directory, an assets directory and optional port and -v
 * arguments, optionally installs an offset clock, and starts NynpServer. Because the server's
 * threads are daemons, the main thread then blocks forever to keep the process alive.
 */
package com.welsano.offline;

import java.io.File;
import java.nio.file.Files;

/** Standalone entry point: run the server from a plain jar. */
public final class PcMain {
    private PcMain() {
    }

    /** Opt-in clock offset, enabled with -Dpcgo.devclock. Reads a seconds
     * offset from <dataDir>/devclock.txt, re-read whenever the file's
     * modification time changes; an unreadable value means no offset. */
    private static void installDevClock(final File dataDir) {
        // Only the presence of the property matters, not its value.
        if (System.getProperty("pcgo.devclock") == null) return;
        final File f = new File(dataDir, "devclock.txt");
        Clock.set(new Clock.Source() {
            // -1 cannot match any lastModified result (0 for a missing file), so the first call
            // always reads the file.
            long stamp = -1;
            long off = 0;

            public synchronized long now() {
                long stamp = f.lastModified();
                if (stamp != this.stamp) {
                    this.stamp = stamp;
                    try {
                        byte[] b = Files.readAllBytes(f.toPath());
                        // "3600" gives an offset of 3600, so now() runs one hour ahead; a missing
                        // or non-numeric file gives 0.
                        off = Long.parseLong(new String(b, "UTF-8").trim());
                    } catch (Exception e) {
                        off = 0;
                    }
                }
                return System.currentTimeMillis() + off * 1000L;
            }
        });
        Log.w("DEV CLOCK enabled (devclock.txt offset in seconds)");
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: PcMain <dataDir> <assetsDir (holds schema.json, entities.json)> [port] [-v]");
            // Exit code 2 marks a usage error and 1 a failed start.
            System.exit(2);
            return;
        }
        int port = NynpServer.DEFAULT_PORT;
        // Each argument after the first two is either -v or a port; the last port given wins, and
        // a non-integer throws out of main.
        for (int i = 2; i < args.length; i++) {
            if (args[i].equals("-v")) {
                Log.debug = true;
            } else {
                port = Integer.parseInt(args[i]);
            }
        }
        // Installed before start, so the server sees the offset clock from its first request.
        installDevClock(new File(args[0]));
        NynpServer server = NynpServer.start(Assets.dir(new File(args[1])), new File(args[0]), port);
        if (server == null) {
            System.exit(1);
            return;
        }
        // A thread joining itself never returns, which keeps the JVM running for the daemon server
        // threads.
        Thread.currentThread().join();
    }
}
