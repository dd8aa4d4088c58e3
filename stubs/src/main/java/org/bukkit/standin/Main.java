// Stand-in for the Paper server API: the start that plays the server's part. It loads and
// enables the plugin from plugin.yml, joins the players named as arguments in survival mode from
// 0 64 0 one block apart along x, then reads the console: "tick N" advances N ticks, any other
// line is dispatched as a command from the console. It stops at the end of input.
package org.bukkit.standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;

public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        server.loadPlugin();
        World world = server.getWorlds().get(0);
        for (int i = 0; i < args.length; i++) {
            server.join(args[i], new Location(world, i, 64, 0));
        }
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            line = line.trim();
            if (line.startsWith("tick ")) {
                server.tick(Integer.parseInt(line.substring(5).trim()));
            } else if (!line.isEmpty()) {
                server.dispatchCommand(server.getConsoleSender(), line);
            }
        }
    }
}
