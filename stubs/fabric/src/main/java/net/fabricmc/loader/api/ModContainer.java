/* Stand-in for Fabric Loader's ModContainer, ModMetadata and Version in one: not Fabric's code. */
package net.fabricmc.loader.api;

public final class ModContainer {
    private final String id;
    private final String version;

    ModContainer(String id, String version) {
        this.id = id;
        this.version = version;
    }

    public ModContainer getMetadata() {
        return this;
    }

    public String getId() {
        return id;
    }

    public ModContainer getVersion() {
        return this;
    }

    public String getFriendlyString() {
        return version;
    }
}
