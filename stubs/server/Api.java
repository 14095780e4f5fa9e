/*
 * Stand-in for the app's backend: the route table. An area class (server/*Api.java, e.g. StartApi,
 * AccountApi, MediaApi) has a "public static void register()" that calls route(...) for the
 * endpoints of its jobs; load() finds every such class in this package, so a new area is a new
 * file. A route is host + path, optionally narrowed to requests whose param has a given value (the
 * "svc" or type params several endpoints share a path by); a path ending in "*" is a prefix. Exact
 * routes win over prefixes, a narrowed route over a plain one, a longer prefix over a shorter one.
 * Handlers run one at a time, so they share the catalog and the users without further locking.
 */
package server;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class Api {

    public interface Handler {
        Reply handle(Req req) throws Exception;
    }

    private static final class Route {
        final String param;
        final String value;
        final Handler handler;

        Route(String param, String value, Handler handler) {
            this.param = param;
            this.value = value;
            this.handler = handler;
        }

        boolean matches(Req req) {
            return param == null || req.param(param).equals(value);
        }
    }

    private static final Map<String, List<Route>> EXACT = new HashMap<>();
    private static final Map<String, List<Route>> PREFIX = new HashMap<>();

    private Api() {
    }

    public static void route(String host, String path, Handler handler) {
        route(host, path, null, null, handler);
    }

    /** Routes host + path only when the request's param equals value. */
    public static synchronized void route(String host, String path, String param, String value, Handler handler) {
        Route route = new Route(param, value, handler);
        String key = host + "/" + Req.trimSlashes(path.endsWith("*") ? path.substring(0, path.length() - 1) : path);
        Map<String, List<Route>> table = path.endsWith("*") ? PREFIX : EXACT;
        List<Route> routes = table.computeIfAbsent(key, k -> new ArrayList<>());
        // narrowed routes are tried first
        if (param != null) routes.add(0, route);
        else routes.add(route);
    }

    static synchronized Reply dispatch(Req req) throws Exception {
        Route route = find(EXACT.get(req.host + "/" + req.path), req);
        if (route == null) {
            String best = null;
            for (String key : PREFIX.keySet()) {
                String prefix = key.substring(key.indexOf('/') + 1);
                if (key.startsWith(req.host + "/") && req.path.startsWith(prefix)
                        && find(PREFIX.get(key), req) != null && (best == null || key.length() > best.length())) {
                    best = key;
                }
            }
            if (best != null) route = find(PREFIX.get(best), req);
        }
        if (route == null) return Reply.notFound("No route for " + req.host + "/" + req.path);
        return route.handler.handle(req);
    }

    private static Route find(List<Route> routes, Req req) {
        if (routes == null) return null;
        for (Route route : routes) {
            if (route.matches(req)) return route;
        }
        return null;
    }

    /** Calls register() of every class of this package whose name ends in "Api". */
    static void load() throws Exception {
        TreeSet<String> names = new TreeSet<>();
        Enumeration<URL> roots = Api.class.getClassLoader().getResources("server/");
        while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            if (root.getProtocol().equals("file")) {
                String[] files = new File(root.toURI()).list();
                if (files != null) {
                    for (String file : files) names.add(file);
                }
            } else if (root.getProtocol().equals("jar")) {
                JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                    String entry = e.nextElement().getName();
                    if (entry.startsWith("server/") && entry.indexOf('/', 7) < 0) names.add(entry.substring(7));
                }
            }
        }
        for (String file : names) {
            if (!file.endsWith("Api.class") || file.equals("Api.class") || file.contains("$")) continue;
            Class<?> area = Class.forName("server." + file.substring(0, file.length() - ".class".length()));
            Method register = area.getMethod("register");
            if (Modifier.isStatic(register.getModifiers())) register.invoke(null);
        }
    }
}
