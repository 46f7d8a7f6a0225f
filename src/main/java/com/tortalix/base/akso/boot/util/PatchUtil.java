/*
 * Finds jar files under a module directory and turns each file name into a PatchInfo. A PatchInfo
 * holds the JarInfo fields plus qualifiers parsed from a ".patch" suffix with optional sp, hotfix,
 * date/time and feature parts. compare orders PatchInfo objects by name, version, snapshot flag
 * and those qualifiers, using the path as the last tie-breaker. Date parsing uses a per-thread
 * SimpleDateFormat cache, which analysePatch and analysePatchFile clear after each batch; fill
 * pads the cells for the table built by getTitle and toString.
 */
package com.tortalix.base.akso.boot.util;

import com.tortalix.base.akso.boot.info.JarInfo;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatchUtil {

    private static final String JARFILE_FIX = ".jar";
    /**
     * Each piece is an optional non-capturing block with its own capture group. The leading "." in
     * each piece is a regex wildcard, so any single character can separate the pieces.
     */
    private static final String PATCH_PT_SP = "(?:.(sp[\\w\\d]+))?";
    private static final String PATCH_PT_HOTFIX = "(?:.(hotfix))?";
    /**
     * The date group (group 3 in the full pattern) encloses the optional "_NhNmNs" time group
     * (group 4), so a matched date string still carries its time part.
     */
    private static final String PATCH_PT_DATE = "(?:.([\\d]{4}-[\\d]{1,2}-[\\d]{1,2}([ ]*_[\\d]{1,2}h[\\d]{1,2}m[\\d]{1,2}s)?))?";
    private static final String PATCH_PT_FEATRUE = "(?:.feature.([\\d\\w\\.\\-\\_]*))?";
    private static final String PATCH_PT_ = ".patch";
    /**
     * Holds the same sequence as PATTERN_PATCH inside one group. It is used with replaceAll to cut
     * the whole patch suffix out of a file name before name and version parsing.
     */
    private static final String PATCH_PT_REPC = "(" + PATCH_PT_ + PATCH_PT_SP + PATCH_PT_HOTFIX + PATCH_PT_DATE + PATCH_PT_FEATRUE + ")";


    private static List<String> getPaths() {
        List<String> r = new ArrayList<String>();
        for (File file : findAllModuleJar()) {
            r.add(file.getPath());
        }
        return r;
    }

    public static List<File> findAllModuleJar() {
        // Without the baseHome system property, a fixed fallback directory is used; either way,
        // only its "module" subfolder is searched.
        String base = System.getProperty("baseHome");
        if (base == null) {
            base = "/Users/developer/workspace/app-allinone/app-allinone-server/target/boot1";
        }
        File boot = new File(base);
        File module = new File(boot, "module");
        List<File> files = new ArrayList<File>();
        appendJarFile(files, module);
        return files;
    }

    /**
     * Walks directories depth-first and adds every non-hidden regular file whose name ends in
     * ".jar" in any letter case. Entries come in listFiles order, which is not sorted.
     */
    private static void appendJarFile(List<File> files, File parentFile) {
        if (parentFile == null) return;
        if (parentFile.isDirectory()) {
            File[] tmpfs = parentFile.listFiles();
            if (tmpfs.length > 0) {
                for (File tmpf : tmpfs) {
                    appendJarFile(files, tmpf);
                }
            }
        } else if (
                (parentFile.isFile() && !parentFile.isHidden()) &&
                        parentFile.getName().toLowerCase().endsWith(JARFILE_FIX)
                ) {
            files.add(parentFile);
        }
    }


    public static String fill(String str, int len) {
        return fill(str, len, " ");
    }

    /**
     * Appends fillStr until the length reaches len and never truncates. fill("ab", 5) gives "ab
     * ", a longer str is returned as is, and a multi-character fillStr can overshoot len.
     */
    public static String fill(String str, int len, String fillStr) {
        StringBuffer sb = new StringBuffer(str == null ? "" : str);
        while (sb.length() < len) {
            sb.append(fillStr);
        }
        return sb.toString();
    }

    private final static Pattern PATTERN_PATCH = Pattern.compile(PATCH_PT_ + PATCH_PT_SP + PATCH_PT_HOTFIX + PATCH_PT_DATE + PATCH_PT_FEATRUE);

    private static boolean isEqual(Object c1, Object c2) {
        return (c1 == null && c2 == null) ||
                (c1 != null && c2 != null && c1.equals(c2));
    }


    /**
     * Orders dot-separated numeric versions with the larger first: "1.10" vs "1.9" compares 10 > 9
     * and returns -1. Extra trailing parts count only if non-zero, so "1.0" equals "1.0.0" while
     * "1.0.1" comes before "1.0". A null sorts before any non-null version, and a non-numeric part
     * throws NumberFormatException.
     */
    public static int compareVersion(String t1, String t2) {
        if (isEqual(t1, t2)) return 0;
        if (t1 == null) return -1;
        if (t2 == null) return 1;
        String[] s1 = t1.split("\\.");
        String[] s2 = t2.split("\\.");
        int len1 = s1.length;
        int len2 = s2.length;
        int i, j;
        for (i = 0, j = 0; i < len1 && j < len2; i++, j++) {
            if (Integer.parseInt(s1[i]) > Integer.parseInt(s2[j])) {
                return -1;
            } else if (Integer.parseInt(s1[i]) < Integer.parseInt(s2[j])) {
                return 1;
            }
        }
        for (; i < len1; ++i) {
            if (Integer.parseInt(s1[i]) != 0) return -1;
        }
        for (; j < len2; ++j) {
            if (Integer.parseInt(s2[j]) != 0) return 1;
        }
        return 0;
    }

    private static int compareName(String n1, String n2) {
        return n1.compareTo(n2);
    }

    /**
     * Boolean.compare puts false before true, so a release sorts ahead of a snapshot with the same
     * name and version.
     */
    private static int compareSnapshot(Boolean b1, Boolean b2) {
        return Boolean.compare(b1, b2);
    }

    /**
     * Higher sp numbers come first, and a null sorts after any number.
     */
    private static int compareSp(Integer c1, Integer c2) {
        boolean isEqual = isEqual(c1, c2);
        if (isEqual) return 0;
        if (c1 == null) return 1;
        if (c2 == null) return -1;
        if (c1 > c2) return -1;
        return 1;
    }

    /**
     * With the 0/1 values set by setHotfix, a hotfix sorts ahead of a non-hotfix: for 1 vs 0, 1 <=
     * 0 is false and -1 is returned.
     */
    private static int compareHotFix(Integer c1, Integer c2) {
        boolean isEqual = isEqual(c1, c2);
        if (isEqual) return 0;
        if (c1 != null && c1 <= c2) return 1;
        return -1;
    }

    /**
     * Later timestamps come first, and a missing date sorts before any date.
     */
    private static int compareDate(Long l1, Long l2) {
        Boolean isEqual = isEqual(l1, l2);
        if (isEqual) return 0;
        if (l1 == null || (l2 != null && l2 <= l1)) return -1;
        return 1;
    }

    /**
     * Sorts by name ascending, then by the helper rules (mostly descending), then by path. The
     * signature fits a Comparator, for example list.sort(PatchUtil::compare).
     */
    public final static int compare(PatchInfo p1, PatchInfo p2) {
        int cp = compareName(p1.getName(), p2.getName());
        if (cp != 0) return cp;

        cp = compareVersion(p1.getVersion(), p2.getVersion());
        if (cp != 0) return cp;

        cp = compareSnapshot(p1.isSnapshot(), p2.isSnapshot());
        if (cp != 0) return cp;

        cp = compareSp(p1.cSp, p2.cSp);
        if (cp != 0) return cp;

        cp = compareHotFix(p1.cHotfix, p2.cHotfix);
        if (cp != 0) return cp;

        cp = compareDate(p1.cDate, p2.cDate);
        if (cp != 0) return cp;

        return p1.getPath().compareTo(p2.getPath());
    }

    public static class PatchInfo extends JarInfo {
        /**
         * Takes the first run of digits in the sp text, so "sp12" yields 12.
         */
        private final static Pattern SP_NUMBER = Pattern.compile("([\\d]+)");
        /**
         * "HH" is the 24-hour field, so "_12h0m0s" is noon, later than "_11h0m0s".
         */
        private final static String FORMAT_DATETIME = "yyyy-MM-dd_HH:mm:ss";
        private final static String FORMAT_DATE = "yyyy-MM-dd";

        /**
         * Used for plain jars: the patch fields and their comparison keys stay null, and isPatch
         * stays false.
         */
        PatchInfo() {

        }

        PatchInfo(String sp, String hotfix, String date, String time, String feature) {
            setSp(sp);
            setHotfix(hotfix);
            setDate(date, time);
            setFeature(feature);
            setIsPatch(true);
        }

        String sp;
        String hotfix;
        String date;
        String time;
        String feature;
        private boolean isPatch = false;

        public boolean isPatch() {
            return isPatch;
        }

        public void setIsPatch(boolean patch) {
            isPatch = patch;
        }

        void setSp(String sp) {
            this.sp = sp;
            Matcher m;
            // The assignment inside the condition keeps the matcher for reading group 1. A missing
            // sp, or one without digits, gives 0, so such patches compare equal on sp.
            if (sp != null && (m = SP_NUMBER.matcher(sp)).find()) {
                cSp = Integer.valueOf(m.group(1));
            } else {
                cSp = 0;
            }
        }

        public void setHotfix(String hotfix) {
            this.hotfix = hotfix;
            // Only presence matters: any hotfix text becomes 1, and none becomes 0.
            cHotfix = hotfix != null ? 1 : 0;
        }

        public void setDate(String date, String time) {
            this.date = date;
            this.time = time;

            // date already includes the time part, so the h/m/s letters are replaced with colons
            // to fit FORMAT_DATETIME: "_10h5m3s" becomes "_10:5:3". A null date leaves cDate
            // unchanged, and a parse failure is rethrown unchecked.
            String ds = date;
            if (date != null) {
                try {
                    Date d;
                    if (time != null) {
                        ds = ds.replaceAll("([\\d]{1,2})h([\\d]{1,2})m([\\d]{1,2})s", "$1:$2:$3");
                        d = getSimpleDateFormat(FORMAT_DATETIME).parse(ds);
                    } else {
                        d = getSimpleDateFormat(FORMAT_DATE).parse(ds);
                    }
                    cDate = d.getTime();
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        public void setFeature(String feature) {
            this.feature = feature;
        }

        /**
         * These comparison keys are derived by the setters; compare reads them instead of the raw
         * strings.
         */
        Integer cSp;
        Integer cHotfix;
        Long cDate;

        public static String getTitle() {
            String v = (
                    fill("  name", 100) + "|" +
                            fill("  version", 20) + "|" +
                            fill("  snapshot", 10) + "|" +
                            fill("  patch", 10) + "|" +
                            fill("  sp name", 30) + "|" +
                            fill("  is hotfix", 30) + "|" +
                            fill("  date", 30) + "|" +
                            fill("  time", 30) + "|" +
                            fill("  feature", 30) + "|" +
                            fill("  path", 300) + "|" +
                            ""
            );
            // The dash line is as long as the header row, so it underlines every column.
            v = v + "\n" + fill("", v.length(), "-");
            return v;
        }

        @Override
        public String toString() {
            return (
                    fill("  " + getName(), 100) + "|" +
                            fill("  " + getVersion(), 20) + "|" +
                            fill("  " + isSnapshot(), 10) + "|" +
                            fill("  " + isPatch(), 10) + "|" +
                            fill("  " + sp, 30) + "|" +
                            fill("  " + hotfix, 30) + "|" +
                            fill("  " + date, 30) + "|" +
                            fill("  " + time, 30) + "|" +
                            fill("  " + feature, 30) + "|" +
                            fill("  " + getPath(), 300) + "|" +
                            ""
            );
        }
    }

    public static List<PatchInfo> analysePatch(List<String> jars) {
        List<PatchInfo> r = new ArrayList<PatchInfo>();
        for (String jar : jars) {
            r.add(toPatchInfo(jar));
        }
        clearLocal();
        return r;
    }

    public static List<PatchInfo> analysePatchFile(List<File> jars) {
        List<PatchInfo> r = new ArrayList<PatchInfo>();
        for (File jar : jars) {
            r.add(toPatchInfo(jar.getPath()));
        }
        clearLocal();
        return r;
    }

    private static PatchInfo toPatchInfo(String path) {
        // Patch parts are matched on the lower-cased file name without its directory or ".jar", so
        // "sp", "hotfix" and "feature" match in any case.
        String patchName = JarInfo.removeJarFix(JarInfo.getFileName(path.toLowerCase()));
        Matcher m = PATTERN_PATCH.matcher(patchName);
        PatchInfo patchInfo;
        if (m.find()) {
            String sp = m.group(1);
            String hotfix = m.group(2);
            String date = m.group(3);
            String time = m.group(4);
            String feature = m.group(5);

            patchInfo = new PatchInfo(sp, hotfix, date, time, feature);
            // setJarFile first parses the full name. setName then runs again on the name with the
            // patch suffix removed, so name, version and snapshot come from the cleaned name. If
            // the cleaned name has no version, the version from the first pass is kept.
            patchInfo.setJarFile(path);
            patchInfo.setName(patchName.replaceAll(PATCH_PT_REPC, ""));
        } else {
            patchInfo = new PatchInfo();
            patchInfo.setJarFile(path);
        }
        return patchInfo;
    }

    private static final ThreadLocal<Map<String, Object>> threadLocal = new ThreadLocal<>();

    private static SimpleDateFormat getSimpleDateFormat(String pattern) {
        // SimpleDateFormat is not thread-safe, so each thread keeps its own instances, keyed by
        // pattern string.
        Map<String, Object> cache = threadLocal.get();
        if (cache == null) {
            cache = new HashMap<>();
            threadLocal.set(cache);
        }

        SimpleDateFormat sdf = (SimpleDateFormat) cache.get(pattern);
        if (sdf == null) {
            sdf = new SimpleDateFormat(pattern);
            cache.put(pattern, sdf);
        }
        return sdf;
    }

    private static void clearLocal() {
        // Drops this thread's map, so the next batch builds new formatters.
        threadLocal.set(null);
    }

}
