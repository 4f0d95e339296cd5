// Stand-in for Minecraft's PathNavigation, used by the tests and the example only: a path reaches
// a block within RANGE (plus the accuracy) of the mob's position, counted in blocks along the axes.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.pathfinder.Path;

public class PathNavigation {
    public static final int RANGE = 16;
    private final BlockPos from;

    public PathNavigation(BlockPos from) {
        this.from = from;
    }

    public Path createPath(BlockPos target, int accuracy) {
        return new Path(from.distManhattan(target) <= RANGE + accuracy);
    }

    /** The stand-in's mob does not walk, so there is no path to stop. */
    public void cancel() {
    }
}
