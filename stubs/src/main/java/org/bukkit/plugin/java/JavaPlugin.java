// Stand-in for the Paper server API: the base of a plugin's main class. The server gives it its
// name and itself before onEnable.
package org.bukkit.plugin.java;

import java.util.logging.Logger;

import org.bukkit.Server;

public abstract class JavaPlugin {
    private String name;
    private Server server;

    public final void init(String name, Server server) {
        this.name = name;
        this.server = server;
    }

    public void onEnable() {
    }

    public String getName() {
        return name;
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return Logger.getLogger(name);
    }
}
