// Stand-in for the application that the launcher loads from -DbaseHome; not the real application.
package com.tortalix.base.akso;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

public class WinningSpringBootApplication {

    public static void main(String[] args) {
        System.out.println("stand-in application started, args: " + Arrays.toString(args));
        System.out.println("app.id: " + System.getProperty("app.id"));
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        System.out.println("class path of " + loader.getClass().getName() + ":");
        for (URL url : ((URLClassLoader) loader).getURLs()) {
            System.out.println(url);
        }
    }
}
