// Stand-in for Minecraft's Path, used by the tests and the example only.
package net.minecraft.world.level.pathfinder;

public class Path {
    private final boolean reached;

    public Path(boolean reached) {
        this.reached = reached;
    }

    public boolean canReach() {
        return reached;
    }
}
