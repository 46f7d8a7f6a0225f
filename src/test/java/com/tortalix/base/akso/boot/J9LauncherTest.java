/*
 * Runs J9Launcher end to end, one child JVM for each launch, and checks the merged console output
 * of that child. Each test copies the home tree that the build leaves in target/stub-home into a
 * JUnit temporary folder, adds one-entry jars with writeJar, then calls launch with -D properties
 * and program arguments. Assertions match on text printed by the launcher or by the application it
 * loads, and check the order of lines with indexOf. All paths are relative, so the tests expect to
 * run from the project root after target/classes and target/stub-home exist.
 */
package com.tortalix.base.akso.boot;

import com.tortalix.base.akso.boot.util.ResourceUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Starts the launcher as a user does, one child JVM a launch (it keeps static state), on copies of
 * the stand-in home that the build makes in target/stub-home.
 */
public class J9LauncherTest {

    /**
     * Relative to a home; the launched application prints its class path, so this path must show
     * up in the output.
     */
    private static final String STUB_JAR = "framework/akso-framework-stub-1.0.jar";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainStartsTheApplicationOnTheHome() throws Exception {
        File home = copyStubHome("home");
        // Puts a jar named winning-akso-redis into the framework folder, so the test can check
        // that -DdisableRedis keeps it out of the printed class path.
        Files.copy(new File(home, STUB_JAR).toPath(), new File(home, "framework/winning-akso-redis-1.0.jar").toPath());
        // Two modules are present but only -Dmodule=a is given, so a must be loaded and b left
        // out.
        writeJar(new File(home, "module/a/a-1.0.jar"), "com/tortalix/a/A.class", "a");
        writeJar(new File(home, "module/b/b-1.0.jar"), "com/tortalix/b/B.class", "b");
        // A jar outside the home, named only in libs.txt, which reaches the launcher through
        // -DlibListFile; it is expected on the class path as its file URI.
        File lib = writeJar(tmp.newFolder("lib").toPath().resolve("lib-1.0.jar").toFile(), "com/tortalix/lib/L.class", "l");
        File libList = tmp.newFile("libs.txt");
        Files.write(libList.toPath(), lib.getPath().getBytes(StandardCharsets.UTF_8));

        String out = launch(Arrays.asList("-DbaseHome=" + home, "-DdisableRedis", "-Dwinning.appid=x", "-Dmodule=a",
                "-DlibListFile=" + libList), "hello", "world");

        assertTrue(out, out.contains("stand-in application started, args: [hello, world]"));
        // The cache message must come before the end of class loader set-up, which must come
        // before the application starts.
        assertTrue(out, out.indexOf("cache set to path") < out.indexOf("setup classloader end use"));
        assertTrue(out, out.indexOf("setup classloader end use") < out.indexOf("stand-in application started"));
        assertTrue(out, out.contains("app.id: x"));
        assertTrue(out, out.contains(STUB_JAR));
        assertFalse(out, out.contains("winning-akso-redis"));
        assertTrue(out, out.contains("module/a/a-1.0.jar"));
        assertFalse(out, out.contains("module/b/b-1.0.jar"));
        assertTrue(out, out.contains(lib.toURI().toString()));
    }

    @Test
    public void mainWithoutBaseHomeFails() throws Exception {
        // With no properties there is no baseHome, and the launcher must report it and never start
        // the application.
        String out = launch(new ArrayList<String>());
        assertTrue(out, out.contains("base home can't be null"));
        assertFalse(out, out.contains("stand-in application started"));
    }

    @Test
    public void printListsThePackagesOfTheHome() throws Exception {
        File home = copyStubHome("home");
        // Its entry com/tortalix/demo/A.class is expected to be listed as the package
        // com.tortalix.demo.
        writeJar(new File(home, "module/demo/demo-1.0.jar"), "com/tortalix/demo/A.class", "a");

        String out = launch(Arrays.asList("-Dmode=print", "-DbaseHome=" + home));

        assertTrue(out, out.contains("check package lv4:"));
        assertTrue(out, out.contains("com.tortalix.base.akso -> "));
        assertTrue(out, out.contains("com.tortalix.demo -> "));
        assertFalse(out, out.contains("stand-in application started"));
    }

