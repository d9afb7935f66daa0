// Stand-in for Bukkit's PluginManager: the loaded plugins, the permissions their plugin.yml
// declares (looked up by Player.hasPermission), and the event bus. registerEvents finds @EventHandler methods; callEvent runs every
// handler whose event class is the event's class or a superclass of it, LOWEST to MONITOR and in
// registration order within a priority, skipping ignoreCancelled handlers once the event is cancelled.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

import standin.Out;

public class PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler info, int order) {
    }

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    /** plugin.yml permissions by lower-case name. */
    private final Map<String, Permission> permissions = new HashMap<>();
    private int order;

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public boolean isPluginEnabled(String name) {
        Plugin p = plugins.get(name);
        return p != null && p.isEnabled();
    }

    /** Host side: adds a loaded plugin. */
    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    public void addPermission(Permission permission) {
        permissions.put(permission.getName().toLowerCase(), permission);
    }

    public Permission getPermission(String name) {
        return permissions.get(name.toLowerCase());
    }

    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        List<Method> sorted = new ArrayList<>(methods);
        // Reflection gives no stable order: sort by name so runs repeat.
        sorted.sort(Comparator.comparing(Method::getName));
        for (Method m : sorted) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            if (info == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, info, order++));
        }
    }

    /** Host side: drops the handlers of a disabled plugin. */
    public synchronized void unregister(Plugin plugin) {
        handlers.removeIf(h -> h.plugin == plugin);
    }

    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        synchronized (this) {
            for (Handler h : handlers) {
                if (h.method.getParameterTypes()[0].isInstance(event)) matching.add(h);
            }
        }
        matching.sort(Comparator.comparing((Handler h) -> h.info.priority()).thenComparingInt(Handler::order));
        for (Handler h : matching) {
            if (h.info.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException ex) {
                Out.line("[SEVERE] Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin.getName()
                        + ": " + ex.getCause());
                ex.getCause().printStackTrace();
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
