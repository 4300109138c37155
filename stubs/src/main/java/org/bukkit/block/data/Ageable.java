// Stand-in for Bukkit's Ageable block data, written from the plug-in's calls.
package org.bukkit.block.data;

import org.bukkit.Material;

public class Ageable extends BlockData {
    private final int max;
    private int age;

    Ageable(Material material, int max) { super(material); this.max = max; this.age = max; }

    public int getAge() { return age; }
    public void setAge(int age) {
        if (age < 0 || age > max) throw new IllegalArgumentException("age " + age + " not in 0.." + max);
        this.age = age;
    }
    public int getMaximumAge() { return max; }
}
