/*
 * Carries the eight stats of a golem type in the order EnumGolemType's constructor takes them,
 * though four names differ: maxHealth, movementSpeed, upgradeAmount and carryLimit correspond to
 * health, speed, upgrades and carry. The fields are public and mutable.
 */
package makeo.gadomancy.api.golems;

/** Fixture: the values of a golem type that Gadomancy adds. */
public class AdditionalGolemType {

    public int maxHealth;
    public int armor;
    public float movementSpeed;
    public boolean fireResist;
    public int upgradeAmount;
    public int carryLimit;
    public int regenDelay;
    public int strength;

    public AdditionalGolemType(int maxHealth, int armor, float movementSpeed, boolean fireResist, int upgradeAmount,
            int carryLimit, int regenDelay, int strength) {
        this.maxHealth = maxHealth;
        this.armor = armor;
        this.movementSpeed = movementSpeed;
        this.fireResist = fireResist;
        this.upgradeAmount = upgradeAmount;
        this.carryLimit = carryLimit;
        this.regenDelay = regenDelay;
        this.strength = strength;
    }
}
