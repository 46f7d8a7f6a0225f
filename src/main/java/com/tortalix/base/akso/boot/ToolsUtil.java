/*
 * Calls helper classes that are reachable only through the main class loader, using reflection.
 * Each call loads the named class through MainClassLoader.getMainClassLoader(), looks up a public
 * method by name and parameter types, and invokes it as a static method with a null target.
 * Results are cast without checks, and reflection failures reach the caller as checked exceptions.
 */
package com.tortalix.base.akso.boot;

import com.tortalix.base.akso.boot.classloader.MainClassLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

class ToolsUtil {
    /**
     * Calls the static SpringResourceUtil.searchResources(String) and returns its raw List.
     */
    static List searchResources(String loaderLocations) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException, ClassNotFoundException {
        Method method = getResourceUtilMethod("searchResources", new Class[]{String.class});
        return (List) method.invoke(null, loaderLocations);
    }

    static Class getCLass(String className) throws ClassNotFoundException {
        // Loads the class through the main class loader rather than the loader of this class, so
        // the class is resolved from the built classpath.
        return MainClassLoader.getMainClassLoader().loadClass(className);
    }

    static <T> List<Class<T>> searchWithInterface(String loaderLocations, Class<T> interFaceClass) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException, ClassNotFoundException {
        Method method = getResourceUtilMethod("searchWithInterface", new Class[]{String.class, Class.class});
        // The cast is unchecked, so the element types are not verified until they are used.
        return (List<Class<T>>) method.invoke(null, loaderLocations, interFaceClass);
    }

    static Method getResourceUtilMethod(String name, Class[] paramTypes) throws NoSuchMethodException, ClassNotFoundException {
        // The method is looked up again on every call; nothing is cached.
        return getMethod("com.tortalix.base.akso.utils.spring.SpringResourceUtil", name, paramTypes);
    }

    static Method getMethod(String className, String name, Class[] paramTypes) throws ClassNotFoundException, NoSuchMethodException {
        return getMethod(getCLass(className), name, paramTypes);
    }

    static Method getMethod(Class clazz, String name, Class[] paramTypes) throws ClassNotFoundException, NoSuchMethodException {
        // Class.getMethod finds only public methods, including inherited ones.
        return clazz.getMethod(name, paramTypes);
    }

    static <T> Map<String, T> getBeans(Class<T> interfaceClass) throws NoSuchMethodException, ClassNotFoundException, InvocationTargetException, IllegalAccessException {
        // Calls the static SpringContextUtil.getBeans(Class) and returns the result as a map keyed
        // by String.
        Method method = ToolsUtil.getMethod("com.tortalix.base.akso.utils.spring.SpringContextUtil", "getBeans", new Class[]{Class.class});
        return (Map<String, T>) method.invoke(null, interfaceClass);
    }

    static <T> T getBean(Class<T> interfaceClass) throws NoSuchMethodException, ClassNotFoundException, InvocationTargetException, IllegalAccessException {
        Method method = ToolsUtil.getMethod("com.tortalix.base.akso.utils.spring.SpringContextUtil", "getBean", new Class[]{Class.class});
        // The unchecked cast means a wrong result type fails only where the caller uses the value.
        return (T) method.invoke(null, interfaceClass);
    }
}
