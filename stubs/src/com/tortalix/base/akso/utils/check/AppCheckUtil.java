// Stand-in for the package check of the application that the launcher loads; not the real one.
package com.tortalix.base.akso.utils.check;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Sums the classes under com/tortalix/ that the thread context class loader can load, one md5 a
 * package cut to the check level, and one md5 over all of them under "!!md5".
 */
public class AppCheckUtil {

    private static final String ROOT = "com/tortalix/";
    private static final String CLASS_FIX = ".class";
    private static final String TOTAL = "!!md5";

    private static Map<String, String> lvMd5 = null;

    public static Integer getCheckLv() {
        return Integer.getInteger("checkLv", 4);
    }

    public static synchronized Map<String, String> getLvMd5() throws Exception {
        if (lvMd5 == null) {
            lvMd5 = check();
        }
        return new TreeMap<>(lvMd5);
    }

    public static void printWinningPackage() throws Exception {
        Map<String, String> md5s = getLvMd5();
        String total = md5s.remove(TOTAL);
        System.out.println("check package lv" + getCheckLv() + ":");
        for (Map.Entry<String, String> entry : md5s.entrySet()) {
            System.out.println(entry.getKey() + " -> " + entry.getValue());
        }
        System.out.println(TOTAL + " -> " + total);
    }

    public static synchronized void reset() {
        lvMd5 = null;
    }

    private static Map<String, String> check() throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // sorted class names a package, so the sums do not depend on the listing order
        Map<String, Set<String>> packages = new TreeMap<>();
        for (URL url : ((URLClassLoader) loader).getURLs()) {
            for (String name : listEntries(new File(url.toURI()))) {
                if (name.startsWith(ROOT) && name.endsWith(CLASS_FIX)) {
                    String pg = toPackage(name);
                    if (!packages.containsKey(pg)) {
                        packages.put(pg, new TreeSet<String>());
                    }
                    packages.get(pg).add(name);
                }
            }
        }

        Map<String, String> md5s = new TreeMap<>();
        MessageDigest total = MessageDigest.getInstance("MD5");
        for (Map.Entry<String, Set<String>> entry : packages.entrySet()) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            for (String name : entry.getValue()) {
                md.update(name.getBytes(StandardCharsets.UTF_8));
                // read through the loader, so the first copy on the class path counts
                md.update(read(loader, name));
            }
            String md5 = toHex(md.digest());
            md5s.put(entry.getKey(), md5);
            total.update((entry.getKey() + md5).getBytes(StandardCharsets.UTF_8));
        }
        md5s.put(TOTAL, toHex(total.digest()));
        return md5s;
    }

    private static List<String> listEntries(File file) throws Exception {
        List<String> names = new ArrayList<>();
        if (file.isDirectory()) {
            listDir(file, "", names);
        } else if (file.isFile()) {
            try (JarFile jar = new JarFile(file)) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    names.add(entries.nextElement().getName());
                }
            }
        }
        return names;
    }

    private static void listDir(File dir, String prefix, List<String> names) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                listDir(file, prefix + file.getName() + "/", names);
            } else {
                names.add(prefix + file.getName());
            }
        }
    }

    private static String toPackage(String className) {
        String[] parts = className.split("/");
        int lv = Math.min(getCheckLv(), parts.length - 1);
        StringBuilder sb = new StringBuilder(parts[0]);
        for (int i = 1; i < lv; i++) {
            sb.append('.').append(parts[i]);
        }
        return sb.toString();
    }

    private static byte[] read(ClassLoader loader, String name) throws Exception {
        try (InputStream is = loader.getResourceAsStream(name)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) > -1) {
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();
        }
    }

    private static String toHex(byte[] digest) {
        return String.format("%032x", new BigInteger(1, digest));
    }
}
