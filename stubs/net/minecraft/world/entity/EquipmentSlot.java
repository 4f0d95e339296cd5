// Stand-in for Minecraft's EquipmentSlot (the main hand only), used by the tests and the example only.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND
}
