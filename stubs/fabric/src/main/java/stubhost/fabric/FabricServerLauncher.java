/*
 * Stand-in host: not Fabric's code. The Fabric dedicated server's main class: the same weaving
 * class loader and mixins as the client, then FabricServerGame inside it. Arguments: PORT
 * [--gameDir DIR] (default run-server); "stop" on standard input stops it.
 */
package stubhost.fabric;

import stubhost.launch.GameLauncher;

public final class FabricServerLauncher {
    private FabricServerLauncher() {
    }

    public static void main(String[] args) throws Exception {
        GameLauncher.run(FabricLauncher.weavingLoader(), "stubhost.fabric.FabricServerGame", args);
    }
}
