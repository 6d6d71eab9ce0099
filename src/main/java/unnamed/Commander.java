/*
 * Implements the player's own unit as a single shared instance built on Companion. load() reads
 * its stats from a stream, loadSkillData() builds the skill tree, and two bars of nine action
 * slots, each with its own timer, decide what each key or tap does. Every frame update() branches
 * on the unit state. In the normal states it reports a changed tile at most once a second and
 * passes keys to handleKeys(), which leads to movement, attacks, target menus or useSlot().
 * useSlot() either sends a menu request (slot values 50 and up) or starts a skill. A skill with a
 * cast time puts the unit in state 100 until update() fires castSkill() with the saved bar and
 * slot. The draw methods paint the cast arc, the experience strip, the sliding action bar and the
 * companion list from the same fields.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Only getInstance() creates a Commander, through the private constructor. The skill tree,
 * cooldownEnds, slotStates, usedObjectId, modeChoice and maxRange are static, so they belong to
 * the class and not to one load.
 */
public final class Commander extends Companion
{
    public byte healthPotionMode = 0;
    public byte manaPotionMode = 0;
    /**
     * Built by loadSkillData(). reset() with any mode other than 1 sets it to null, and
     * getSkills() then returns null.
     */
    public static SkillBook skillTree;
    /**
     * Four slots, with null marking an empty one. addCompanion() fills the lowest free slot, and
     * every loop in this class walks indices 0 to 3.
     */
    public Companion[] companions;
    private static Commander instance;
    /**
     * load() reads this and maxExperience. drawProgressBar() fills the strip in proportion to
     * experience / maxExperience.
     */
    public int experience;
    public int maxExperience;
    /**
     * The tile that update() last reported. A new report goes out only when tileX or tileY differs
     * from this pair.
     */
    private short lastSentTileX;
    private short lastSentTileY;
    /**
     * The pixel offset applyMove() chose on its last call, or 0 when every candidate step was
     * blocked.
     */
    private int moveDx;
    private int moveDy;
    // Per direction: the straight step first, then the two diagonal fallbacks.
    public static int[][][] DIRECTIONS = 
    {
        {{0,-1},{-1,-1},{1,-1}},
        {{0,1},{-1,1},{1,1}},
        {{-1,0},{-1,-1},{-1,1}},
        {{1,0},{1,-1},{1,1}}
    };
    /**
     * Absolute end times in milliseconds, indexed by skill index, not by slot. castSkill() writes
     * them, and restoreCooldowns() copies them back into actionTimers when the slots are rebuilt.
     */
    public static long[] cooldownEnds;
    /**
     * The absolute time at which each [bar][slot] becomes usable again. Skill slots and timed
     * actions compare it with BaseCanvas.currentTime. The constructor starts every entry at 1000.
     */
    public long[][] actionTimers = new long[2][9];
    /**
     * Each entry is -1 for empty, 0..49 for an index into getSkills(), or 50 and up for a menu
     * action code that useSlot() switches on.
     */
    public byte[][] actionSlots = new byte[2][9];
    /**
     * The earliest time of the next basic attack. attackTarget() sets it to now plus actionDelay
     * after each attack it sends.
     */
    private long lastActionTime;
    /**
     * findPressed() subtracts 10 from these, so key 10 gives direction 0 and key 13 gives
     * direction 3. That matches the first index of DIRECTIONS.
     */
    public static final byte[] DIRECTION_KEYS = {10,11,12,13};
    /**
     * findPressed() subtracts 1 from these, so keys 1..9 give slots 0..8.
     */
    public static final byte[] SLOT_KEYS = {1,2,3,4,5,6,7,8,9};
    /**
     * Selects which of the two rows of actionSlots and actionTimers is shown and used.
     * drawActionBar() flips it halfway through the slide, and castSkill() sets it to the bar of
     * the cast slot.
     */
    public byte barIndex;
    public byte selectedIndex;
    private byte pressedDirection;
    /**
     * buildMemberMenu() replaces $name, $pid, $id and $m in this template, once for each
     * companion.
     */
    public String menuTemplate = "<a pic='$pid' pl='min' cmd='r1:$m:$id' oc='setOpe(false)'>$name</a>`";
    /**
     * updateSkillMenu() resets skillPoints to maxSkillPoints.
     */
    public int skillPoints;
    public int maxSkillPoints;
    /**
     * One two-byte row per skill, allocated by loadSkillData(). resetSlotStates() sets each row to
     * {-1, 0}, and countActiveSlots() counts the rows whose second byte is positive.
     */
    public static byte[][] slotStates;
    /**
     * The id of the interactive unit that was last tapped or activated. It is set just before the
     * request that goes with it is sent.
     */
    public static long usedObjectId;
    /**
     * Set to 0, 1 or 2 by slot actions 60, 61 and 62 just before the same request is sent.
     */
    public static byte modeChoice;
    /**
     * The pause, in milliseconds, that attackTarget() enforces between basic attacks.
     */
    public short actionDelay = 3000;
    /**
     * The start time and length, in milliseconds, of the current cast. drawCastArc() and update()
     * state 100 measure elapsed time against them.
     */
    public long actionStart;
    public long actionDuration;
    /**
     * The bar, slot and target rules of the skill being cast. They are kept apart from barIndex
     * and selectedIndex so that the cast can finish on the original slot.
     */
    public byte pendingBarIndex;
    public byte pendingIndex;
    public byte pendingTargetType;
    public byte pendingTargetCondition;
    public long unusedTime;
    /**
     * While set, handleKeys() calls attackTarget() every frame. Movement, taps on the map, menus
     * and target loss clear it.
     */
    public boolean autoAttack;
    /**
     * Marks an attack waiting for the walk toward the target to end. handleKeys() attacks once the
     * destination tile is reached.
     */
    public boolean attackPending;
    /**
     * The time of the last position report, used to hold reports to one per second.
     */
    private long lastRefresh = 0;
    /**
     * load() overwrites this from the stream. isInRange() uses it as the distance limit for range
     * type 2.
     */
    public static byte maxRange = 30;
    /**
     * The height in pixels of the slot row above the bottom edge. 20 is the resting position, and
     * the slide animation moves it in steps of 10.
     */
    public int barOffset = 20;
    /**
     * barVisible starts a bar switch. barRising marks its second half, after the bar index has
     * flipped.
     */
    public boolean barVisible;
    public boolean barRising;
    /**
     * The y of the current touch, or -1 after a release. pointerDragged() uses it to detect a
     * downward swipe from the bar area.
     */
    public int touchY;
    public Notifier activeDuel;
    public int counter;
    public long leaderId;
    // The opening scene's camera step per frame, x and y.
    public int[] scrollDelta = {4, 2};

    /**
     * The unit starts as kind 5 with four empty companion slots, and every action timer is set to
     * 1000.
     */
    private Commander()
    {
        kind = (byte)5;
        companions = new Companion[4];
        for (int i = 0; i < 2; i++)
        {
            for (int j = 0; j < 9; j++)
            {
                actionTimers[i][j] = 1000L;
            }
        }
    }

    public static Commander getInstance()
    {
        if (instance == null)
        {
            instance = new Commander();
        }
        return instance;
    }