    @Test
    public void compareListsTheDifferencesOfTwoHomes() throws Exception {
        File a = copyStubHome("a");
        writeJar(new File(a, "module/demo/demo-1.0.jar"), "com/tortalix/demo/A.class", "a");
        File b = copyStubHome("b");
        // The same entry with other bytes makes demo differ between the homes, while extra exists
        // only in b and so is expected as "ch++". Nothing is only in a, so no "bh++" line should
        // appear, and the unchanged framework package should not be listed.
        writeJar(new File(b, "module/demo/demo-1.0.jar"), "com/tortalix/demo/A.class", "other");
        writeJar(new File(b, "module/extra/extra-1.0.jar"), "com/tortalix/extra/E.class", "e");

        String out = launch(Arrays.asList("-Dmode=compare", "-DbaseHome=" + a, "-DcompareHome=" + b));
        assertTrue(out, out.contains("have different in check package lv4"));
        assertTrue(out, out.contains("diff com.tortalix.demo -> "));
        assertTrue(out, out.contains("ch++ com.tortalix.extra -> "));
        assertFalse(out, out.contains("bh++"));
        assertFalse(out, out.contains("com.tortalix.base.akso ->"));

        // An exact copy of a must give no diff, bh++ or ch++ line.
        File same = copy(a.toPath(), tmp.getRoot().toPath().resolve("same")).toFile();
        out = launch(Arrays.asList("-Dmode=compare", "-DbaseHome=" + a, "-DcompareHome=" + same));
        assertFalse(out, out.contains("diff ") || out.contains("bh++") || out.contains("ch++"));

        out = launch(Arrays.asList("-Dmode=compare", "-DprintAll=true", "-DbaseHome=" + a, "-DcompareHome=" + b));
        // With printAll both homes are listed. The -1 limit keeps trailing empty parts, so two
        // headers give three parts and a count of 2.
        assertEquals(out, 2, out.split("check package lv4:", -1).length - 1);
        assertTrue(out, out.contains("com.tortalix.extra -> "));
        assertFalse(out, out.contains("diff "));
    }

    private File copyStubHome(String name) throws IOException {
        return copy(Paths.get("target", "stub-home"), tmp.getRoot().toPath().resolve(name)).toFile();
    }

    private static Path copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Files.walk gives a directory before its contents, and copying a directory
                // creates an empty one, so parents exist before their files. The root relativizes
                // to "" and maps to the target itself, which must not exist yet, because
                // Files.copy without options fails on an existing target.
                Files.copy(path, to.resolve(from.relativize(path).toString()));
            }
        }
        return to.toAbsolutePath();
    }

    private static File writeJar(File jar, String entry, String content) throws IOException {
        // Creates folders such as module/a, which the copied home may not have.
        jar.getParentFile().mkdirs();
        try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar))) {
            jos.putNextEntry(new ZipEntry(entry));
            jos.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return jar;
    }

    private static String launch(List<String> properties, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-cp");
        // Only the launcher classes go on the class path; the application classes must come from
        // the home.
        command.add(new File("target/classes").getAbsolutePath());
        // Properties go before the main class so they become system properties of the child; args
        // go after it, as program arguments.
        command.addAll(properties);
        command.add(J9Launcher.class.getName());
        command.addAll(Arrays.asList(args));
        // Merges stderr into stdout, so error messages are part of the returned text.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] out;
        try (InputStream is = process.getInputStream()) {
            // Reads until the child closes its output; the wait below is then bounded to 60
            // seconds.
            out = ResourceUtil.readResources(is);
        }
        assertTrue("launcher did not end", process.waitFor(60, TimeUnit.SECONDS));
        return new String(out, StandardCharsets.UTF_8);
    }
}
