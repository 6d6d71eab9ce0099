package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The skill list of the commander's profession, read from the unpacked skill data: per skill
 * `byte id, UTF name, UTF description, byte maxLevel, byte requiredLevel, byte typeIndex,
 * byte castSeconds, short cooldownSeconds, short manaCost, short iconId, byte parentIndex,
 * byte parentLevel, byte requiredWeapon, byte targetType, byte targetCondition, byte rangeType,
 * short effectId, byte n, n x byte unlocks`.
 */
public final class SkillBook {

    public Actor.Skill[] skills;

    /**
     * count is a signed byte: a value above 127 arrives negative and the allocation throws.
     */
    public SkillBook(byte count) {
        skills = new Actor.Skill[count];
    }

    public final void read(DataInputStream in) throws IOException {
        // Fields must be read in exactly the header's order; one wrong width shifts every later
        // skill.
        for (int i = 0; i < skills.length; ++i) {
            Actor.Skill skill = skills[i] = new Actor.Skill();
            skill.id = in.readByte();
            skill.name = in.readUTF();
            skill.description = in.readUTF();
            skill.maxLevel = in.readByte();
            skill.requiredLevel = in.readByte();
            skill.typeIndex = in.readByte();
            skill.castSeconds = in.readByte();
            skill.cooldownSeconds = in.readShort();
            skill.manaCost = in.readShort();
            skill.iconId = in.readShort();
            skill.parentIndex = in.readByte();
            skill.parentLevel = in.readByte();
            skill.requiredWeapon = in.readByte();
            skill.targetType = in.readByte();
            skill.targetCondition = in.readByte();
            skill.rangeType = in.readByte();
            skill.effectId = in.readShort();
            // The unlock count is a signed byte as well; a negative one throws
            // NegativeArraySizeException.
            skill.unlocks = new byte[in.readByte()];
            // A stream that ends early throws EOFException and leaves the rest of the skills null.
            in.readFully(skill.unlocks);
        }
    }
}
