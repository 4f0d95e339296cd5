// Stand-in for Minecraft's TransportItemsBetweenContainers, used by the tests and the example only:
// the chest the golem walks to and the chests it remembers having visited.
package net.minecraft.world.entity.ai.behavior;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.animal.coppergolem.CopperGolem;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

public class TransportItemsBetweenContainers {
    public ChestBlockEntity target;
    public final Set<BlockPos> visited = new HashSet<>();

    public void clearMemoriesAfterMatchingTargetFound(CopperGolem mob) {
        visited.clear();
    }

    public void stopTargetingCurrentTarget(CopperGolem mob) {
        target = null;
    }
}
