package unnamed;

import java.util.Vector;

/**
 * A unit that takes part in play: team, target rules, the player's property values and the
 * static skill record Skill.
 */
public abstract class Actor extends Hero {
    public boolean enabled = true;
    /** Attacked when targeted; otherwise targeting opens its menu. */
    public boolean hostile;
    public byte team;
    public byte avatar;
    public byte weaponType;
    public int[] properties = new int[0];
    public short bonusValue;
    public boolean dirty;
    public Vector inventory;
    public Vector equipment;
    public int[] counters = new int[4];

    /** One skill of the skill book (SkillBook.read fills the fields up to unlocks). */
    public static class Skill {
        public byte id;
        public String name;
        public String description;
        public byte maxLevel;
        public byte requiredLevel;
        public byte typeIndex;
        public byte castSeconds;
        public short cooldownSeconds;
        public short manaCost;
        public short iconId;
        public byte parentIndex;
        public byte parentLevel;
        public byte requiredWeapon;
        public byte targetType;
        public byte targetCondition;
        public byte rangeType;
        public short effectId;
        /** Indices of the skills this one leads to, -1 for none. */
        public byte[] unlocks;
        public byte level;
        public boolean available;
        public boolean synced;

        /** Whether learning this skill can open others. */
        public boolean canLearn() {
            return unlocks.length > 0;
        }
    }

    /**
     * An index past the end reads as 0, so a short or empty array needs no length check.
     */
    public static int propertyAt(int index, int[] values) {
        return index < values.length ? values[index] : 0;
    }

    /** Walk, fight and run repeat while their action lasts. */
    public static boolean isLoopingAnimation(byte animation) {
        return animation == 1 || animation == 2 || animation == 6;
    }

    /**
     * Faces unit toward other along the larger axis of their offset (directionOf). A null other,
     * or the unit itself, leaves the direction unchanged.
     */
    public static void faceTowards(Actor unit, Actor other) {
        if (other != null && other != unit) {
            unit.setDirection(directionOf(other.posX - unit.posX, other.posY - unit.posY));
        }
    }

    public byte getState() {
        return state;
    }
}
