/*
 * Runs the check utility inside application class loaders built from home directories given as
 * system properties. show builds one loader from baseHome and prints its package report. compare
 * builds a loader for baseHome, then resets and builds a second one for compareHome. With printAll
 * it prints each report; otherwise it collects each side's package-to-md5 map and prints a
 * difference listing. Each side's loader is installed as the thread's context loader before that
 * side's utility calls run.
 */
package com.tortalix.base.akso.boot;

import com.tortalix.base.akso.boot.classloader.MainClassLoader;
import com.tortalix.base.akso.boot.util.VmUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

class BootCompare {

    static void show() throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        // This flag is set before buildClassLoader because the jar URL list is collected while the
        // loader is built.
        JarUrlBuilder.setNeedTmpAndLogXml(true);
        String bh = System.getProperty("baseHome");
        buildClassLoader(bh);

        VmUtil.doMethodWithNotParam("com.tortalix.base.akso.utils.check.AppCheckUtil", "printWinningPackage");
    }

    static void compare() throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        JarUrlBuilder.setNeedTmpAndLogXml(true);
        String bh = System.getProperty("baseHome");
        String ch = System.getProperty("compareHome");
        // Boolean.valueOf yields true only for "true" in any case, so an absent or misspelled
        // property selects the md5 diff path.
        Boolean printAll = Boolean.valueOf(System.getProperty("printAll"));
        if (printAll == null) {
            printAll = false;
        }
        Map<String, String> bhMap = null;
        Map<String, String> chMap = null;

        buildClassLoader(bh);
       if (printAll) {
            printCheck();
        }else{
            bhMap = getAllMd5();
        }

        // Clears the check utility's state and the baseHome loader so that compareHome is loaded
        // into a fresh loader.
        reset();
        buildClassLoader(ch);
      if (printAll) {
            printCheck();
        }else{
            chMap = getAllMd5();
        }


        if (!printAll) {
            if (bhMap != null && chMap != null) {
                // The "!!md5" entry holds the digest of the whole checked set. Removing it leaves
                // only per-package entries for the loops below, and its absence on either side
                // aborts the comparison.
                String bhMd5 = bhMap.remove("!!md5");
                String chMd5 = chMap.remove("!!md5");
                if (bhMd5 == null) {
                    throw new RuntimeException(bh + "目录没计算完整md5");
                }
                if (chMd5 == null) {
                    throw new RuntimeException(ch + "目录没计算完整md5");
                }
                StringBuffer sb = new StringBuffer();
                // Per-package lines are built only when the whole-set digests differ; equal
                // digests print an empty line.
                if (!bhMd5.equals(chMd5)) {
                    sb.append(bh).append(" and ").append(ch).append(" have different in check package lv" + getLv()).append(":\n");
                    for (Map.Entry<String, String> bhEntry : bhMap.entrySet()) {
                        String pg = bhEntry.getKey();
                        String bhPgMd5 = bhEntry.getValue();
                        // Matched packages are removed from chMap, so the second loop sees only
                        // packages that exist under compareHome alone. For example, bh {a:1, b:2}
                        // and ch {a:1, c:3} give "bh++ b" and then "ch++ c".
                        String chPgMd5 = chMap.remove(pg);
                        if (chPgMd5 == null) {
                            sb.append("bh++ ").append(pg).append(" -> bh:").append(bhPgMd5).append("\n");
                            continue;
                        }
                        if (!bhPgMd5.equals(chPgMd5)) {
                            sb.append("diff ").append(pg).append(" -> bh:").append(bhPgMd5).append(" , ch:").append(chPgMd5).append("\n");
                        }
                    }
                    for (Map.Entry<String, String> chEntry : chMap.entrySet()) {
                        String pg = chEntry.getKey();
                        String chPgMd5 = chEntry.getValue();

                        sb.append("ch++ ").append(pg).append(" -> ch:").append(chPgMd5).append("\n");
                    }
                }

                System.out.println(sb.toString());
            }
        }

    }

    private static void reset() throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        resetRss();
        MainClassLoader.reset();
    }


    private static void buildClassLoader(String home) {
        MainClassLoader mcl = ClassLoaderBuilder.getMainClassLoaderInstance(home);
        Thread.currentThread().setContextClassLoader(mcl);
    }

    private static Integer getLv() throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        return (Integer) VmUtil.doMethodWithNotParam("com.tortalix.base.akso.utils.check.AppCheckUtil", "getCheckLv");
    }

    private static Map<String, String> getAllMd5() throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        return (Map<String, String>) VmUtil.doMethodWithNotParam("com.tortalix.base.akso.utils.check.AppCheckUtil", "getLvMd5");
    }

    private static void printCheck() throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
       VmUtil. doMethodWithNotParam("com.tortalix.base.akso.utils.check.AppCheckUtil", "printWinningPackage");
    }

    /**
     * Any failure is swallowed, including the utility class not being loadable, so
     * MainClassLoader.reset still runs afterward.
     */
    private static void resetRss() {
        try {
            VmUtil.doMethodWithNotParam("com.tortalix.base.akso.utils.check.AppCheckUtil", "reset");
        } catch (Throwable t) {
            //ignore
        }
    }
}
