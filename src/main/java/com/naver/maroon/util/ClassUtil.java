/*
 * Lists the classes of a package by asking the class loader for every resource root of the package
 * path. Each root is read either as a file directory or, through its JarURLConnection, as jar
 * entries. The collected names are then loaded without initialisation. Roots with any other
 * protocol add nothing.
 */
package com.naver.maroon.util;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ClassUtil {

    /**
     * The classes directly in the package pkg, found through this class's loader in class
     * directories and jars. Where classes are not readable as resources (Android's dex) the
     * result is empty.
     */
    public static Class<?>[] getClasses(String pkg) throws Exception {
        ClassLoader loader = ClassUtil.class.getClassLoader();
        String path = pkg.replace('.', '/');
        List<String> names = new ArrayList<String>();

        // A package split over several roots yields several URLs, so the same class name can
        // appear more than once.
        Enumeration<URL> resources = loader.getResources(path);
        while (resources.hasMoreElements()) {
            URL url = resources.nextElement();
            if ("file".equals(url.getProtocol())) {
                // The URL path is percent-encoded, so it is decoded (for example %20 becomes a
                // space) before use as a file name.
                File[] files = new File(URLDecoder.decode(url.getPath(), "UTF-8")).listFiles();
                if (files != null) {
                    for (File file : files) {
                        String name = file.getName();
                        if (file.isFile() && name.endsWith(".class")) {
                            // Drops the six characters of ".class"; nested classes such as
                            // Outer$Inner are kept.
                            names.add(pkg + '.' + name.substring(0, name.length() - 6));
                        }
                    }
                }
            } else {
                URLConnection connection = url.openConnection();
                if (connection instanceof JarURLConnection) {
                    JarFile jar = ((JarURLConnection) connection).getJarFile();
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        String name = entries.nextElement().getName();
                        // The final test rejects entries in subpackages: with path "a/b",
                        // "a/b/C.class" is kept, but "a/b/c/D.class" has a '/' after index 4 and
                        // is skipped.
                        if (name.startsWith(path + '/') && name.endsWith(".class")
                                && name.indexOf('/', path.length() + 1) < 0) {
                            names.add(name.substring(0, name.length() - 6).replace('/', '.'));
                        }
                    }
                }
            }
        }

        Class<?>[] classes = new Class<?>[names.size()];
        for (int i = 0; i < classes.length; i++) {
            // initialize is false, so listing classes does not run their static initialisers.
            classes[i] = Class.forName(names.get(i), false, loader);
        }
        return classes;
    }
}
