/*
 * Holds a jar's path and file, plus a name, version and snapshot flag parsed from its file name.
 * setJarFile is the entry point: it strips the directory and ".jar" from the lower-cased file name
 * and passes the result to setName. setName splits off a dash-separated numeric version and sets
 * the snapshot flag.
 */
package com.tortalix.base.akso.boot.info;

import com.tortalix.base.akso.boot.util.VmUtil;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JarInfo {
    private String path;
    private String name;
    private String version;
    private File file;
    private boolean isSnapshot;

    /**
     * Group 1 is the module name and group 2 the dotted digits after a dash, so "core-utils-1.2.3"
     * gives name "core-utils" and version "1.2.3". The dots in the suffix alternatives are regex
     * wildcards.
     */
    private static Pattern MODULE_NAME_VERSION = Pattern.compile("([\\w\\d\\-\\_]*)-([\\d\\.]*)(?:-SNAPSHOT|.jar|.patch|.snapshot|$|-[\\d]{8}.[\\d]{6}-[\\d]+)");
    private static Pattern SHAPSHOT_PATTERN = Pattern.compile("(-SNAPSHOT$|-[\\d]{8}.[\\d]{6}-[\\d]+)");

    public static String getFileName(String filePath) {
        String v = filePath;
        // Splits only on the platform separator returned by VmUtil.
        int fs = v.lastIndexOf(VmUtil.getFileSeparator());
        if (fs > -1) {
            v = v.substring(fs + 1);
        }
        return v;
    }

    public static String removeJarFix(String fileName) {
        if (fileName.endsWith(".jar")) {
            fileName = fileName.substring(0, fileName.length() - 4);
        }
        return fileName;
    }

    public void setJarFile(String filePath) {
        if (filePath == null) return;
        setPath(filePath);
        setName(removeJarFix(getFileName(filePath).toLowerCase()));

        File f = new File(filePath);
        // When the path does not exist, file keeps its previous value.
        if (f.exists()) {
            setFile(f);
        }
    }

    public String getPath() {
        return path;
    }

    private void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        name = removeJarFix(name);

        String n;
        Matcher matcher = MODULE_NAME_VERSION.matcher(name);
        // The version is set only on a match; otherwise the whole string becomes the name and the
        // version keeps its earlier value.
        if (matcher.find()) {
            n = matcher.group(1);
            setVersion(matcher.group(2));

        } else {
            n = name;
        }

        // Upper-casing lets the "-SNAPSHOT" alternative match lower-cased names too; the flag is
        // true only when that match sits at the very end.
        Matcher m = SHAPSHOT_PATTERN.matcher(name.toUpperCase());
        boolean snapshot = false;
        if (m.find()) {
            String end = m.group(1);
            snapshot = name.toUpperCase().endsWith(end);
        }
        setSnapshot(snapshot);

        this.name = n;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isSnapshot() {
        return isSnapshot;
    }

    public void setSnapshot(boolean snapshot) {
        isSnapshot = snapshot;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

}
