// Stand-in for Bukkit's Cancellable: an event whose outcome the host skips when cancelled.
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
