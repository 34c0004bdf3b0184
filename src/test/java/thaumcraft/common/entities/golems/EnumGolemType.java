/*
 * Declares one golem type, STRAW, whose eight final stats the constructor sets in the order
 * health, armor, speed, fireResist, upgrades, carry, regenDelay, strength.
 */
package thaumcraft.common.entities.golems;

/** Fixture: Thaumcraft's golem types. */
public enum EnumGolemType {
    /**
     * STRAW, for example, has health 10, speed 0.38 and carry 4; PatchesTest reads these fields by
     * name from a created constant.
     */
    STRAW(10, 0, 0.38f, false, 1, 4, 80, 1);

    public final int health;
    public final int armor;
    public final float speed;
    public final boolean fireResist;
    public final int upgrades;
    public final int carry;
    public final int regenDelay;
    public final int strength;

    EnumGolemType(int health, int armor, float speed, boolean fireResist, int upgrades, int carry, int regenDelay,
            int strength) {
        this.health = health;
        this.armor = armor;
        this.speed = speed;
        this.fireResist = fireResist;
        this.upgrades = upgrades;
        this.carry = carry;
        this.regenDelay = regenDelay;
        this.strength = strength;
    }
}