    /**
     * Fields are read in a fixed order that must match the sender's layout. An IOException ends
     * the read, keeps the fields already read and is not reported.
     */
    public final void load(DataInputStream inputStream)
    {
        try
        {
            dirty = false;
            lastRefresh = BaseCanvas.currentTime;
            experience = inputStream.readInt();
            maxExperience = inputStream.readInt();
            id = inputStream.readLong();
            // A negative id makes the unit kind 4. Any other id, including 0, makes it kind 5.
            if (id < 0L)
            {
                kind = (byte)4;
            }
            else
            {
                kind = (byte)5;
            }
            // The action slots for this id are loaded right after the id is read, before the rest
            // of the record.
            GameScreen.loadActionSlots(id);
            team = inputStream.readByte();
            // This byte is read and discarded so that the following fields stay aligned.
            inputStream.readByte();
            avatar = inputStream.readByte();
            level = inputStream.readShort();
            name = inputStream.readUTF();
            health = inputStream.readInt();
            energy = inputStream.readInt();
            maxHealth = inputStream.readInt();
            maxEnergy = inputStream.readInt();
            state = inputStream.readByte();
            // A state of 2 is stored without calling setState(). update() then shows the death
            // page from the raw field.
            if (state != 2)
            {
                setState(state);
            }
            moveSteps[0] = inputStream.readByte();
            // The second step is half the first, shifted right by one, so 6 gives 3 and 7 also
            // gives 3. applyMove() uses it as the shorter vertical step on its second attempt.
            moveSteps[1] = (byte)(moveSteps[0] >> 1);
            weaponType = inputStream.readByte();
            // This overwrites the static range limit that every range-type-2 check uses.
            maxRange = inputStream.readByte();
            properties = TextRenderer.parseValues(inputStream.readUTF());
            // Loading a commander always drops all companions and the commander's captain flag.
            getInstance().clearCompanions();
            // The sum is cast to byte before being stored as a short, so it wraps into -128..127.
            // For example, 120 + 10 gives 130, which is stored as -126.
            bonusValue = (short)(byte)(Actor.propertyAt(0, properties) + GameScreen.statBonus);
            // The unit is registered only once. A later load reuses the existing entry and keeps
            // its animation and direction.
            if (UnitManager.findUnit(id) == null)
            {
                setAnimation((byte)0);
                setDirection((byte)1);
                UnitManager.addUnit(this);
            }
        }
        catch (IOException ioexception)
        {
            return;
        }
    }

    /**
     * The tile is computed from the pixel position, then copied into the current, last-reported,
     * start and destination fields. This leaves no walk pending and gives update() no change to
     * report. The result of screenToTileX goes into the tileY group and screenToTileY into the
     * tileX group, the same pairing moveInDirection() uses.
     */
    public final void refreshPosition()
    {
        short tile = WorldMap.screenToTileX(posX, posY);
        tileY = tile;
        lastSentTileY = tile;
        startTileY = tile;
        destTileY = tile;
        tile = WorldMap.screenToTileY(posX, posY);
        tileX = tile;
        lastSentTileX = tile;
        startTileX = tile;
        destTileX = tile;
        WorldMap.centerOn(tileY, tileX, true);
    }

