// Stand-in for the Paper server API: one attribute of a player, holding modifiers by key.
package org.bukkit.attribute;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class AttributeInstance {
    private final Map<NamespacedKey, AttributeModifier> modifiers = new HashMap<>();

    public AttributeModifier getModifier(NamespacedKey key) {
        return modifiers.get(key);
    }

    public void addModifier(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.getKey(), modifier) != null) {
            throw new IllegalArgumentException("Modifier " + modifier.getKey() + " is already applied");
        }
    }

    /**
     * Removes only when the stored modifier equals this one; Paper removes by key alone.
     */
    public void removeModifier(AttributeModifier modifier) {
        modifiers.remove(modifier.getKey(), modifier);
    }

    public void removeModifier(NamespacedKey key) {
        modifiers.remove(key);
    }
}
