// Stand-in for Bukkit's Permission: a permission declared in plugin.yml, with its default.
package org.bukkit.permissions;

public class Permission {

    private final String name;
    private final PermissionDefault def;

    public Permission(String name, PermissionDefault def) {
        this.name = name;
        this.def = def;
    }

    public String getName() {
        return name;
    }

    public PermissionDefault getDefault() {
        return def;
    }
}
