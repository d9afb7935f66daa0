// Stand-in for ProtocolLib's ProtocolLibrary: the packet manager of the running stand-in server.
package com.comphenix.protocol;

import standin.Host;

public final class ProtocolLibrary {

    private ProtocolLibrary() {
    }

    public static ProtocolManager getProtocolManager() {
        return Host.get().protocol;
    }
}
