/*
 * Stand-in for ARouter's launcher: the router library is not served by a registry, and the real
 * one finds routes by scanning the APK's dex files, which this host has not. This one finds the
 * app's @Route classes on the app's class loader: it lists the class files under the app's package
 * (directories or jars), loads those whose bytes name the Route annotation and reads their path.
 * Only provider routes are served (the app navigates to no activity): navigation creates the
 * provider once, calls init with the application and returns it.
 */
package com.alibaba.android.arouter.launcher;

import android.app.Application;
import android.util.Log;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.facade.template.IProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ARouter {
    private static final String TAG = "ARouter";
    /** How the annotation is named inside a class file that carries it. */
    private static final byte[] ROUTE_DESCRIPTOR =
            ("L" + Route.class.getName().replace('.', '/') + ";").getBytes(StandardCharsets.UTF_8);

    private static ARouter sInstance;

    private final Application application;
    private final Map<String, Class<?>> routes = new HashMap<>();
    private final Map<String, IProvider> providers = new HashMap<>();

    private ARouter(Application application) {
        this.application = application;
    }

    public static synchronized void init(Application application) {
        if (sInstance != null) {
            return;
        }
        ARouter router = new ARouter(application);
        router.findRoutes();
        sInstance = router;
    }

    /**
     * Called before init, this stub throws IllegalStateException, while the real ARouter throws
     * its own InitException.
     */
    public static synchronized ARouter getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("ARouter.init has not been called");
        }
        return sInstance;
    }

    public Postcard build(String path) {
        return new Postcard(this, path);
    }

    /** Called by Postcard.navigation. */
    public synchronized Object navigation(Postcard postcard) {
        String path = postcard.getPath();
        IProvider provider = providers.get(path);
        if (provider != null) {
            return provider;
        }
        Class<?> cls = routes.get(path);
        if (cls == null || !IProvider.class.isAssignableFrom(cls)) {
            Log.w(TAG, "No provider route for " + path);
            return null;
        }
        try {
            provider = (IProvider) cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the provider of " + path, e);
        }
        providers.put(path, provider);
        provider.init(application);
        return provider;
    }

    private void findRoutes() {
        ClassLoader loader = application.getClass().getClassLoader();
        String dir = application.getPackageName().replace('.', '/');
        try {
            Enumeration<URL> roots = loader.getResources(dir);
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    scanDirectory(loader, Paths.get(root.toURI()));
                } else if ("jar".equals(root.getProtocol())) {
                    scanJar(loader, ((JarURLConnection) root.openConnection()).getJarFile(), dir + "/");
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot list the app's classes", e);
        }
        Log.i(TAG, "Routes found: " + routes.keySet());
    }

    private void scanDirectory(ClassLoader loader, Path dir) throws IOException {
        // The class root is dir without the package's own folders at its end.
        String pkgDir = application.getPackageName().replace('.', File.separatorChar);
        String dirStr = dir.toString();
        Path classRoot = Paths.get(dirStr.substring(0, dirStr.length() - pkgDir.length()));
        List<Path> files;
        try (Stream<Path> walk = Files.walk(dir)) {
            files = walk.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList());
        }
        for (Path file : files) {
            if (namesRoute(Files.readAllBytes(file))) {
                String rel = classRoot.relativize(file).toString();
                addRoute(loader, rel.substring(0, rel.length() - ".class".length())
                        .replace(File.separatorChar, '.'));
            }
        }
    }

    private void scanJar(ClassLoader loader, JarFile jar, String prefix) throws IOException {
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            String name = entry.getName();
            if (name.startsWith(prefix) && name.endsWith(".class")) {
                try (InputStream in = jar.getInputStream(entry)) {
                    if (namesRoute(in.readAllBytes())) {
                        addRoute(loader, name.substring(0, name.length() - ".class".length()).replace('/', '.'));
                    }
                }
            }
        }
    }

    private void addRoute(ClassLoader loader, String className) {
        try {
            Class<?> cls = Class.forName(className, false, loader);
            Route route = cls.getAnnotation(Route.class);
            if (route != null) {
                routes.put(route.path(), cls);
            }
        } catch (ClassNotFoundException | LinkageError e) {
            Log.w(TAG, "Cannot load " + className, e);
        }
    }

    private static boolean namesRoute(byte[] bytes) {
        outer:
        for (int i = 0; i <= bytes.length - ROUTE_DESCRIPTOR.length; i++) {
            for (int j = 0; j < ROUTE_DESCRIPTOR.length; j++) {
                if (bytes[i + j] != ROUTE_DESCRIPTOR[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }
}
