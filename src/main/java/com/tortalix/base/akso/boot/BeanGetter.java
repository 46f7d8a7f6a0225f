/*
 * Resolves a bean from a class name: the SpringContextUtil helper and the named class are both
 * loaded through the thread's context class loader, then the helper's static getBean(Class) is
 * invoked reflectively with a null receiver.
 */
package com.tortalix.base.akso.boot;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class BeanGetter {
    static Object getBean(String beanName) throws NoSuchMethodException, ClassNotFoundException, InvocationTargetException, IllegalAccessException {
        // 通过SpringContextUtil按类型获取bean

        Class<?> springContextUtilClass = Thread.currentThread().getContextClassLoader().loadClass("com.tortalix.base.akso.utils.spring.SpringContextUtil");

        // Throws ClassNotFoundException when the current context loader cannot see this name.
        Class<?> beanClass = Thread.currentThread().getContextClassLoader().loadClass(beanName);

        Method getBeanMethod = springContextUtilClass.getDeclaredMethod("getBean", new Class[]{Class.class});

        return getBeanMethod.invoke(null,new Object[]{beanClass});
    }
}
