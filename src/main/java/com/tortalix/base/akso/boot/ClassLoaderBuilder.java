/*
 * Checks that a home directory is given and exists, then creates the application class loader. The
 * URLs that JarUrlBuilder collects under the directory go to MainClassLoader.init, with the
 * current context loader as parent, and the resulting loader records the base directory.
 */
package com.tortalix.base.akso.boot;

import com.tortalix.base.akso.boot.classloader.MainClassLoader;

import java.io.File;
import java.net.URL;

class ClassLoaderBuilder {



    static MainClassLoader getMainClassLoaderInstance(String baseHome){
        if(baseHome==null){
            throw new RuntimeException("base home can't be null ,you can -DbaseHome=/you-app-jars-home");
        }
        File base=new File(baseHome);
        if(!base.exists()){
            throw new RuntimeException("base home "+baseHome+" is empty ,you can -DbaseHome=/you-app-jars-home");
        }
        URL[] urls = JarUrlBuilder.getAllUrls(base);
        MainClassLoader.init(urls, Thread.currentThread().getContextClassLoader());
        MainClassLoader mainClassLoader =MainClassLoader.getMainClassLoader();
        mainClassLoader.setBaseFile(base);
        return mainClassLoader;
    }

}
