/*
 * Abstract source of named binary resources with a single open hook. read and readText build on
 * that hook. Two factories supply it: one opens files from a directory, the other calls an Android
 * AssetManager through reflection under a fixed prefix.
 */
package com.welsano.offline;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.zip.GZIPInputStream;

public abstract class Assets {

    public abstract InputStream open(String name) throws IOException;

    /** Reads an asset fully into memory. When the plain asset can't be opened, the ".gz"-suffixed
     * one is opened and decompressed instead; [name] omits the suffix. */
    public byte[] read(String name) throws IOException {
        // gz starts true and is cleared only when the plain open succeeds. For example, with only
        // "a.json.gz" present, read("a.json") goes to the catch and decompresses that file.
        boolean gz = true;
        InputStream in;
        try {
            in = open(name);
            gz = false;
        } catch (IOException e) {
            in = open(name + ".gz");
        }
        try {
            if (gz) in = new GZIPInputStream(in);
            ByteArrayOutputStream out = new ByteArrayOutputStream(64 * 1024);
            byte[] buf = new byte[64 * 1024];
            // Copies in 64 KiB chunks. The output buffer grows past its initial 64 KiB as needed.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            // Closing the GZIPInputStream wrapper also closes the stream it wraps.
            in.close();
        }
    }

    public String readText(String name) throws IOException {
        return new String(read(name), "UTF-8");
    }

    /** Assets from a plain directory. */
    public static Assets dir(final File dir) {
        return new Assets() {
            @Override public InputStream open(String name) throws IOException {
                return new FileInputStream(new File(dir, name));
            }
        };
    }

    /** An android.content.res.AssetManager object, accessed reflectively. Assets are opened
     * under "pcgo_offline/". */
    public static Assets android(final Object assetManager) {
        final Method open;
        try {
            // The Method is looked up once, so an object without open(String) fails here rather
            // than on the first asset access.
            open = assetManager.getClass().getMethod("open", String.class);
        } catch (Exception e) {
            throw new IllegalArgumentException("not an AssetManager", e);
        }
        return new Assets() {
            @Override public InputStream open(String name) throws IOException {
                try {
                    return (InputStream) open.invoke(assetManager, "pcgo_offline/" + name);
                } catch (InvocationTargetException e) {
                    Throwable c = e.getCause();
                    if (c instanceof IOException) throw (IOException) c;
                    throw new IOException(String.valueOf(c));
                } catch (Exception e) {
                    throw new IOException(e.toString());
                }
            }
        };
    }
}
