/*
 * Serves as the boot entry point. It loads the tools jar, then reads the mode property and
 * defaults it to main. The compare and print modes hand off to BootCompare and stop there, while
 * any other mode goes through the main path. That path applies component switches from system
 * properties as jar exclusions and Spring properties, builds the application loader, installs it
 * as the context loader, sets the root log level and reflectively calls the Spring Boot
 * application's main. setCompo has to run before the loader is built, because its exclusions
 * affect which jars are collected.
 */
package com.tortalix.base.akso.boot;

import com.tortalix.base.akso.boot.classloader.MainClassLoader;
import com.tortalix.base.akso.boot.util.VmUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;

public class J9Launcher {


    private final static String COMMAND_COMPARE = "compare";
    final static String COMMAND_PRINT = "print";
    final static String  COMMAND_MAIN="main";
    final static String COMMAND_TEST1="test1";


    public static void main(String[] args) throws IOException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InstantiationException, InvocationTargetException {

        VmUtil.loadToolsJar();

        String mode = System.getProperty("mode");
        if(mode==null){
            mode="main";
            System.setProperty("mode",COMMAND_MAIN);
        }

        if (mode != null) {
            mode = mode.toLowerCase();
            // The comparison is made after lowercasing, so "COMPARE" also matches. Unknown values
            // such as "test1" are rewritten to "main", which keeps compare and print out of the
            // block below.
            switch (mode) {
                case COMMAND_COMPARE:
                    BootCompare.compare();
                    break;
                case COMMAND_PRINT:
                    BootCompare.show();
                    break;
                default:
                    mode = "main";
                    break;
            }
        }


        if("main".equals(mode)) {
            // The printed time covers the component switches and the class loader build.
            Long start = System.currentTimeMillis();
            String bh = System.getProperty("baseHome");
            setCompo();
            MainClassLoader mcl = ClassLoaderBuilder.getMainClassLoaderInstance(bh);
            Thread.currentThread().setContextClassLoader(mcl);
            System.out.println("setup classloader end use:" + (System.currentTimeMillis() - start) + "ms.");
            if (doOther() == null) {
                doMain(args);
            }
        }
    }
    private static void setCompo( ) {
        if (hasKey("disableConsul")){
            disableConsul();
        }
        if (hasKey("disableRedis")){
            disableRedis();
        }
        // Apollo is the only switch with an else branch, so its bootstrap property is always set
        // explicitly to either true or false.
        if (hasKey("disableApollo")){
            disableApollo();
        }else {
            enableApollo();
        }
        if (hasKey("disableApm")){
            disableApm();
        }
        if (hasKey("disableXxljob")){
            disableXxljob();
        }
        if (hasKey("disableCommBiz")){
            disableCommonBiz();
        }
        if (hasKey("disableNeo4j")){
            disableNeo4j();
        }

        resetAppid();


    }

    private static void resetAppid() {
        String appid = System.getProperty("app.id");
        String winningAppid = System.getProperty("winning.appid");
        // app.id is filled from winning.appid only when app.id is null or empty and winning.appid
        // is non-empty; an existing app.id is never overwritten.
        if((appid==null||"".equals(appid))&&winningAppid!=null&&!"".equals(winningAppid)){
            System.setProperty("app.id",winningAppid);
        }
    }

    private static void disableNeo4j(){
        JarUrlBuilder.addExcludeJarName("spring-boot-starter-data-neo4j");
        JarUrlBuilder.addExcludeJarName("neo4j");
        JarUrlBuilder.addExcludeJarName("spring-data-neo4j");

    }

    private static void disableCommonBiz(){
        JarUrlBuilder.addExcludeJarName("winning-akso-biz");
        JarUrlBuilder.addExcludeJarName("middleend-oauth2");
        JarUrlBuilder.addExcludeJarName("spring-security");
        JarUrlBuilder.addExcludeJarName("winning-base-akso-web-security-starter");


    }

    private static void disableXxljob(){
        JarUrlBuilder.addExcludeJarName("winning-akso-xxljob");

    }


    private static void disableApm(){
        JarUrlBuilder.addExcludeJarName("winning-akso-apm");

    }

    private static void disableApollo(){
        JarUrlBuilder.addExcludeJarName("winning-akso-apollo");

        System.setProperty("apollo.bootstrap.enabled","false");
    }

    private static void enableApollo(){
        System.setProperty("apollo.bootstrap.enabled","true");
    }

    private static void disableConsul(){
        System.setProperty("spring.cloud.consul.enabled", "false");
    }
    /**
     * Disabling Redis also applies every disableCommonBiz exclusion, so -DdisableRedis implies
     * -DdisableCommBiz.
     */
    private static void disableRedis(){
        System.setProperty("spring.redis.enabled", "false");
        JarUrlBuilder.addExcludeJarName("winning-akso-redis");
        JarUrlBuilder.addExcludeJarName("winning-akso-session");
        disableCommonBiz();
    }

    private static boolean hasKey(String key) {
        String v = System.getProperty(key);
        // The result is true for any value except "false" in any case, including the empty string.
        // So -DdisableRedis with no value enables the switch, while -DdisableRedis=FALSE leaves it
        // off.
        return v != null && (!"false".equalsIgnoreCase(v) || "".equals(v));
    }

    private static String doOther() {
        String mode = System.getProperty("mode");
        // main sets this property whenever it is absent, so the switch never receives null. It has
        // only a default branch, so it returns null for every mode and doMain always follows.
        switch (mode) {
            default: return null;
        }
    }


    private static void testResource(){
        try {
            Class bTest=ToolsUtil.getCLass("com.tortalix.test.Btest");
            List<String []> cc= ToolsUtil.searchWithInterface("classpath*:com/tortalix/test/Test1.class;",bTest);
            System.out.println(cc);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    private static void afterMainTest(){
        URL url = MainClassLoader.getMainClassLoader().getResource("aaa.json");
        System.out.println(url);
        try {

            Class bTest=ToolsUtil.getCLass("com.tortalix.test.Btest");
            Object bean=ToolsUtil.getBean(bTest);
            Method method=ToolsUtil.getMethod(bTest,"test",new Class[]{});
            // The loop exits only through an exception: a failing invocation or an interrupted
            // sleep is printed, and then the method returns.
            while (true) {
                method.invoke(bean, new Object[]{});
                Thread.sleep(1000);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private static void doMain(String[] args) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // The root level is set before the application starts. A failure here is only printed, so
        // startup continues.
        callLogger();
        Method mainMethod=ToolsUtil.getMethod("com.tortalix.base.akso.WinningSpringBootApplication","main",new Class[]{String[].class});
        // Wrapping args in an Object array passes the whole String[] as the single main parameter
        // instead of spreading its elements as separate arguments.
        mainMethod.invoke(null,new Object[]{args});
    }


    private static void callLogger() {
        Method setLogLevelMethod=null;
        try {
            setLogLevelMethod = ToolsUtil.getMethod("com.tortalix.base.akso.logging.util.WinLoggerUtil", "setLogLevel", new Class[]{String.class,String.class});
            setLogLevelMethod.invoke(null,new Object[]{"INFO","ROOT"});
        } catch (Exception e) {
            System.out.println("call logger error:"+e.getMessage());
        }

    }

}
