/* Stand-in host: not a mod loader's code. Mixin's global properties for a stand-in run, in a map. */
package stubhost.launch;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

public final class StubGlobalProperties implements IGlobalPropertyService {
    private final Map<String, Object> properties = new ConcurrentHashMap<>();

    private record Key(String name) implements IPropertyKey {
    }

    @Override
    public IPropertyKey resolveKey(String name) {
        return new Key(name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertyKey key) {
        return (T) properties.get(((Key) key).name());
    }

    @Override
    public void setProperty(IPropertyKey key, Object value) {
        properties.put(((Key) key).name(), value);
    }

    @Override
    public <T> T getProperty(IPropertyKey key, T defaultValue) {
        T value = getProperty(key);
        return value != null ? value : defaultValue;
    }

    @Override
    public String getPropertyString(IPropertyKey key, String defaultValue) {
        Object value = properties.get(((Key) key).name());
        return value != null ? value.toString() : defaultValue;
    }
}
