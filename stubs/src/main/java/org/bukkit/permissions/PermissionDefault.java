// Stand-in for Bukkit's PermissionDefault: who has a permission by default (plugin.yml "default:").
// Stand-in rule: an op has every permission.
package org.bukkit.permissions;

public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    public boolean getValue(boolean op) {
        return op || this == TRUE || this == NOT_OP;
    }

    /** plugin.yml's value: true, false, op, not op (missing: op). */
    public static PermissionDefault getByName(String name) {
        if (name == null) return OP;
        return switch (name.toLowerCase().replaceAll("[ _-]", "")) {
            case "true" -> TRUE;
            case "false" -> FALSE;
            case "notop", "!op" -> NOT_OP;
            default -> OP;
        };
    }
}
