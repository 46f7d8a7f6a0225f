/*
 * Helpers for JVM attach work. They give the file separator, find a running JVM whose display name
 * carries an "attach:" key, and make the JDK attach classes available by adding tools.jar to the
 * system class loader. They also call a no-argument method on a class by name. Class lookups go
 * through the current thread's context class loader, while loadJar adds URLs to the system class
 * loader.
 */
package com.tortalix.base.akso.boot.util;

import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VmUtil {

    public static Boolean skip = false;

    private static final String KEY_JAVA_HOME = "java.home";

    private static final String KEY_CLASS_PATH = "sun.boot.class.path";
    private static final String KEY_FILE_SEPARATOR = "file.separator";
    private static final String LIB_JRE = "jre";
    private static String fileSeparator;

    private static final String CHECK_CLASS = "com.sun.tools.attach.VirtualMachine";

    /**
     * Reads the property once and caches it, falling back to "/" when it is unset.
     */
    public static String getFileSeparator() {
        if (fileSeparator == null) {
            fileSeparator = System.getProperty(KEY_FILE_SEPARATOR);
            if (fileSeparator == null) {
                fileSeparator = "/";
            }
        }
        return fileSeparator;
    }

    /**
     * The attach classes must be loadable when this runs; loadToolsJar adds them when they are
     * missing.
     */
    public static List<VirtualMachineDescriptor> getListVMD() {
        return VirtualMachine.list();
    }

    /**
     * Captures the key after "attach:", so "attach:my-app" gives "my-app".
     */
    private final static Pattern FIND_ATTACH_KEY = Pattern.compile("attach:([\\w\\d\\-\\_]+)");

    /**
     * Returns the id of the first listed JVM whose key equals attachKey exactly. It returns null
     * for a null or empty key, or when nothing matches.
     */
    public static String findVmId(String attachKey) {
        if (attachKey == null || "".equals(attachKey)) {
            return null;
        }

        List<VirtualMachineDescriptor> vms = getListVMD();
        for (VirtualMachineDescriptor vmd : vms) {
            Matcher matcher = FIND_ATTACH_KEY.matcher(vmd.displayName());
            if (matcher.find()) {
                String vmKey = matcher.group(1);
                if (attachKey.equals(vmKey)) {
                    return vmd.id();
                }
            }

        }
        return null;

    }

    /**
     * Calls the protected URLClassLoader.addURL through reflection, so the jar's classes become
     * visible to the system class loader. This needs the system class loader to be a
     * URLClassLoader; otherwise the cast fails and is rethrown as RuntimeException. The finally
     * block restores the method's original accessibility flag.
     */
    public static void loadJar(File jarFile) throws MalformedURLException {

        if (!jarFile.exists()) {
            System.out.println("jar file not found.");
            return;
        }
        Method method = null;
        try {
            method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
        } catch (NoSuchMethodException | SecurityException e1) {
            e1.printStackTrace();
        }

        // 获取方法的访问权限
        boolean accessible = method.isAccessible();
        try {
            if (!accessible) {

                // 修改访问权限为可写
                method.setAccessible(true);
            }
            URLClassLoader classLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
            URL url = jarFile.toURI().toURL();

            method.invoke(classLoader, url);

        } catch (Exception e) {
            throw new RuntimeException("invoke error " + e.getMessage(), e);
        } finally {
            method.setAccessible(accessible);
        }
    }


    public static void loadToolsJar() throws MalformedURLException {
        String javaHome = System.getProperty(KEY_JAVA_HOME);

        // Skips all work when the context class loader already finds the attach API.
        if (existClass(CHECK_CLASS)) return;


        File jdkDir = new File(javaHome);


        // When java.home points at a bundled "jre" folder, its parent is taken as the JDK root. So
        // ".../jdk/jre" becomes ".../jdk", and tools.jar is then looked for at
        // ".../jdk/lib/tools.jar".
        if (javaHome.lastIndexOf(getFileSeparator() + LIB_JRE) > -1) {
            jdkDir = jdkDir.getParentFile();
        }
        String msg = jdkDir.toPath().toString() + " is not jdk";
        File binFile = new File(jdkDir, "bin");

        // A missing bin folder and a missing lib/tools.jar both raise the same "is not jdk"
        // message.
        if (!binFile.exists()) {
            throw new RuntimeException(msg);
        }

        File toolsJar = new File(jdkDir, "lib" + getFileSeparator() + "tools.jar");
        if (toolsJar.exists()) {
            System.out.println(toolsJar.toPath().toString());
            loadJar(toolsJar);
        } else {
            throw new RuntimeException(msg);
        }
    }

    /**
     * Loads the class by name and invokes its public no-argument method, inherited ones included.
     * A static method is invoked on null, and no instance is created.
     */
    public static Object doMethodWithNotParam(String className, String methodName) throws
            ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {

        Class clazz = loadClass(className);
        Method method = clazz.getMethod(methodName);
        Object v = null;
        if (!Modifier.isStatic(method.getModifiers())) {
            Constructor<?>[] constructors = clazz.getDeclaredConstructors();
            Constructor constructor = null;
            Class<?>[] paramTypes = null;
            if (constructors.length > 0) {
                // Keeps the constructor with the fewest parameters, taking the first one found on
                // ties; for (String, int) and (String) it picks (String).
                for (Constructor<?> c : constructors) {
                    Class<?>[] t = c.getParameterTypes();
                    if (paramTypes == null || paramTypes.length > t.length) {
                        constructor = c;
                        paramTypes = t;
                    }
                }
            }
            // The picked constructor may be private.
            constructor.setAccessible(true);
            if (paramTypes == null || paramTypes.length == 0) {
                v = constructor.newInstance();
            } else {
                // Every argument is passed as null, so new Object[1] calls the (String)
                // constructor with null.
                v = constructor.newInstance(new Object[paramTypes.length]);
            }
        }
        return method.invoke(v);
    }

    public static String toClassFileName(String className) {
        // "a.b.C" becomes "/a/b/C.class", a resource path rooted at the class path.
        return "/" + className.replaceAll("\\.", "/") + ".class";
    }

    private static Class loadClass(String className) throws ClassNotFoundException {
        return Thread.currentThread().getContextClassLoader().loadClass(className);
    }

    private static boolean existClass(String className) {
        try {
            loadClass(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
