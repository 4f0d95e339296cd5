// Stand-in for Minecraft's Item, used by the tests and the example only: its text is its id.
package net.minecraft.world.item;

public class Item {
    private final String id;
    final CreativeModeTab tab;

    /** The tab may be null: the item is then in no creative tab. */
    public Item(String id, CreativeModeTab tab) {
        this.id = id;
        this.tab = tab;
    }

    @Override
    public String toString() {
        return id;
    }
}
