/*
 * Checks that PatchUtil.analysePatch splits jar paths into name, version, sp, hotfix, date and
 * snapshot flag, and that sorting with PatchUtil.compare gives the expected order.
 */
package com.tortalix.base.akso.boot.util;

import com.tortalix.base.akso.boot.util.PatchUtil.PatchInfo;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class PatchUtilTest {

    @Test
    public void patchNamesAreReadAndSortedNewestFirst() {
        // The input is in mixed order, so the sort has to do the work.
        List<PatchInfo> infos = PatchUtil.analysePatch(Arrays.asList(
                "module/demo/foo-1.0-SNAPSHOT.jar",
                "module/demo/bar-2.0.patch.2026-01-05_11h0m0s.jar",
                "module/demo/foo-1.0.jar",
                "module/demo/bar-2.0.patch.sp2.hotfix.jar",
                "module/demo/bar-2.0.patch.2026-01-05_12h0m0s.jar",
                "module/demo/foo-1.1.jar",
                "module/demo/bar-2.0.patch.sp3.jar"));
        // as JarUrlBuilder.sort does
        Collections.sort(infos, PatchUtil::compare);

        List<String> rows = new ArrayList<>();
        for (PatchInfo info : infos) {
            // Absent sp, hotfix or date fields print as "null".
            rows.add(info.getName() + " " + info.getVersion() + " " + info.sp + " " + info.hotfix + " "
                    + info.date + " " + info.isSnapshot());
        }
        // For bar, sp3 comes before sp2 hotfix, sp patches come before dated ones, and 12h comes
        // before 11h. For foo, 1.1 comes before 1.0, and the release 1.0 comes before its
        // snapshot.
        assertEquals(Arrays.asList(
                "bar 2.0 sp3 null null false",
                "bar 2.0 sp2 hotfix null false",
                "bar 2.0 null null 2026-01-05_12h0m0s false",
                "bar 2.0 null null 2026-01-05_11h0m0s false",
                "foo 1.1 null null null false",
                "foo 1.0 null null null false",
                "foo 1.0 null null null true"), rows);
    }
}
