// Stand-in for Minecraft's CompoundTag (int entries only), used by the tests and the example only.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class CompoundTag {
    private final Map<String, Integer> ints = new HashMap<>();

    public void putInt(String key, int value) {
        ints.put(key, value);
    }

    public Optional<Integer> getInt(String key) {
        return Optional.ofNullable(ints.get(key));
    }
}
