/*
 * Starts a child JVM that runs Waiter with the argument "attach:" plus a random key, reads the pid
 * the child prints, and expects VmUtil.findVmId(key) to return that pid.
 */
package com.tortalix.base.akso.boot.util;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class VmUtilTest {

    /**
     * The child JVM: prints its pid, then waits until its input closes.
     */
    public static class Waiter {
        public static void main(String[] args) throws Exception {
            // The part before '@' of the runtime name, which on common JVMs is the pid.
            System.out.println(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
            System.out.flush();
            // Blocks on stdin to keep the JVM alive while the test looks it up; destroy ends it.
            System.in.read();
        }
    }

    @Test
    public void findVmIdFindsTheJvmStartedWithTheAttachKey() throws Exception {
        // A random key, so that no other JVM on the machine matches.
        String key = UUID.randomUUID().toString();
        Process child = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin" + File.separator + "java").getPath(),
                "-cp", new File("target/test-classes").getAbsolutePath(), Waiter.class.getName(), "attach:" + key).start();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(child.getInputStream(), StandardCharsets.UTF_8));
            // Waits until the child has printed, so the JVM is running before the lookup.
            String pid = reader.readLine();
            assertNotNull(pid);

            assertEquals(pid, VmUtil.findVmId(key));
            assertNull(VmUtil.findVmId(""));
        } finally {
            // Runs in finally, so the child does not outlive a failed assertion.
            child.destroy();
        }
    }
}
