// Stand-in for Minecraft's BlockPos, used by the tests and the example only.
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {
    public String toShortString() {
        return x + ", " + y + ", " + z;
    }

    public int distManhattan(BlockPos other) {
        return Math.abs(x - other.x) + Math.abs(y - other.y) + Math.abs(z - other.z);
    }
}
