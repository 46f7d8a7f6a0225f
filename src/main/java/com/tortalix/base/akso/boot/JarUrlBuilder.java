/*
 * Builds the ordered classpath URL array for the application class loader from a base directory
 * and several system properties. getAllUrls collects entries in a fixed order: a cache directory,
 * development class paths, an optional temp directory holding a generated logback.xml, the
 * property directory, development library paths, profile jars and resources, and then the main,
 * patch, common, framework and module jar folders. Development, patch and module jars are analysed
 * by PatchUtil and reordered with PatchUtil.compare before they are added. Names registered
 * through addExcludeJarName are removed by substring match at the end, so that call and
 * setNeedTmpAndLogXml must come before getAllUrls to take effect.
 */
package com.tortalix.base.akso.boot;

import com.tortalix.base.akso.boot.util.PatchUtil;
import com.tortalix.base.akso.boot.util.PatchUtil.PatchInfo;
import com.tortalix.base.akso.boot.util.ResourceUtil;
import com.tortalix.base.akso.boot.util.VmUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringBufferInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class JarUrlBuilder {
    /**
     * When true, getAllUrls adds a fresh temp directory containing a console logback.xml right
     * after the development class paths.
     */
    private static Boolean needTmpAndLogXml = false;
    /**
     * Static, shared substrings that filterFiles matches against every collected file or directory
     * name.
     */
    private static  List<String> excludeJarNames = new ArrayList<String>();

    static void addExcludeJarName(String jarName){
        excludeJarNames.add(jarName);
    }

    /**
     * The order of the additions below is the order of the returned URLs, so the cache,
     * development paths and property directory come before packaged jars. Missing main, patch,
     * common, framework or module directories abort with a RuntimeException, because findAllJar
     * and getModules reject absent directories.
     */
    static URL[] getAllUrls(File base) {
        List<File> all = new ArrayList<File>();
        // Parsed once so that the cache location and the profile jars use the same list.
        String[] profileNames = getProfileNames();
        appendCache(all, base, profileNames);
        appendDevelopPath(all);

        if (needTmpAndLogXml) {
            all.add(getTmpDir());
        }
        appendProperty(all, base);
        appendDevelopBizPath(all);

        all.addAll(getProfile(base, profileNames));
        all.addAll(getMainJars(base));
        all.addAll(getPatch(base));
        all.addAll(getCommonJars(base));
        all.addAll(getAksoJars(base));
        all.addAll(getModules(base));

        return toURLS(filterFiles(all));
    }

    private static final String FALSE = "flase";
    private static final String TRUE = "true";

    /**
     * Picks the cache path in priority order: profile/<first profile>/cache under base, else
     * cache/<appid> from winning.appid or app.id, else a random UUID directory under base. For
     * example, aksoProfile "dev,test" gives base/profile/dev/cache.
     */
    private static void appendCache(List<File> all, File base, String[] profileNames) {
        String pf = null;
        File cacheDir = null;
        if (profileNames != null && profileNames.length > 0) {
            pf = "profile" + VmUtil.getFileSeparator() + profileNames[0] + VmUtil.getFileSeparator() + "cache";
        }

        if (pf == null || "".equals(pf)) {
            String appid = System.getProperty("winning.appid");
            if(appid == null){
                appid = System.getProperty("app.id");
            }
            if (appid != null) {
                pf = "cache" + VmUtil.getFileSeparator() + appid;
            }
        }

        if (pf == null || "".equals(pf)) {
            pf = UUID.randomUUID().toString();
        }

        cacheDir = new File(base, pf);
        // If the directory cannot be created, a random directory under java.io.tmpdir is used
        // instead.
        if (!cacheDir.exists()) {//如果创建缓持目录失败则创建临时目录
            if (!cacheDir.mkdirs()) {
                File tmp = new File(System.getProperty("java.io.tmpdir"));
                cacheDir = new File(tmp, UUID.randomUUID().toString());
                cacheDir.mkdirs();
            }
        }

        // Only an existing directory is added, so when both mkdirs calls fail no cache entry is
        // added.
        if (cacheDir.exists()) {
            all.add(cacheDir);
            System.out.println("cache set to path" + cacheDir);
        }
    }

    @SuppressWarnings("Since15")
    private static void appendDevelopBizPath(List<File> all) {
        // libListFile names a file whose content is a comma-separated list of paths; read errors
        // are printed and the list is skipped.
        String bizFilePath = System.getProperty("libListFile");
        if(bizFilePath != null && !"".equals(bizFilePath)) {
            File bizFile = new File(bizFilePath);
            if(bizFile.exists()){
                FileInputStream fis = null;
                try{
                    fis = new FileInputStream(bizFile);
                    byte[] bytes = ResourceUtil.readResources(fis);

                    if (bytes != null && bytes.length > 0) {
                        // new String(bytes) decodes with the platform default charset.
                        appendPaths(all, new String(bytes), "develop biz lib");
                    }
                }catch (IOException e){
                    System.out.println("load biz depends lib error:" + e.getMessage());
                    e.printStackTrace();
                }finally {
                    ResourceUtil.shutdown(fis);
                }
            }
        }
    }

    private static List<File> getPatch(File base) {
        // Patch jars are reordered by PatchUtil analysis rather than kept in directory listing
        // order.
        List<File> patchJars = findAllJar(base, VmUtil.getFileSeparator() + "patch");
        sortFile(patchJars, "patch");

        return patchJars;
    }

    /**
     * Matches runs of word characters and hyphens, so any other character separates names; "dev,
     * qa-1" yields "dev" and "qa-1".
     */
    private static final Pattern PROFILE_PATTERN = Pattern.compile("([\\w\\-\\d\\_]+)");

    private static String[] getProfileNames() {
        String pf = System.getProperty("aksoProfile");
        if (pf != null && !"".equals(pf)) {
            List<String> pfArray = new ArrayList<String>();
            Matcher matcher = PROFILE_PATTERN.matcher(pf);
            while (matcher.find()) {
                String name = matcher.group(1);
                pfArray.add(name);
            }

            return pfArray.toArray(new String[0]);
        }

        // An empty array makes appendCache skip the profile path and getProfile add nothing.
        return new String[0];
    }

    /**
     * For each profile in the given order, adds the non-hidden regular .jar files of
     * profile/<name>/jar, then the profile/<name>/resources directory itself. Jar order inside a
     * folder follows listFiles, which is unspecified.
     */
    private static List<File> getProfile(File base, String[] profileNames) {
        File profileDir = new File(base, "profile");
        List<File> profileJars = new ArrayList<File>();

        if (profileDir.exists()) {
            if (profileNames.length > 0) {
                for (String profileName : profileNames) {
                    File pfBase = new File(profileDir, profileName);
                    // java.io.File turns the leading separator of the child into a relative path,
                    // so this still resolves under pfBase.
                    File pfJarDir = new File(pfBase, VmUtil.getFileSeparator() + "jar");
                    File pfResourceDir = new File(pfBase, VmUtil.getFileSeparator() + "resources");

                    if (pfJarDir.exists()) {
                        File[] files = pfJarDir.listFiles();
                        for (File file : files) {
                            if (file.exists() && !file.isHidden() && file.isFile() && file.getName().endsWith(".jar")) {
                                profileJars.add(file);
                            }
                        }
                    }

                    if (pfResourceDir.exists()) {
                        profileJars.add(pfResourceDir);
                    }
                }
            }
        }

        return profileJars;
    }

    /**
     * Walks backwards so that remove(i) never shifts entries not yet visited. The match is by
     * substring and also applies to directories: an exclude of "log4j" removes both
     * "log4j-1.2.jar" and a folder named "log4j-conf". The list is changed in place.
     */
    private static List<File> filterFiles(List<File> files) {
        if(excludeJarNames.size()>0) {
            for (int i = files.size() - 1; i >= 0; i--) {
                String fileName = files.get(i).getName();
                for (String excludeJarName : excludeJarNames) {
                    if (fileName.indexOf(excludeJarName) > -1) {
                        files.remove(i);
                        break;
                    }
                }
            }
        }

        return files;
    }

    private static URL[] toURLS(List<File> files) {
        URL[] urls = new URL[files.size()];
        // i advances only after a successful conversion, and any failure aborts the whole build.
        for (int i = 0; i < files.size(); ) {
            File file = files.get(i);
            try {
                urls[i++] = file.toURI().toURL();
            } catch (MalformedURLException e) {
                throw new RuntimeException("file " + file.getPath() + " to url error:" + e.getMessage(), e);
            }
        }

        return urls;
    }

    /**
     * Replaces the list contents in place with the PatchUtil-sorted order, so the caller's
     * reference sees the new order. An empty list is left as it is.
     */
    private static void sortFile(List<File> files, String title) {
        List<PatchInfo> infos;
        if (files.size() > 0) {
            infos = PatchUtil.analysePatchFile(files);
            sort(infos);
            showModuleTable(infos, title);
            files.clear();
            files.addAll(toFile(infos));
        }
    }

    private static void appendPaths(List<File> all, String paths, String title) {
        // Entries are used exactly as given, without trimming, and paths that do not exist are
        // silently dropped.
        String[] developPathArray = paths.split(",");
        List<File> existing = new ArrayList<File>();
        for (String path : developPathArray) {
            File file = new File(path);
            if (file.exists()) {
                existing.add(file);
            }
        }

        sortFile(existing, title);
        all.addAll(existing);
    }

    private static void appendDevelopPath(List<File> all) {
        // projectHome holds comma-separated development class directories.
        String developPaths = System.getProperty("projectHome");
        if (developPaths != null) {
            appendPaths(all, developPaths, "develop class");
        }
    }

    private static void appendProperty(List<File> all, File base) {
        File propertyDir = getPropertyDir(base);
        if (propertyDir != null) {
            all.add(propertyDir);
        }
    }

    /**
     * If the module property is unset, every non-hidden subdirectory of base/module is loaded. If
     * it is set to "", no module is loaded. If it is "a,b", only the subdirectories named a or b
     * are loaded.
     */
    private static List<File> getModules(File base) {
        String loadModules = System.getProperty("module");
        boolean isModuleMode = false;
        Set<String> loadModuleNames = new HashSet<String>();
        List<File> moduleJars = null;
        if (loadModules != null) {
            isModuleMode = true;
            if (loadModules.length() > 0) {
                String[] names = loadModules.split(",");
                for (String name : names) {
                    loadModuleNames.add(name);
                }
            }
        }

        File baseModule = new File(base, VmUtil.getFileSeparator() + "module");
        if (baseModule.exists() && baseModule.isDirectory()) {
            File[] files = baseModule.listFiles();
            moduleJars = new ArrayList<>();
            for (File file : files) {
                if (file.isDirectory() && !file.isHidden()) {
                    // without the module property every module is loaded
                    if (loadModuleNames.size() <= 0 && !isModuleMode || loadModuleNames.contains(file.getName())) {
                        System.out.println("loader module: " + file.getName());
                        // Collects only the .jar files directly inside the module folder, not
                        // those in nested folders.
                        List<File> jars = findAllJar(file);
                        System.out.println("---- loaded jar:" + jars.size());
                        moduleJars.addAll(jars);
                    }
                }
            }

            // Jars of all selected modules are analysed and sorted together, not module by module.
            List<PatchInfo> infos = PatchUtil.analysePatchFile(moduleJars);
            //处理单模块多个jar使用一个jar内容的问题
            if (isLoadOneJarJarOnly()) {
                infos = filterPatchOneModule(infos);
            }

            sort(infos);
            showModuleTable(infos, "module");
            moduleJars.clear();
            // Rebinds to a new list built from the sorted PatchInfo entries.
            moduleJars = toFile(infos);
        } else {
            // A missing or non-directory module folder stops startup.
            throw new RuntimeException("module directory " + baseModule.getPath() + " is empty");
        }

        return moduleJars;
    }

    /**
     * Sorts in place using PatchUtil.compare; package-visible so other boot classes share the same
     * ordering.
     */
    static void sort(List<PatchInfo> pp) {
        Collections.sort(pp, PatchUtil::compare);
    }

    private static void showModuleTable(List<PatchInfo> pp, String title) {
        // Any value, even an empty one, turns the table on.
        Boolean isShowModuleTable = System.getProperty("showModuleTable") != null;
        if (isShowModuleTable) {
            System.out.println("\n\n\n---- show analyse " + title + "  -------");
            String header = PatchInfo.getTitle();
            // Prints a dash line as wide as the header.
            System.out.println(PatchUtil.fill("", header.length(), "-"));
            System.out.println(header);
            for (PatchInfo patchInfo : pp) {
                System.out.println(patchInfo);
            }
        }
    }

    private static List<File> toFile(List<PatchInfo> pp) {
        List<File> files = new ArrayList<>();
        for (int i = 0; i < pp.size(); i++) {
            files.add(pp.get(i).getFile());
        }

        return files;
    }

    private static boolean isLoadOneJarJarOnly() {
        String oneJarOnly = System.getProperty("oneJarOnly");
        // True for "true" in any case or for an empty value, which is what -DoneJarOnly without a
        // value sets; unset or any other value gives false.
        if ("true".equalsIgnoreCase(oneJarOnly) || "".equals(oneJarOnly)) {
            return true;
        }
        return false;
    }

    /**
     * The first loop empties the input list while grouping the entries by PatchInfo name. For each
     * name, the entry that PatchUtil.compare ranks first is then appended. For example, two jars
     * with the same name "a" leave only one of them.
     */
    private static List<PatchInfo> filterPatchOneModule(List<PatchInfo> patchInfos) {
        Map<String, List<PatchInfo>> patchMap = new HashMap<>();
        for (int i = patchInfos.size() - 1; i >= 0; i--) {
            PatchInfo patchInfo = patchInfos.get(i);
            patchInfos.remove(i);
            String pName = patchInfo.getName();
            List<PatchInfo> list = patchMap.get(pName);
            if(list == null){
                list = new ArrayList<>();
                patchMap.put(pName, list);
            }
            list.add(patchInfo);
        }

        for (int i = patchInfos.size() - 1; i >= 0; i--) {
            PatchInfo patchInfo = patchInfos.get(i);
            String pName = patchInfo.getName();
            if(patchMap.containsKey(pName)){
                List<PatchInfo> list = patchMap.remove(pName);
                Collections.sort(list, PatchUtil::compare);
                patchInfos.set(i, list.get(0));
            }
        }

        // Appended entries follow HashMap iteration order, which is why getModules sorts the
        // result again.
        for (Map.Entry<String, List<PatchInfo>> stringListEntry : patchMap.entrySet()) {
            List<PatchInfo> list = stringListEntry.getValue();
            Collections.sort(list, PatchUtil::compare);
            patchInfos.add(list.get(0));
        }
        return patchInfos;
    }

    private static List<File> getAksoJars(File base) {
        return findAllJar(base, VmUtil.getFileSeparator() + "framework");
    }

    /**
     * Returns null when the folder is absent, hidden or not a directory, and appendProperty then
     * skips it.
     */
    private static File getPropertyDir(File base) {
        File property = new File(base, VmUtil.getFileSeparator() + "property");
        if (property.exists() && property.isDirectory()) {
            if (!property.isHidden()) {
                return property;
            }
        }

        return null;
    }

    /**
     * Takes the top-level entries whose path ends in ".jar", ignoring case. Unlike getProfile, it
     * does not check for hidden files or regular files.
     */
    private static List<File> findAllJar(File path) {
        List<File> jars = new ArrayList<File>();
        if (path.exists() && path.isDirectory()) {
            File[] files = path.listFiles();
            if (files.length > 0) {
                for (File file : files) {
                    String fileName = file.getPath();
                    if (fileName.toLowerCase().endsWith(".jar")) {
                        jars.add(file);
                    }
                }
            }
        } else {
            throw new RuntimeException("directory " + path + " does not exist");
        }

        return jars;
    }

    private static List<File> getMainJars(File base) {
        return findAllJar(base, VmUtil.getFileSeparator() + "main");
    }

    private static List<File> getCommonJars(File base) {
        return findAllJar(base, VmUtil.getFileSeparator() + "common");
    }

    /**
     * The tag path starts with a separator, but File(parent, child) still resolves it under base.
     */
    private static List<File> findAllJar(File base, String tagPath) {
        return findAllJar(new File(base, tagPath));
    }

    /**
     *
     * @return 新建的临时目录，其中写入了日志配置
     */
    private static File getTmpDir() {
        // A new UUID-named directory is created under java.io.tmpdir on every call.
        File tmpDir = new File(new File(System.getProperty("java.io.tmpdir")), UUID.randomUUID().toString());
        if(!tmpDir.mkdirs()){
            throw new RuntimeException("不能创建临时目录");
        }

        makeLogConfig(tmpDir);

        return tmpDir;
    }

    private static void makeLogConfig(File logDir){
        // The configuration sends every logger at info level and above to the console, with time,
        // level, logger name and message.
        String logxml = "<configuration><appender name=\"STDOUT\" class=\"ch.qos.logback.core.ConsoleAppender\"><encoder class=\"ch.qos.logback.classic.encoder.PatternLayoutEncoder\"><Pattern>%d{HH:mm:ss.SSS} " +
                "%-5level %logger{80} - %msg%n</Pattern></encoder></appender><root level=\"info\"><appender-ref ref=\"STDOUT\"/></root></configuration>";
        File loabackFIle = new File(logDir, "logback.xml");
        FileOutputStream fos = null;
        StringBufferInputStream sbis = null;
        try {
            // createNewFile returns false if the file already exists, and the stream below
            // overwrites it anyway.
            loabackFIle.createNewFile();
            fos = new FileOutputStream(loabackFIle);
            // StringBufferInputStream keeps only the low eight bits of each char, which is enough
            // here because the configuration text is plain ASCII.
            sbis = new StringBufferInputStream(logxml);
            ResourceUtil.copy(sbis, fos, 1024);
        } catch (FileNotFoundException e) {
            // Write errors are only printed, so the temp directory can end up on the classpath
            // without a complete logback.xml.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            ResourceUtil.shutdown(fos);
            ResourceUtil.shutdown(sbis);
        }
    }

    /**
     * Must be called before getAllUrls; the flag is static and shared by all callers.
     */
    static void setNeedTmpAndLogXml(Boolean needTmpAndLogXml) {
        JarUrlBuilder.needTmpAndLogXml = needTmpAndLogXml;
    }
}