    /**
     * The bytes are passed through ByteDecoder first. The first decoded byte goes to the SkillBook
     * constructor, and SkillBook.read() consumes the rest. If an IOException is thrown, the
     * message is printed and slotStates and cooldownEnds are not reallocated.
     */
    public static final void loadSkillData(byte[] data)
    {
        try
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(new ByteDecoder().decode(data));
            DataInputStream dis = new DataInputStream(bais);
            skillTree = new SkillBook(dis.readByte());
            skillTree.read(dis);
            dis.close();
            bais.close();
            // Both arrays are sized from the new skill count. The new cooldownEnds holds zeros, so
            // restoreCooldowns() then gives every skill slot an end time of 0.
            slotStates = new byte[skillTree.skills.length][2];
            cooldownEnds = null;
            cooldownEnds = new long[skillTree.skills.length];
        }
        catch (IOException ex)
        {
            System.out.println("\u041d\u0430\u0432\u044b\u043a\u0438 \u0432 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438 \u0434\u0430\u043d\u043d\u044b\u0445 \u043e\u0448\u0438\u0431\u043e\u043a");
            ex.printStackTrace();
        }
    }

    /**
     * Callers that index the result need loadSkillData() to have run, and no later reset() with a
     * mode other than 1.
     */
    public static Skill[] getSkills()
    {
        if (skillTree == null)
        {
            return null;
        }
        return skillTree.skills;
    }

    /**
     * slotStates must already be allocated by loadSkillData(), otherwise the length read fails.
     * The result counts rows whose second byte is positive.
     */
    public static byte countActiveSlots()
    {
        byte count = 0;
        for (int i = 0; i < slotStates.length; i++)
        {
            if (slotStates[i][1] > 0)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * With no skills loaded, this returns and leaves nothing to reset.
     */
    private static void resetSlotStates()
    {
        if (slotStates == null)
        {
            return;
        }
        for (int i = 0; i < slotStates.length; i++)
        {
            slotStates[i][0] = (byte) -1;
            slotStates[i][1] = 0;
        }
    }

    /**
     * The method works in two passes. The first pass sets each skill's available flag from its
     * parent's level and the commander's level. The second pass, run only if the "sk" form is
     * open, shows each skill's level as the item count and uses state 15 for unavailable skills or
     * 0 for available ones. Slot states and skill points are then reset, and the screen is marked
     * ready.
     */
    public final void updateSkillMenu()
    {
        FormBase formBase =
                GameScreen.instance.findForm("sk");
        int slotsLength = getSkills().length;
        for (int i = 0; i < slotsLength; i++)
        {
            Skill slotEntry;
            // A skill with a parent is available only when the parent reaches parentLevel
            // and the commander reaches requiredLevel; root skills always are.
            if ((slotEntry = getSkills()[i]).parentIndex >= 0)
            {
                Skill parentSlot = getSkills()[slotEntry.parentIndex];
                // Example: a skill with parentLevel 2 whose parent is at level 1 stays
                // unavailable, whatever the commander's level.
                if (slotEntry.parentLevel <= parentSlot.level && slotEntry.requiredLevel <= getInstance().level)
                {
                    slotEntry.available = true;
                }
                else
                {
                    slotEntry.available = false;
                }
            }
            else
            {
                slotEntry.available = true;
            }
        }
        if (formBase != null)
        {
            int slotCount = getSkills().length;
            for (int i = 0; i < slotCount; i++)
            {
                Skill slotEntry = getSkills()[i];
                ((KeyItem)formBase.findItem(Integer.toString(slotEntry.id)))
                        .setCount(slotEntry.level);
                if (!slotEntry.available)
                {
                    ((KeyItem)formBase
                            .findItem(Integer.toString(slotEntry.id))).setState(15);
                }
                else
                {
                    ((KeyItem)formBase
                            .findItem(Integer.toString(slotEntry.id))).setState(0);
                }
            }
        }
        // This runs whether or not the form was found.
        resetSlotStates();
        getInstance().skillPoints = getInstance().maxSkillPoints;
        GameScreen.instance.setReady(true);
    }

    public final void draw(Graphics graphics)
    {
        // The arc is drawn before super.draw(), so the unit's sprite appears on top of it.
        drawCastArc(graphics, screenX(), screenY());
        super.draw(graphics);
    }

    /**
     * The arc is drawn only in state 100. It is a 64 by 40 ellipse centred on the unit and swept
     * from 180 degrees. The angle is elapsed * (360000 / duration) / 1000, with the division
     * truncated. A 2000 ms cast gives 180 per second, so the arc reaches 180 degrees after one
     * second. A 7000 ms cast gives 51, so at its end the arc reaches 357 rather than 360.
     */
    private void drawCastArc(Graphics graphics, int x, int y)
    {
        if (state
                != (byte)100)
        {
            return;
        }
        graphics.setColor(71, 153, 243);
        graphics.fillArc(x - 32,
                (y - 20),
                64,
                40, 180,
                (int)((BaseCanvas.currentTime - actionStart)
                        * (360000L / actionDuration) / 1000L));
    }

    private void drawProgressBar(Graphics graphics)
    {
        // A 20-pixel band in palette colour 4 fills the bottom edge. Icon 1 is drawn at both
        // corners, mirrored on the right.
        graphics.setColor(Item.palettes
                [Item.paletteIndex][4]);
        graphics.fillRect(0, BaseCanvas.screenHeight - 20, BaseCanvas.screenWidth, 20);
        GameScreen.assets.drawIcon(graphics, 1, 0, BaseCanvas.screenHeight - 24, Sprite.TRANS_NONE);
        GameScreen.assets.drawIcon(graphics, 1,
                BaseCanvas.screenWidth - GameScreen.assets.iconWidth(1),
                (BaseCanvas.screenHeight - 24),
                Sprite.TRANS_MIRROR);
        // A zero maximum would divide by zero below; it is treated as 1 with no progress.
        if (maxExperience == 0)
        {
            maxExperience = 1;
            experience = 0;
        }
        // Example: a screen 240 pixels wide gives 21 boxes, or 210 pixels. The strip starts at
        // (240 - 210) >> 1 = 15. With experience 500 of 1000, barRight becomes 500 * 210 / 1000 =
        // 105 columns. barRight is a long, so the product does not overflow an int.
        int maxBars = (BaseCanvas.screenWidth - 30) / 10;
        long barRight = maxBars * 10;
        // At or past the maximum the bar stays full.
        if (experience < maxExperience)
        {
            barRight = experience * barRight / maxExperience;
        }
        // Each filled column is 1 pixel wide and 2 pixels high, 24 pixels above the bottom edge.
        // Its colour follows a gradient from the first column to the last.
        for (int i = 0; i < barRight; i++)
        {
            graphics.setColor(Item.gradientColor(16384767, 7667709, i,
                    (int)barRight));
            graphics.fillRect((BaseCanvas.screenWidth - maxBars * 10
                    >> 1) + i,
                    BaseCanvas.screenHeight - 20 - 4, 1,
                    2);
        }
        graphics.setColor(Item.palettes[Item.paletteIndex][7]);
        // The box outlines are drawn over the fill, 10 pixels apart across the same span.
        for (int i = 0; i < maxBars; i++)
        {
            graphics.drawRect((BaseCanvas.screenWidth - maxBars * 10
                    >> 1) + i * 10,
                    (BaseCanvas.screenHeight - 20 - 5), 10,
                    3);
        }
        graphics.drawLine(20, BaseCanvas.screenHeight - 20 - 1,
                BaseCanvas.screenWidth - 20,
                BaseCanvas.screenHeight - 20 - 1);
    }

    /**
     * One slide takes four calls while barVisible is set. Trace from the rest value: 20 goes to
     * 10, then to 0, where the bar index flips and barRising is set, then back to 10 and 20, where
     * barVisible is cleared. The row is drawn at screenHeight - barOffset, so at 0 it sits at the
     * bottom edge, and the bars switch while the row is hidden there.
     */
    public final void drawActionBar(Graphics graphics)
    {
        graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        if (barVisible)
        {
            if (barRising)
            {
                barOffset += 10;
                if (barOffset >= 20)
                {
                    barVisible = false;
                    barRising = false;
                }
            }
            else
            {
                barOffset -= 10;
            }
            if (barOffset == 0)
            {
                barRising = true;
                barIndex = (byte)(1 - barIndex);
            }
        }
        // The black 25-pixel band is painted before the experience strip and the slots, which are
        // drawn on top of it.
        graphics.setColor(0);
        graphics.fillRect(0,
                BaseCanvas.screenHeight - 25,
                BaseCanvas.screenWidth,
                25);
        drawProgressBar(graphics);
        // Example: width 240 gives slots 24 wide starting at x 11. The icon offset is (24 - 12) >>
        // 1 = 6, which centres a 12-pixel icon.
        int slotWidth = (BaseCanvas.screenWidth - 18) / 9;
        byte slotStartOffset = (byte)(slotWidth - 12 >> 1);
        int slotCount = actionSlots[0].length;
        for (int i = 0; i < slotCount; i++)
        {
            int xPos;
            graphics.drawRect(xPos =
                            11 + i * slotWidth, BaseCanvas.screenHeight - barOffset,
                    slotWidth,
                    18);
            if (actionSlots[barIndex][i] != -1)
            {
                // Skill slots use the skill's iconId. Action codes of 50 and up read their icon
                // from quickItems[code - 50][1], parsed as an int. Both branches place the icon at
                // 12 + i * slotWidth + offset.
                if (actionSlots[barIndex][i] < 50)
                {
                    GameScreen.assets.drawIcon(graphics,
                            getSkills()[actionSlots[barIndex][i]].iconId,
                            xPos + 1 + slotStartOffset,
                            BaseCanvas.screenHeight - barOffset + 4,
                            Sprite.TRANS_NONE);
                }
                else
                {
                    GameScreen.assets.drawIcon(graphics,
                            Integer.parseInt(TextRenderer.quickItems[actionSlots[barIndex][i] - 50][1]),
                            12 + i * slotWidth
                                    + slotStartOffset,
                            BaseCanvas.screenHeight - barOffset
                                    + 4, Sprite.TRANS_NONE);
                }
            }
            // Cooldown shading applies to skill slots and to the timed action codes. A skill uses
            // its cooldownSeconds. Code 50 uses 60 s, code 62 uses 5 s, and codes 60 and 61 keep
            // the 20 s default.
            if ((actionSlots[barIndex][i] != -1 && actionSlots[barIndex][i] < 50)
                    || isTimedAction(
            actionSlots[barIndex][i]))
            {
                long totalCooldown = 20000L;
                if (actionSlots[barIndex][i] < 50)
                {
                    totalCooldown =
                                    getSkills()[actionSlots[barIndex][i]].cooldownSeconds * 1000;
                }
                else if (actionSlots[barIndex][i]
                        == (byte) 50)
                {
                    totalCooldown = 60000L;
                }
                else if (actionSlots[barIndex][i] == 62)
                {
                    totalCooldown = 5000L;
                }
                int yPos = BaseCanvas.screenHeight - barOffset;
                int segmentTime = (int)(totalCooldown / 10L);
                long remainingTime = actionTimers[barIndex][i] - BaseCanvas.currentTime;
                // The remaining time is split into tenths of the full cooldown, plus two lines.
                // Example: 30000 ms left of 60000 gives 30000 / 6000 + 2 = 7 lines, drawn 2 pixels
                // apart from the top of the slot. An expired timer draws none.
                int segments = remainingTime <= 0L ? 0 : (int)(remainingTime / segmentTime) + 2;
                for (int j = 0; j < segments; j++)
                {
                    graphics.drawLine(xPos, yPos + j * 2,
                            xPos + slotWidth,
                            yPos + j * 2);
                }
            }
        }
        // The frame is drawn last, over the slots and their shading.
        GameScreen.assets.drawBarFrame(graphics, 11,
                BaseCanvas.screenHeight - barOffset,
                slotWidth);
    }

    /**
     * Each companion gets a name of at most two characters plus "..", so "Alex" is drawn as
     * "Al..". The name goes at 39, 20 + infoLines * 11 + i * 25, and its unit box at (i + 1) * 25
     * below the info lines. When a message of type below 2 is queued, the names move down by 4 +
     * lineHeight but the boxes do not.
     */
    public final void drawCompanions(Graphics graphics)
    {
        boolean messageShown = false;
        for (int i = 0; i < 4; i++)
        {
            if (companions[i] != null)
            {
                if (GameScreen.messages.size() > 0
                        && GameScreen.messageType < 2)
                {
                    messageShown = true;
                }
                graphics.setColor(2045931);
                String memberName = companions[i].name;
                if (companions[i].name.length() > 2)
                {
                    memberName =
                            new StringBuffer().append(companions[i].name.substring(0, 2)).append("..").toString();
                }
                graphics.drawString(memberName, 39,
                        20 + infoLines() * 11 + i * 25
                                + (messageShown
                                ? 4 + Style.lineHeight
                                : 0),
                        Graphics.TOP | Graphics.LEFT);
                GameScreen.instance.renderUnitBox(graphics,
                        companions[i], 0,
                        (i + 1) * 25 + infoLines() * 11, 3);
            }
        }
    }

    /**
     * The companion takes the lowest empty slot and is enabled. With all four slots full, it is
     * not stored.
     */
    public final void addCompanion(Companion companion)
    {
        for (int i = 0; i < 4; i++)
        {
            if (companions[i] == null)
            {
                companions[i] = companion;
                companions[i].enabled = true;
                return;
            }
        }
    }

    /**
     * Matches by reference, not by id.
     */
    public final boolean hasCompanion(Hero companion)
    {
        for (int i = 0; i < 4; i++)
        {
            if (companions[i] == companion)
            {
                return true;
            }
        }
        return false;
    }

    public final boolean hasAnyCompanion()
    {
        for (int i = 0; i < 4; i++)
        {
            if (companions[i] != null)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first slot with a matching id is cleared. The companion is disabled only if its
     * unit is still registered and viewMode is 3; otherwise its enabled flag is left as it was.
     */
    public final void removeCompanion(long memberId)
    {
        for (int i = 0; i < 4; i++)
        {
            if (companions[i] != null
                    && companions[i].id == memberId)
            {
                if (UnitManager.findUnit(memberId) != null
                        && Unit.viewMode == 3)
                {
                    companions[i].enabled = false;
                }
                companions[i] = null;
                return;
            }
        }
    }

    /**
     * This also marks the screen ready and clears the commander's own captain flag. The flags of
     * the removed companions are not touched.
     */
    public final void clearCompanions()
    {
        GameScreen.instance.setReady(true);
        for (int i = 0; i < 4; i++)
        {
            companions[i] = null;
        }
        if (captain)
        {
            captain = false;
        }
    }

    /**
     * The commander's own id is checked first, so it is found even with no companions.
     */
    public final Companion findMember(long memberId)
    {
        if (memberId == id)
        {
            return this;
        }
        for (int i = 0; i < 4; i++)
        {
            if (companions[i] != null
                    && companions[i].id == memberId)
            {
                return companions[i];
            }
        }
        return null;
    }

    /**
     * Sets the captain flag on whichever of the commander or the companions has the given id, and
     * clears it on all others. With no match, nobody keeps the flag.
     */
    public final void markCaptain(long memberId)
    {
        if (memberId == id)
        {
            captain = true;
        }
        else
        {
            captain = false;
        }
        for (int i = 0; i < 4; i++)
        {
            if (companions[i] != null)
            {
                if (companions[i].id == memberId)
                {
                    companions[i].captain = true;
                }
                else
                {
                    companions[i].captain = false;
                }
            }
        }
    }

    /**
     * Each present companion adds one element to a fixed-size form. The name is inserted first,
     * then the picture id, then the companion id and the action formAction.
     */
    public final String buildMemberMenu(String formAction)
    {
        StringBuffer formContent;
        (formContent = new StringBuffer()).append("<form pl='fw' w='80' h='100'>");
        for (int i = 0; i < 4; i++)
        {
            if (companions[i] != null)
            {
                String elementDef =
                        ImageLoader.replaceParam
                                (menuTemplate, "$name", companions[i].name);
                // The captain gets picture id 70; others get -1.
                if (companions[i].captain)
                {
                    elementDef =
                            ImageLoader.replaceParam
                                    (elementDef, "$pid", "70");
                }
                else
                {
                    elementDef =
                            ImageLoader.replaceParam
                                    (elementDef, "$pid", "-1");
                }
                formContent.append(ImageLoader.replaceParam
                        (ImageLoader.replaceParam
                                (elementDef, "$id",
                                        Long.toString
                                                (companions[i].id)),
                                "$m",
                                formAction));
            }
        }
        formContent.append("</form>");
        return formContent.toString();
    }

    /**
     * This runs every frame. States 0, 1, 7, 8 and 10 take input. State 2 shows death. State 9
     * allows only exit and a few actions. State 100 runs a cast. Any other state only halts.
     * super.update() runs after every branch.
     */
    public final void update()
    {
        switch (state)
        {
            case 0:
            case 1:
            case 7:
            case 8:
            case 10:
                // Reports go out at most once per second and only when the tile changed.
                // lastRefresh moves only when a report is sent, so the first change after an idle
                // spell is sent at once.
                if ((BaseCanvas.currentTime - lastRefresh)
                        >= 1000L)
                {
                    if (lastSentTileX != tileX
                            || lastSentTileY != tileY)
                    {
                        lastSentTileX = tileX;
                        lastSentTileY = tileY;
                        GameScreen.connection.send(50331648, null);
                        lastRefresh = BaseCanvas.currentTime;
                    }
                }
                // Keys are read only with no form open or with a form of type "sm", and only when
                // the screen is ready and the unit is enabled.
                if ((GameScreen.instance.activeForm == null
                        || GameScreen.instance.activeForm.type.equals("sm"))
                        && GameScreen.instance.isReady()
                        && enabled)
                {
                    handleKeys();
                }
                // The map-object check runs only while paused or in animation 1 or 6.
                if (GameScreen.isPause
                        || animation == 1
                        || animation == 6)
                {
                    // Stepping onto a map object while in sub state 0 stops the walk, changes sub
                    // state and sends two requests once; isPause is cleared so the check does
                    // not repeat.
                    if (isOnObject(tileX, tileY)
                            && GameScreen.subState == 0)
                    {
                        setAnimation((byte)0);
                        GameScreen.setSubState((byte)1);
                        GameScreen.connection.send(50331648, null);
                        GameScreen.connection.send(33554433, null);
                        GameScreen.isPause = false;
                    }
                }
                break;
            case 2:
                // The death page is opened only if no "death" form exists, so it is not reopened
                // on every frame in state 2.
                if (GameScreen.instance.findForm("death") == null)
                {
                    GameScreen.instance.showXmlPage("/xml/deathatn.xml");
                }
                halt();
                break;
            // State 9 allows only exit (a direction key) and the slots holding 50 or 65..68; the
            // unit is halted after.
            case 9:
                if (GameScreen.instance.activeForm == null)
                {
                    // selectedIndex is assigned inside the condition, so it holds the pressed slot
                    // whenever a slot key is down.
                    if (findPressed(DIRECTION_KEYS,
                            (byte)10) != -1)
                    {
                        GameScreen.instance.showXmlPage("/xml/exitMin.xml");
                    }
                    else if ((selectedIndex =
                            findPressed(SLOT_KEYS,
                                    (byte)1)) != -1)
                    {
                        if (actionSlots[barIndex][selectedIndex] == 50
                                || actionSlots[barIndex][selectedIndex] == 65
                                || actionSlots[barIndex][selectedIndex] == 66
                                || actionSlots[barIndex][selectedIndex] == 67
                                || actionSlots[barIndex][selectedIndex] == 68)
                        {
                            useSlot(selectedIndex);
                        }
                    }
                }
                halt();
                break;
            case 100:
                // Animation 4 is set again on every frame of the cast.
                setAnimation((byte)4);
                if (BaseCanvas.currentTime - actionStart
                        >= actionDuration)
                {
                    // The cast uses the saved bar and slot, and state 0 follows. Any cancel later
                    // in the same frame then does nothing, because cancelCast() acts only in state
                    // 100.
                    castSkill(pendingBarIndex,
                            pendingIndex);
                    setState((byte)0);
                }
                int slot = 0;
                // A direction, attack, next-target or slot key during the cast cancels it. The new
                // action runs in the same frame, except for a slot press, which cancels first so
                // that useSlot() starts from state 0.
                if ((pressedDirection = findPressed(DIRECTION_KEYS,
                        (byte)10)) != -1)
                {
                    moveInDirection(pressedDirection);
                    cancelCast();
                }
                else if (GameScreen.instance.isKeyDown((byte)14))
                {
                    attackTarget();
                    cancelCast();
                }
                else if (GameScreen.instance.isKeyDown((byte)16))
                {
                    UnitManager.selectNext();
                    cancelCast();
                }
                else if ((slot =
                        findPressed(SLOT_KEYS, (byte)1)) != -1)
                {
                    cancelCast();
                    selectedIndex = (byte)slot;
                    useSlot(selectedIndex);
                }
                // The cast is also cancelled once the target is gone, or no longer fits the target
                // rule saved from the skill.
                if (UnitManager.target == null
                        || !isTargetAllowed(pendingTargetType,
                                pendingTargetCondition))
                {
                    cancelCast();
                }
                halt();
                break;
            default:
                halt();
        }
        super.update();
    }

    /**
     * The y value is kept for drag detection before any check. Taps act only with no form open,
     * the screen ready, the unit enabled and canAct() true. Taps above viewHeight - 5 go to the
     * map. Taps in the strip from 20 to 2 pixels above the bottom go to the action bar.
     */
    public final void pointerPressed(int x,
                           int y)
    {
        touchY = y;
        if (GameScreen.instance.activeForm == null
                && GameScreen.instance.isReady()
                && enabled)
        {
            if (!canAct())
            {
                return;
            }
            if (y <= WorldMap.viewHeight - 5)
            {
                // Any tap on the map stops automatic attacking.
                autoAttack = false;
                attackPending = false;
                int mapClick;
                // pickTile packs the row into the high 16 bits and the column into the low 16 bits.
                short tapTileY =
                        (short)((mapClick =
                                WorldMap.pickTile(x + WorldMap.scrollX,
                                        y + WorldMap.scrollY)) >> 16);
                short tapTileX;
                Unit targetUnit
                        = UnitManager.findAt(tapTileX =
                        (short)(mapClick & 65535), tapTileY);
                if (targetUnit != null)
                {
                    // A tap on the current target opens its menu. If no menu opens because the
                    // target is hostile, absent or the commander itself, the tap attacks it.
                    if (targetUnit == UnitManager.target)
                    {
                        if (!openTargetMenu())
                        {
                            attackTarget();
                        }
                        return;
                    }
                    // A kind-1 unit is used, not selected: its id is stored and a request is sent.
                    if (targetUnit.kind == 1)
                    {
                        usedObjectId = targetUnit.id;
                        GameScreen.connection.send(100663320, null);
                        return;
                    }
                    // Other units become the target only within selectRange. A unit further away
                    // falls through to a plain walk to the tapped tile.
                    if (UnitManager.isWithin((Actor)targetUnit,
                            UnitManager.selectRange))
                    {
                        UnitManager.setTarget((Actor)targetUnit, true);
                        Actor.faceTowards(this, (Actor)targetUnit);
                        return;
                    }
                }
                walkTo(tapTileX, tapTileY);
                // A marker effect 102 is sent at the tapped point in world coordinates.
                Notifier.send(x + WorldMap.scrollX,
                        y + WorldMap.scrollY, 102,
                        true);
            }
            else if (y > BaseCanvas.screenHeight - 20
                    && y < BaseCanvas.screenHeight - 2)
            {
                if (!canAct())
                {
                    return;
                }
                // In states 7, 8 and 9 taps on the bar are ignored.
                if (state == 7 || state == 8 || state == 9)
                {
                    return;
                }
                if (x > 11 && x < BaseCanvas.screenWidth - 11)
                {
                    // Example: width 240 gives slotWidth 24, so x 60 maps to (60 - 11) / 24 = 2.
                    // The last accepted x, 228, maps to 9, which useSlot() rejects.
                    selectedIndex =
                            (byte)((x - 11) / ((BaseCanvas.screenWidth - 18) / 9));
                    useSlot(selectedIndex);
                    return;
                }
                // This point is reached only when x is 11 or at least screenWidth - 11. So the
                // left edge starts a bar switch, the right edge asks for the menu, and x exactly
                // 11 does nothing.
                if (x < 11)
                {
                    barVisible = true;
                    return;
                }
                if (x > BaseCanvas.screenWidth - 18)
                {
                    GameScreen.instance.menuRequested = true;
                }
            }
        }
    }

    public final void pointerReleased()
    {
        // Setting -1 keeps pointerDragged() from treating later drags as swipes from the bar.
        touchY = -1;
    }

    /**
     * A drag of more than 6 pixels downward that started in the bottom 35 pixels starts a bar
     * switch.
     */
    public final void pointerDragged(int y)
    {
        if (touchY > BaseCanvas.screenHeight - 35)
        {
            if (y - touchY > 6)
            {
                barVisible = true;
            }
        }
    }

    /**
     * At most one key action runs per call, in this order: direction, attack key 14, next-target
     * key 16, slot keys, bar-switch key 0, target-menu key 17. With no key down and the walk
     * finished, a non-looping animation is reset to 0. The attack follow-up after the chain runs
     * in every case.
     */
    private void handleKeys()
    {
        if (!canAct())
        {
            return;
        }
        if ((pressedDirection = findPressed(DIRECTION_KEYS,
                (byte)10)) != -1)
        {
            moveInDirection(pressedDirection);
        }
        else if (GameScreen.instance.isKeyDown((byte)14))
        {
            attackTarget();
        }
        else if (GameScreen.instance.isKeyDown((byte)16))
        {
            UnitManager.selectNext();
            if (this != UnitManager.target)
            {
                Actor.faceTowards(this, UnitManager.target);
            }
            GameScreen.instance.clearKeys();
        }
        else if ((selectedIndex =
                findPressed(SLOT_KEYS,
                        (byte)1)) != -1)
        {
            useSlot(selectedIndex);
        }
        else if (GameScreen.instance.isKeyDown((byte)0))
        {
            barVisible = true;
        }
        else if (GameScreen.instance.isKeyDown((byte)17))
        {
            openTargetMenu();
        }
        else if (!Actor.isLoopingAnimation(animation)
                && destTileY == tileY
                && destTileX == tileX)
        {
            setAnimation((byte)0);
        }
        if (UnitManager.target != null
                && UnitManager.target != this)
        {
            // The && binds tighter than ||, so an attack fires every frame under autoAttack, or
            // once attackPending is set and the walk has reached its destination.
            if (autoAttack || attackPending && destTileX == tileX && destTileY == tileY)
            {
                attackTarget();
            }
        }
        else
        {
            autoAttack = false;
            attackPending = false;
        }
    }

    /**
     * Returns false when the unit is disabled or in any of states 2 to 6. States 7, 8, 9 and 100
     * still pass, and callers that need more exclude them themselves.
     */
    private boolean canAct()
    {
        if (!enabled)
        {
            return false;
        }
        if (state == 3
                || state == 4
                || state == 5
                || state == 6
                || state == 2)
        {
            return false;
        }
        return true;
    }

    /**
     * The unit always halts and keys are always cleared, even when no menu opens. The result is
     * true only for a non-hostile target other than the commander, which lets attackTarget() go on
     * for hostile targets.
     */
    private boolean openTargetMenu()
    {
        halt();
        GameScreen.instance.clearKeys();
        if (UnitManager.target != null
                && UnitManager.target != this)
        {
            Actor.faceTowards(this, UnitManager.target);
            if (!UnitManager.target.hostile)
            {
                // Kind 2 opens through a server request instead of a local menu.
                if (UnitManager.target.kind == 2)
                {
                    GameScreen.connection.send(201326593, null);
                    autoAttack = false;
                    attackPending = false;
                    return true;
                }
                // For kinds other than 0 and 3 the empty string is still passed to showForm()
                // after the $id substitution.
                String xmlResource = "";
                // Kind 0 picks menu 1 for the same team or menu 2 otherwise; kind 3 picks menu
                // 3; other kinds get an empty string for xmlResource.
                if (UnitManager.target.kind == 0)
                {
                    if (UnitManager.target.team == team)
                    {
                        xmlResource =
                                TextRenderer.readText("/xml/leftMenu1.xml");
                    }
                    else
                    {
                        xmlResource =
                                TextRenderer.readText("/xml/leftMenu2.xml");
                    }
                }
                else if (UnitManager.target.kind == 3)
                {
                    xmlResource = TextRenderer.readText("/xml/leftMenu3.xml");
                }
                GameScreen.instance.showForm(
                        ImageLoader.openStream(
                                ImageLoader.replaceParam(xmlResource, "$id",
                                        Long.toString(UnitManager.target.id))));
                autoAttack = false;
                attackPending = false;
                return true;
            }
        }
        return false;
    }

    /**
     * The unit moves by pixels, and its tiles are then recomputed from the new position. Setting
     * the destination to the current tile drops any walk in progress, so the next handleKeys()
     * call does not resume it.
     */
    private void moveInDirection(byte newDirection)
    {
        autoAttack = false;
        attackPending = false;
        setDirection(newDirection);
        setAnimation((byte)1);
        applyMove(newDirection);
        destTileX =
                tileX =
                        WorldMap.screenToTileY(posX, posY);
        destTileY =
                tileY =
                        WorldMap.screenToTileX(posX, posY);
    }

    /**
     * The straight step is tried first, then the two diagonals, each with the full step from
     * moveSteps[0] on both axes and a line-of-sight check from the current tile. If all three are
     * blocked, the same three are tried with the shorter vertical step. Example with steps 6 and 3
     * and direction 0: (0,-6), (-6,-6), (6,-6), then (0,-3), (-6,-3), (6,-3). If every step is
     * blocked the unit stays put.
     */
    private void applyMove(byte index)
    {
        boolean moved = false;
        for (int i = 0; i < 3; i++)
        {
            if (WorldMap.hasLineOfSight((posX
                                    + DIRECTIONS[index][i][0]
                                    * moveSteps[0]),
                    (posY
                            + DIRECTIONS[index][i][1]
                            * moveSteps[0]),
                    tileY, tileX))
            {
                moved = true;
                moveDx =
                        DIRECTIONS[index][i][0]
                                * moveSteps[0];
                moveDy =
                        DIRECTIONS[index][i][1]
                                * moveSteps[0];
                break;
            }
        }
        if (!moved)
        {
            // Retry with the shorter vertical step.
            for (int j = 0; j < 3; j++)
            {
                if (WorldMap.hasLineOfSight((posX
                                        + (DIRECTIONS[index][j][0]
                                        * moveSteps[0])),
                        (posY
                                + DIRECTIONS[index][j][1]
                                * moveSteps[1]),
                        tileY, tileX))
                {
                    moveDx =
                            DIRECTIONS[index][j][0]
                                    * moveSteps[0];
                    moveDy =
                            DIRECTIONS[index][j][1]
                                    * moveSteps[1];
                    moved = true;
                    break;
                }
            }
        }
        if (!moved)
        {
            moveDy = moveDx = 0;
        }
        posX += moveDx;
        posY += moveDy;
    }

    /**
     * A usable object on the commander's own tile takes precedence over attacking, then a busy
     * UnitManager, then a friendly target's menu. Only after those does the unit turn to the
     * target and, unless in state 8, play attack animation 2.
     */
    private void attackTarget()
    {
        if (!tryInteract(this)
                && !UnitManager.isBusy()
                && !openTargetMenu())
        {
            Actor.faceTowards(this, UnitManager.target);
            if (state == 8)
            {
                return;
            }
            setAnimation((byte)2);
            // A request is sent only at a live, hostile target other than the commander, and only
            // after lastActionTime. Within range type 2, the attack request, cooldown and hit
            // effect 3 go out. Otherwise the unit walks to the target's tile with attackPending
            // set, so handleKeys() calls again on arrival.
            if (UnitManager.target != null
                    && UnitManager.target != this
                    && UnitManager.target.state != 2
                    && UnitManager.target.hostile
                    && lastActionTime < BaseCanvas.currentTime)
            {
                if (isInRange((byte)2))
                {
                    GameScreen.connection.send(83886080, null);
                    lastActionTime = BaseCanvas.currentTime + actionDelay;
                    Notifier.send(UnitManager.target, 3, true);
                    // autoAttack makes handleKeys repeat attackTarget each frame while the
                    // target stays selected.
                    autoAttack = true;
                    attackPending = false;
                    return;
                }
                attackPending = true;
                walkTo(UnitManager.target.tileX,
                        UnitManager.target.tileY);
            }
        }
    }

    /**
     * Keys are checked in array order, so the first one held wins. With 10 and 12 both held,
     * direction 0 is returned. An empty array or no key held returns -1.
     */
    private static byte findPressed(byte[] keys, byte offset)
    {
        int count;
        if ((count = keys.length) != 0)
        {
            for (int i = 0; i < count; i++)
            {
                if (GameScreen.instance.isKeyDown(keys[i]))
                {
                    // The key code minus offset gives a zero-based index: direction keys 10..13
                    // become directions 0..3, slot keys 1..9 become slots 0..8.
                    return (byte)(keys[i] - offset);
                }
            }
            return -1;
        }
        return -1;
    }

    // Kinds 0 and 1 need no target; otherwise the target must match the required side.
    private static boolean isTargetAllowed(byte targetType,
            byte targetCondition)
    {
        if (targetType == 0
                || targetType == 1)
        {
            return true;
        }
        // Condition 0 needs a target that is not hostile, condition 1 a hostile target, and
        // condition 2 accepts anything, even no target. Any other condition value is rejected.
        switch (targetCondition)
        {
            case 0:
                if (UnitManager.target == null
                        || UnitManager.target.hostile)
                {
                    break;
                }
                return true;
            case 1:
                if (UnitManager.target == null
                        || !UnitManager.target.hostile)
                {
                    break;
                }
                return true;
            case 2:
                return true;
        }
        return false;
    }

    /**
     * Only range type 2 is checked, as distance to the current target within maxRange. Every other
     * type passes.
     */
    public static boolean isInRange(byte rangeType)
    {
        if (rangeType != (byte)2
                || UnitManager.isWithin(UnitManager.target,
                maxRange))
        {
            return true;
        }
        return false;
    }

    /**
     * The slot must hold a skill index, which useSlot() ensures before calling. On success the
     * skill's cast length and target rules are copied into the cast fields. On failure they keep
     * their previous values.
     */
    private boolean canUseSkill(byte index)
    {
        Skill slotEntry =
                getSkills
                        ()[actionSlots[barIndex][index]];
        if (canAct()
                && state != 7
                && slotEntry.level > 0
                && state != 8
                && actionTimers[barIndex][index]
                <= BaseCanvas.currentTime
                && (slotEntry.requiredWeapon == -1
                || weaponType == slotEntry.requiredWeapon)
                && energy >= slotEntry.manaCost
                && isTargetAllowed(slotEntry.targetType,
                slotEntry.targetCondition)
                && isInRange(slotEntry.rangeType))
        {
            // The cast length is whole seconds times 1000, so a 2-second skill gives 2000 ms and 0
            // seconds means an instant cast.
            actionDuration = slotEntry.castSeconds * 1000;
            pendingTargetType = slotEntry.targetType;
            pendingTargetCondition = slotEntry.targetCondition;
            return true;
        }
        return false;
    }

    // Slot values below 50 are skills, 50 and above are menu actions.
    private void useSlot(byte index)
    {
        // Key input always gives 0..8, but a tap at the right end of the bar gives 9, which stops
        // here.
        if (index >= 9)
        {
            return;
        }
        if (actionSlots[barIndex][index] == -1)
        {
            return;
        }
        if (actionSlots[barIndex][index]
                >= (byte)50)
        {
            // A timed action with a running timer is ignored. Other action codes have no timer
            // gate.
            if (isTimedAction(
                    actionSlots[barIndex][index])
                    && actionTimers[barIndex][index]
                    > BaseCanvas.currentTime)
            {
                return;
            }
            switch (actionSlots[barIndex][index])
            {
                // Code 50 sends a different request when the unit is in state 9.
                case 50:
                    GameScreen.instance.setReady(false);
                    if (getState() == 9)
                    {
                        GameScreen.connection.send(134217729, null);
                    }
                    else
                    {
                        GameScreen.connection.send(134217732, null);
                    }
                    GameScreen.instance.clearKeys();
                    break;
                case 51:
                    GameScreen.instance.setReady(false);
                    GameScreen.connection.send(285212681, null);
                    break;
                case 52:
                    GameScreen.instance.setReady(false);
                    GameScreen.connection.send(100663296, null);
                    GameScreen.instance.clearKeys();
                    break;
                case 53:
                    GameScreen.instance.setReady(false);
                    GameScreen.connection.send(50331650, null);
                    GameScreen.instance.clearKeys();
                    break;
                case 54:
                    GameScreen.instance.showMainMenu();
                    GameScreen.instance.clearKeys();
                    break;
                case 55:
                    GameScreen.instance.setReady(false);
                    GameScreen.connection.send(150994948, null);
                    GameScreen.instance.clearKeys();
                    break;
                case 56:
                    GameScreen.instance.setReady(false);
                    GameScreen.connection.send(184549381, null);
                    break;
                case 57:
                    GameScreen.instance.setReady(false);
                    GameScreen.connection.send(385875968, null);
                    GameScreen.instance.clearKeys();
                    break;
                case 58:
                    // viewMode cycles through 0..3, so 3 wraps to 0, and the label for the new
                    // mode is shown as a type-4 message.
                    Unit.viewMode = (byte)((Unit.viewMode + 1) % 4);
                    GameScreen.addMessage(TextRenderer.labels[1]
                            [Unit.viewMode], 4);
                    GameScreen.instance.clearKeys();
                    break;
                case 59:
                    attackTarget();
                    break;
                case 60:
                    modeChoice = 0;
                    GameScreen.connection.send(100663321, null);
                    break;
                case 61:
                    modeChoice = 1;
                    GameScreen.connection.send(100663321, null);
                    break;
                case 62:
                    modeChoice = 2;
                    GameScreen.connection.send(100663321, null);
                    break;
                case 63:
                    GameScreen.instance.showSettings();
                    GameScreen.instance.clearKeys();
                    break;
                case 64:
                    GameScreen.instance.setReady(false);
                    GameScreen.connection.send(201326595, null);
                    GameScreen.instance.clearKeys();
                    break;
                case 65:
                case 66:
                case 67:
                case 68:
                    if (GameScreen.instance.activeForm
                            == null)
                    {
                        if (state == 9)
                        {
                            GameScreen.instance.showXmlPage("/xml/exitMin.xml");
                            break;
                        }
                        // Codes 65..68 map to directions 0..3, the same order as DIRECTIONS: up,
                        // down, left, right. In state 9 they open the exit page instead.
                        moveInDirection((byte)(actionSlots[
                                barIndex][index]
                                - 65));
                    }
                    break;
                case 69:
                    UnitManager.setTarget(this, true);
                    break;
                case 70:
                    GameScreen.instance.setReady(false);
                    GameScreen.connection.send(218103808, null);
                    GameScreen.instance.clearKeys();
                    break;
                case 71:
                    UnitManager.selectNext();
                    if (this != UnitManager.target)
                    {
                        Actor.faceTowards(this, UnitManager.target);
                    }
                    GameScreen.instance.clearKeys();
                    break;
                case 72:
                    if (companions == null)
                    {
                        UnitManager.setTarget(this, true);
                    }
                    // The list holds the present companions in slot order with the commander last.
                    // A target that is neither a member nor the commander is replaced by the
                    // commander.
                    Vector allCompanions =
                            new Vector();
                    int limit = companions.length;
                    for (int i = 0; i < limit; i++)
                    {
                        if (companions[i] != null)
                        {
                            allCompanions.addElement(companions[i]);
                        }
                    }
                    allCompanions.addElement(this);
                    if (UnitManager.target != null)
                    {
                        if (findMember(UnitManager.target.id) == null
                                && UnitManager.target.id
                                != getInstance().id)
                        {
                            UnitManager.setTarget(getInstance(), true);
                        }
                        else
                        {
                            int currentIndex =
                                    -1;
                            int size =
                                    allCompanions.size();

                            int i = 0;
                            int nextIndex;
                            for (;
                                 i < size; i++)
                            {
                                if (((Actor)allCompanions
                                        .elementAt(i)).id
                                        == UnitManager.target.id)
                                {
                                    currentIndex = i;
                                }
                            }
                            size = allCompanions.size();

                            for (i = 0; i < size; i++)
                            {
                                nextIndex =
                                        (currentIndex + i) % size;
                                Actor candidate = ((Actor)allCompanions
                                        .elementAt(nextIndex));
                                if (UnitManager.findUnit(candidate.id) != null
                                        && UnitManager.isWithin(candidate, UnitManager.selectRange))
                                {
                                    UnitManager.setTarget(candidate, true);
                                }
                            }
                        }
                    }
                    break;
                case 73:
                    GameScreen.instance.setReady(false);
                    GameScreen.connection.send(352321544, ":");
                    GameScreen.instance.clearKeys();
                    break;
                case 74:
                    if (getInstance().pet != null)
                    {
                        GameScreen.connection.send(536870913, ":");
                    }
                    else
                    {
                        GameScreen.connection.send(536870912, ":");
                    }
                    GameScreen.instance.clearKeys();
                    break;
                case 75:
                    if (getInstance().pet != null)
                    {
                        GameScreen.connection.send(536870926, null);
                    }
                    GameScreen.instance.clearKeys();
            }
            // After a timed action, every slot on both bars holding the same code gets the timer:
            // 60 s for 50, 20 s for 60 and 61, 5 s for 62. Duplicate slots therefore show the same
            // cooldown.
            if (isTimedAction(
                    actionSlots[barIndex][index]))
            {
                for (int bar = 0; bar < 2; bar++)
                {
                    for (int slotIndex = 0; slotIndex < 9; slotIndex++)
                    {
                        if (actionSlots[barIndex][index]
                                == actionSlots[bar][
                                                slotIndex])
                        {
                            switch (actionSlots[bar][
                                    slotIndex])
                            {
                                case 50:
                                    actionTimers[bar][
                                            slotIndex]
                                            = BaseCanvas.currentTime + 60000L;
                                    break;
                                case 60:
                                case 61:
                                    actionTimers[bar][
                                            slotIndex]
                                            = BaseCanvas.currentTime + 20000L;
                                    break;
                                case 62:
                                    actionTimers[bar][
                                            slotIndex]
                                            = BaseCanvas.currentTime + 5000L;
                            }
                        }
                    }
                }
            }
        }
        else if (canUseSkill(index))
        {
            // A zero cast time sends the request and casts at once. cancelCast() then changes
            // nothing, because the state is not 100.
            if (actionDuration == 0L)
            {
                GameScreen.connection.send(117440516, null);
                castSkill(barIndex, index);
                cancelCast();
            }
            else
            {
                // The pending bar and slot are kept because the player may flip bars before the
                // cast ends; update() casts with these, not the current barIndex.
                pendingBarIndex = barIndex;
                pendingIndex = index;
                actionStart = BaseCanvas.currentTime;
                setState((byte)100);
                GameScreen.connection.send(117440516, null);
            }
            // Keys are cleared after a usable skill, whether it is cast at once or starts a cast.
            // A skill that fails canUseSkill() leaves the keys as they are.
            GameScreen.instance.clearKeys();
        }
    }

    /**
     * The cast slot is made the current bar and selection, so currentActionType() reports this
     * skill afterwards. The skill's targetType picks where its effect appears: 0 on the commander,
     * 1 at the commander's world point, 2 on the target, 3 at the target's world point. Other
     * types send no effect.
     */
    private void castSkill(byte barIndex, byte slotIndex)
    {
        System.out.println
                (new StringBuffer().append("trIndex:").append(barIndex)
                        .toString());
        System.out.println
                (new StringBuffer().append("index:").append(slotIndex)
                        .toString());
        this.barIndex = barIndex;
        selectedIndex = slotIndex;
        switch (skillTree.skills[
                actionSlots[barIndex][slotIndex]].targetType)
        {
            case 0:
                Notifier.send(this, skillTree.skills[
                        actionSlots[barIndex][
                                slotIndex]].effectId, true);
                break;
            case 1:
                Notifier.send((screenX() + WorldMap.scrollX),
                        (screenY() + WorldMap.scrollY),
                        skillTree.skills[actionSlots[
                                barIndex]
                                [slotIndex]].effectId,
                        true);
                break;
            case 2:
                Notifier.send(UnitManager.target, skillTree.skills[
                        actionSlots[barIndex][
                                slotIndex]].effectId, true);
                break;
            case 3:
                Notifier.send((UnitManager.target.screenX()
                                + WorldMap.scrollX),
                        (UnitManager.target.screenY()
                                + WorldMap.scrollY),
                        skillTree.skills[actionSlots[
                                barIndex]
                                [slotIndex]].effectId,
                        true);
        }
        // The cooldown below covers every slot on both bars that holds this skill, and also
        // records the end time by skill index in cooldownEnds.
        GameScreen.connection.send(117440513, null);
        for (int bar = 0; bar < 2; bar++)
        {
            for (int i = 0; i < 9; i++)
            {
                if (actionSlots[barIndex][slotIndex]
                        == actionSlots[bar][i])
                {
                    actionTimers[bar][i] =
                            (cooldownEnds[actionSlots[
                                    bar][
                                            i]] =
                                    BaseCanvas.currentTime + skillTree.skills[
                                            actionSlots[
                                                    bar]
                                                    [i]].cooldownSeconds * 1000);
                }
            }
        }
    }

    /**
     * The selected slot must hold a skill index. The result is the skill's id, not its index.
     */
    public final byte currentActionType()
    {
        return skillTree.skills[
                actionSlots[barIndex][selectedIndex]].id;
    }

    /**
     * Only kind-1 units on the same tile as the given actor count. The first one whose
     * isAvailable() is true is stored, requested and activated, and an unavailable one is skipped
     * in favour of later units.
     */
    public static boolean tryInteract(Actor target)
    {
        int total = UnitManager.getUnitCount();
        for (int i = 0; i < total; i++)
        {
            Unit unit;
            if ((unit =
                    UnitManager.getUnit(i)).kind == 1
                    && unit.tileY == target.tileY
                    && unit.tileX == target.tileX)
            {
                if (((InteractiveUnit)unit).isAvailable())
                {
                    usedObjectId = unit.id;
                    GameScreen.connection.send(100663320, null);
                    GameScreen.instance.clearKeys();
                    ((InteractiveUnit)unit).activate();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Skill slots whose skill is at level 0 or below are emptied. Action codes of 50 and up and
     * empty slots are left alone.
     */
    public final void clearEmptySlots()
    {
        int bar = 0;
        for (int barCount = actionSlots.length; bar < barCount; bar++)
        {
            for (int i = 0; i < 9; i++)
            {
                if (actionSlots[bar][i] > -1
                        && actionSlots[bar][i] < 50
                        && getSkills()[actionSlots[
                                bar][i]].level
                        <= 0)
                {
                    actionSlots[bar][i] = -1;
                }
            }
        }
    }

    /**
     * The state is assigned directly, without setState(), and only state 100 is changed.
     */
    public final void cancelCast()
    {
        if (state == 100)
        {
            state = 0;
            setAnimation((byte)0);
        }
    }

    /**
     * Mode 1 clears only buffs and attack flags; any other mode also drops inventory, equipment, the
     * skill list and counters.
     */
    public final void reset(byte mode)
    {
        autoAttack = false;
        attackPending = false;
        // Buffs always return to five empty entries each. Mode 1 stops here and keeps the
        // inventory, equipment, skill tree and counters.
        buffIds = new byte[5];
        buffTimes = new int[5];
        buffLevels = new byte[5];
        buffs.removeAllElements();
        if (mode == 1)
        {
            return;
        }
        inventory = null;
        equipment = null;
        skillTree = null;
        int i = 0;
        for (int length = counters.length;
             i < length; i++)
        {
            counters[i] = 0;
        }
    }

    /**
     * Always false while the commander is still walking, that is, while its tile differs from its
     * destination. x is compared with the object's column at index 1 and y with its row at index
     * 0. Example: an object at row 4, column 7 covers x 7..8 and y 4..5. The first matching
     * object's position is stored in objectIndex.
     */
    public static boolean isOnObject(short x, short y)
    {
        if (getInstance().tileY
                == getInstance().destTileY
                && getInstance().tileX
                == getInstance().destTileX)
        {
            boolean found = false;
            byte numTriggers = (byte)WorldMap.objectCoords.length;
            for (byte j = 0; j < numTriggers; j++)
            {
                // A map object covers a 2 by 2 tile block from its stored row and column; the
                // first match is stored in objectIndex.
                if ((x == WorldMap.objectCoords[j][1]
                        || x == (WorldMap.objectCoords[j][1]
                        + 1))
                        && (y == WorldMap.objectCoords[j][0]
                        || y == (WorldMap.objectCoords[j][0]
                        + 1)))
                {
                    found = true;
                    WorldMap.objectIndex = j;
                    return found;
                }
            }
            return found;
        }
        return false;
    }

    /**
     * Candidates lie two tiles away, taken in DIRECTIONS order. For direction 0 the first is
     * (0,-1), which becomes tileY - 2. The first candidate that is off every object and walkable
     * becomes the walk target, and the search ends. isOnObject() reports false while the commander
     * is walking, so every candidate then counts as free of objects.
     */
    public static void nudgeFromObject(Actor target)
    {
        boolean moved = false;
        for (int i = 0; i < DIRECTIONS.length; i++)
        {
            for (int j = 0; j < DIRECTIONS[i].length; j++)
            {
                if (!isOnObject(
                        (short)(target.tileX
                                + DIRECTIONS[i][j][0]
                                * 2),
                        (short)(target.tileY
                                + DIRECTIONS[i][j][1]
                                * 2)))
                {
                    if (WorldMap.isWalkable((short)(target.tileY
                                    + DIRECTIONS[i][j][1]
                                    * 2),
                            (short)(target.tileX
                                    + DIRECTIONS[i][j][0]
                                    * 2)))
                    {
                        moved = true;
                        target.walkTo(WorldMap.walkTargetX(target.tileY
                                        + DIRECTIONS[i][j][1]
                                        * 2,
                                target.tileX
                                        + DIRECTIONS[i][j][0]
                                        * 2),
                                WorldMap.walkTargetY(target.tileY
                                        + DIRECTIONS[i][j][1]
                                        * 2,
                                        target.tileX
                                                + DIRECTIONS[i][j][0]
                                                * 2));
                        WorldMap.dirty = true;
                        // The break leaves only the inner loop, and the moved check below then
                        // ends the outer one.
                        break;
                    }
                }
            }
            if (moved)
            {
                return;
            }
        }
    }

    /**
     * With no skills loaded, every timer is set to now, so all slots are ready. Otherwise skill
     * slots take their saved end times from cooldownEnds, and all other slots, timed actions
     * included, are set to now.
     */
    public final void restoreCooldowns()
    {
        int barCount;
        int i;
        if (cooldownEnds == null)
        {
            i = 0;
            for (barCount = actionTimers.length; i < barCount; i++)
            {
                int j = 0;
                for (int length = actionTimers[i].length;
                     j < length; j++)
                {
                    actionTimers[i][j] =
                            BaseCanvas.currentTime;
                }
            }
            return;
        }
        i = 0;
        for (barCount = actionSlots.length; i < barCount; i++)
        {
            int j = 0;
            for (int length = actionSlots[i].length;
                 j < length; j++)
            {
                if (actionSlots[i][j] >= 0
                        && actionSlots[i][j] < 50)
                {
                    actionTimers[i][j] =
                            cooldownEnds[actionSlots[i][j]];
                }
                else
                {
                    actionTimers[i][j] =
                            BaseCanvas.currentTime;
                }
            }
        }
    }

    /**
     * actionType 0, 1 and 2 match slot codes 60, 61 and 62 and get 20 s, 20 s and 5 s. With
     * resetCooldown false, the matching slots are set to now and are usable at once. A type such
     * as 3 matches code 63 and is changed only by the reset-to-now step.
     */
    public final void setTimedCooldown(byte actionType, boolean resetCooldown)
    {
        for (int bar = 0; bar < 2; bar++)
        {
            for (int index = 0; index < 9; index++)
            {
                if (actionSlots[bar][index]
                        == actionType + 60)
                {
                    switch (actionType)
                    {
                        case 0:
                        case 1:
                            actionTimers[bar][index]
                                    = BaseCanvas.currentTime + 20000L;
                            break;
                        case 2:
                            actionTimers[bar][index]
                                    = BaseCanvas.currentTime + 5000L;
                    }
                    if (!resetCooldown)
                    {
                        actionTimers[bar][index]
                                = BaseCanvas.currentTime;
                    }
                }
            }
        }
    }

    /**
     * Returns false for -1 and for every skill index, so drawActionBar() and useSlot() test skill
     * slots separately.
     */
    private static boolean isTimedAction(byte actionType)
    {
        // 50, 60, 61 and 62 count as timed actions; useSlot and drawActionBar give 50 its 60 s
        // cooldown.
        if (actionType != (byte)50
                && actionType != (byte)60
                && actionType != (byte)61
                && actionType != (byte)62)
        {
            return false;
        }
        return true;
    }
}
