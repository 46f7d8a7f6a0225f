/*
 * Keeps one process-wide URLClassLoader over the given URLs. The first init call creates it, and
 * getMainClassLoader reads it back. reset drops the instance and sets the calling thread's context
 * class loader to the parent saved at init, so the restore only happens after an init. Class and
 * resource lookups delegate unchanged to URLClassLoader.
 */
package com.tortalix.base.akso.boot.classloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class MainClassLoader extends URLClassLoader {

    private static MainClassLoader mainClassLoader = null;

    private static ClassLoader backupClassLoader = null;

    private File baseFile;

    /**
     * Throws instead of returning null, so callers must run init first; after reset it throws
     * again until init is called anew.
     */
    public static MainClassLoader getMainClassLoader() {
        if (mainClassLoader == null) {
            throw new RuntimeException("MainClassLoader is not init");
        }
        return mainClassLoader;
    }

    /**
     * While an instance exists, later calls are ignored, including their urls and parent.
     */
    public static void init(URL[] urls, ClassLoader parent) {
        if (mainClassLoader == null) {
            backupClassLoader = parent;
            mainClassLoader = new MainClassLoader(urls, parent);
        }
    }

    public static void reset() {
        mainClassLoader = null;
        if (backupClassLoader != null) {
            // 恢复原来的ClassLoader
            Thread.currentThread().setContextClassLoader(backupClassLoader);
            backupClassLoader = null;
        }
    }

    public File getBaseFile() {
        return baseFile;
    }

    public void setBaseFile(File baseFile) {
        this.baseFile = baseFile;
    }

    static {
        // Registering in the static initializer lets the JVM lock per class name rather than on
        // the whole loader when several threads load classes at once.
        ClassLoader.registerAsParallelCapable();
    }

    private MainClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    private Map<Integer, Map<String, URLClassLoader>> treeLoaders = new HashMap<>();

    /**
     * Exposes the protected defineClass so outside code can turn bytes b[off..off+len) into a
     * class owned by this loader.
     */
    public Class<?> exDefineClass(final String name, final byte[] b, final int off, final int len) {
        return defineClass(name, b, off, len);
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return super.getResourceAsStream(name);
    }

    @Override
    public URL getResource(String name) {
        return super.getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        return super.getResources(name);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        return super.findClass(name);
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        return super.loadClass(name);
    }

}
