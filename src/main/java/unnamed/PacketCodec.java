/*
 * Applies server messages to shared game state and builds client messages from that state.
 * handlePacket reads a payload whose field order depends on the message type and writes the values
 * into the Commander singleton, into units found through UnitManager, and into GameScreen.instance
 * and WorldMap. buildPacket does the reverse, writing the fields for a given type into a fresh
 * byte array. Both methods expect Commander.getInstance() and GameScreen.instance to exist before
 * they are called. Within each case the reads must follow the wire order exactly, because one
 * wrong width shifts every later field.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Applies incoming server messages to the game state and builds outgoing client messages.
 */
public final class PacketCodec {
    /**
     * Types with no matching case read nothing and change nothing. Most unit cases read a long id
     * first and look the unit up, and many skip the rest of the payload when the unit is unknown.
     * If the payload is shorter than a case expects, DataInputStream throws EOFException, which
     * the throws clause passes to the caller.
     */
    public static void handlePacket(int type, byte[] data) throws IOException {
        // A new stream is made for each call, so nothing unread carries over from one message to
        // the next.
        ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(byteIn);

        switch (type) {
            case 50335744:
                // Commander fills its fields from the stream before setPlayer receives it, so the
                // screen gets the loaded object and is then marked ready.
                Commander.getInstance().load(in);
                GameScreen.instance.setPlayer(Commander.getInstance());
                GameScreen.instance.setReady(true);
                break;

            case 50335745:
                // Java evaluates arguments left to right, so the first int on the wire becomes the
                // first argument. The same holds for walkToPixel and placeAt in the movement case
                // below.
                Commander.getInstance().placeAt(in.readInt(), in.readInt());
                GameScreen.instance.isPause = true;
                break;

            case 50335746:
                // Three fields are read in order: a short level, an int experience and an int
                // maximum. Code 99 is then sent to the Commander, the same code used for companion
                // level changes below.
                Commander.getInstance().level = in.readShort();
                Commander.getInstance().experience = in.readInt();
                Commander.getInstance().maxExperience = in.readInt();
                Notifier.send(Commander.getInstance(), 99, true);
                break;

            case 50335747:
                Commander.getInstance().health = in.readInt();
                Commander.getInstance().maxHealth = in.readInt();
                break;

            case 50335748:
                Commander.getInstance().experience = in.readInt();
                break;

            case 50335749: {
                Commander.getInstance().setState(in.readByte());
                break;
            }

            case 50335750:
                Commander.getInstance().energy = in.readInt();
                break;

            case 50335751:
                Commander.getInstance().maxEnergy = in.readInt();
                break;

            case 50335753:
                // One byte becomes moveSteps[0], and moveSteps[1] is that value shifted right by
                // one. Unlike the companion case, odd values are not rounded first, so 7 gives 3
                // and -3 gives -2.
                Commander.getInstance().moveSteps[1] = (byte) ((Commander.getInstance().moveSteps[0] = in.readByte()) >> 1);
                break;

            case 67112960: {
                // A subtype byte picks the record type. Kind 0 replaces a party member entry, and
                // kinds 1 to 3 build a new unit that reads the rest of the stream. Any other kind
                // reads nothing more.
                int kind = in.readByte();
                switch (kind) {
                    case 0: {
                        PlayerRecord record = new PlayerRecord();
                        // The whole record is loaded before the lookup because its id comes from
                        // the stream. If no listed member has that id, the record is dropped.
                        record.load(in);
                        Companion companion = Commander.getInstance().findMember(record.id);
                        if (companion != null) {
                            // The captain flag is only ever set here, never cleared. A record that
                            // loaded captain as true keeps it even when the old entry was not
                            // captain.
                            if (companion.captain) {
                                record.captain = true;
                            }

                            record.memberState = companion.memberState;
                            // The member list gets a new object rather than an in-place update,
                            // and the old entry is removed before the new one is added.
                            Commander.getInstance().removeCompanion(record.id);
                            Commander.getInstance().addCompanion(record);
                        }
                        break;
                    }

                    case 1: {
                        InteractiveUnit building = new InteractiveUnit();
                        // The new object is only handed the stream, and this method keeps no
                        // reference to it.
                        building.load(in);
                        break;
                    }

                    case 2: {
                        Monster monster = new Monster();
                        monster.load(in);
                        break;
                    }

                    case 3: {
                        Avatar avatar = new Avatar();
                        avatar.load(in);
                        break;
                    }
                }
                break;
            }

            case 67112961: {
                long id = in.readLong();
                Unit unit = UnitManager.findUnit(id);
                if (unit != null) {
                    if (unit instanceof Companion) {
                        Companion removedCompanion = (Companion) unit;
                        // A companion is disbanded, and its pet is removed before the companion
                        // itself leaves UnitManager.
                        removedCompanion.disband();
                        if (removedCompanion.pet != null) {
                            UnitManager.removeUnit(removedCompanion.pet);
                        }
                    }

                    UnitManager.removeUnit(unit);
                }
                break;
            }

            case 67112962: {
                long id = in.readLong();
                Companion companion = (Companion) UnitManager.findUnit(id);
                if (companion != null) {
                    // Kind 5 units and locked avatars ignore movement. Kind 3 is treated as Avatar
                    // here, as in the attack case.
                    if (companion.kind == 5) {
                        return;
                    }

                    if (companion.kind == 3 && ((Avatar) companion).locked) {
                        return;
                    }

                    // A unit on the map gets the coordinates as a walk target rather than an
                    // instant position.
                    companion.walkToPixel(in.readInt(), in.readInt());
                } else {
                    // A unit not on the map may still be a listed companion of the Commander. For
                    // that companion the coordinates become its position at once instead of a
                    // movement target.
                    Companion remote = Commander.getInstance().findMember(id);
                    if (remote != null) {
                        remote.placeAt(in.readInt(), in.readInt());
                    }
                }
                break;
            }

            case 67112963: {
                long id = in.readLong();
                Companion companion = (Companion) UnitManager.findUnit(id);
                if (companion != null) {
                    // Code 99 is sent only for a unit on the map. The member-list fallback updates
                    // only the level.
                    companion.level = in.readShort();
                    Notifier.send(companion, 99, true);
                } else {
                    Companion remote = Commander.getInstance().findMember(id);
                    if (remote != null) {
                        remote.level = in.readShort();
                    }
                }
                break;
            }

            case 67112964: {
                long id = in.readLong();
                Companion companion = (Companion) UnitManager.findUnit(id);
                if (companion != null) {
                    // Health is read before maximum health, and both fallbacks use the same order.
                    companion.health = in.readInt();
                    companion.maxHealth = in.readInt();
                } else {
                    Companion remote = Commander.getInstance().findMember(id);
                    if (remote != null) {
                        remote.health = in.readInt();
                        remote.maxHealth = in.readInt();
                    }
                }
                break;
            }

            case 67112965: {
                long id = in.readLong();
                Companion companion = (Companion) UnitManager.findUnit(id);
                // The state byte is read before the null check so the message is consumed the same
                // way whether or not the unit is known.
                byte state = in.readByte();
                if (companion != null) {
                    // When the Commander returns to state 0 while a saved player is shown, control
                    // of the screen goes back to the Commander.
                    if (companion.id == Commander.getInstance().id && GameScreen.instance.savedPlayer != null
                            && state == 0) {
                        GameScreen.instance.setPlayer(Commander.getInstance());
                        Notifier.send(Commander.getInstance(), 101, true);
                        WorldMap.dirty = true;
                    }

                    companion.setState(state);
                }
                break;
            }

            case 67112966: {
                long id = in.readLong();
                Companion companion = (Companion) UnitManager.findUnit(id);
                if (companion != null) {
                    // Unlike position, level and health, energy and maximum energy have no
                    // member-list fallback, so the update is lost if the unit is not on the map.
                    companion.energy = in.readInt();
                }
                break;
            }

            case 67112967: {
                long id = in.readLong();
                Companion companion = (Companion) UnitManager.findUnit(id);
                if (companion != null) {
                    companion.maxEnergy = in.readInt();
                }
                break;
            }

            case 67112968: {
                long id = in.readLong();
                Unit unit = (Companion) UnitManager.findUnit(id);
                if (unit != null) {
                    // Only a byte of exactly 1 means online, so 0 or 2 both give false.
                    unit.online = in.readByte() == 1;
                }
                break;
            }

            case 67112970: {
                long id = in.readLong();
                Monster monster = (Monster) UnitManager.findUnit(id);
                if (monster != null) {
                    // The leading byte is dropped, and it is read only when the monster is known.
                    // The text is wrapped to labelWrapWidth with the screen font. Resetting scroll
                    // to 0 and calling rebuild makes the new label show from its first line.
                    in.readByte();
                    monster.label = null;
                    monster.label = Item.wrapLines(in.readUTF(), Monster.labelWrapWidth, GameScreen.instance.font);
                    monster.changed = true;
                    monster.scroll = 0;
                    monster.rebuild();
                }
                break;
            }

            case 67112971: {
                long id = in.readLong();
                Companion companion = (Companion) UnitManager.findUnit(id);
                if (companion != null) {
                    // Status text is stored already wrapped by TextRenderer, as in the companion
                    // built from wire fields.
                    companion.text = TextRenderer.wrapText(in.readUTF());
                }
                break;
            }

            case 67112972: {
                long id = in.readLong();
                Companion companion = (Companion) UnitManager.findUnit(id);
                if (companion != null) {
                    // An empty title is stored as null, so other code can test for a missing title
                    // with a null check. The tag case below follows the same rule.
                    companion.title = in.readUTF();
                    if ("".equals(companion.title)) {
                        companion.title = null;
                    }
                }
                break;
            }

            case 67112973: {
                long id = in.readLong();
                Companion companion = (Companion) UnitManager.findUnit(id);
                if (companion != null) {
                    companion.tag = in.readUTF();
                    if ("".equals(companion.tag)) {
                        companion.tag = null;
                    }
                }
                break;
            }

            case 67112974: {
                long id = in.readLong();
                Companion companion = (Companion) UnitManager.findUnit(id);
                if (companion != null) {
                    companion.moveSteps[0] = in.readByte();
                    // only even values are kept; the second entry is half of the first
                    if (companion.moveSteps[0] % 2 != 0) {
                        // Rounds an odd value down to even, so 7 becomes 6 and -3 becomes -4. The
                        // next line then sets moveSteps[1] to 3 for a moveSteps[0] of 6.
                        companion.moveSteps[0]--;
                    }

                    companion.moveSteps[1] = (byte) (companion.moveSteps[0] >> 1);
                    // The map is redrawn only for a unit of the player's kind whose two step
                    // entries are both non-zero.
                    if (companion.kind == GameScreen.instance.player.kind
                            && companion.moveSteps[0] != 0 && companion.moveSteps[1] != 0) {
                        WorldMap.dirty = true;
                    }
                }
                break;
            }

            case 67112975: {
                long id = in.readLong();
                Companion companion = (Companion) UnitManager.findUnit(id);
                if (companion != null) {
                    // The short from the wire is passed straight on as the notification code.
                    Notifier.send(companion, in.readShort(), true);
                }
                break;
            }

            case 83890176: {
                long id = in.readLong();
                Companion companion = (Companion) UnitManager.findUnit(id);
                if (companion != null) {
                    // The effect byte and the duration in seconds are read only when the companion
                    // is found.
                    byte effect = in.readByte();
                    int seconds = in.readInt();
                    companion.applyEffect(effect, seconds);
                }
                break;
            }

            case 83890177: {
                in.readLong();
                byte effect = in.readByte();
                int seconds = in.readInt();
                // The effect always goes to the Commander.
                Commander.getInstance().applyEffect(effect, seconds);
                // The warning needs both an open form and hudShown.
                if (GameScreen.instance.activeForm != null && GameScreen.instance.hudShown) {
                    // The message text reads "You are being attacked!!!". It is shown once per
                    // idle period because hudShown is cleared right after.
                    GameScreen.instance.addMessage("На вас напали!!!", 3);
                    GameScreen.instance.hudShown = false;
                }
                break;
            }

            case 83890178: {
                // Both ids are read before either lookup, so the payload is consumed the same way
                // whether or not the units are known.
                long targetId = in.readLong();
                long attackerId = in.readLong();
                Companion target = (Companion) UnitManager.findUnit(targetId);
                Companion attacker = (Companion) UnitManager.findUnit(attackerId);
                if (target != null && attacker != null) {
                    // A target faces its attacker only when both are known. A kind 9 target is
                    // treated as a Pet and attached to the attacker.
                    Actor.faceTowards(target, attacker);
                    if (target.kind == 9) {
                        ((Pet) target).attachTo(attacker);
                    }
                }

                if (target != null) {
                    // Kind 0 with state 11 or 12 takes no hit reaction. A locked avatar also
                    // takes none. In both cases the method returns before the attacker's
                    // notification.
                    if (target.kind == 0 && (target.state == 11 || target.state == 12)) {
                        return;
                    }

                    if (target.kind == 3) {
                        Avatar avatar = (Avatar) target;
                        if (avatar.locked) {
                            return;
                        }

                        // Both paths use animation code 2. For avatars it goes through their
                        // controller, and for others it goes to the unit directly.
                        avatar.controller.restartAnimation((byte) 2);
                    } else {
                        target.setAnimation((byte) 2);
                    }
                }

                // Only a living attacker is notified. It gets code 75 when the target is an
                // avatar, and 3 otherwise, including when the target is unknown. For example, an
                // unknown target with a living attacker still sends 3.
                if (attacker != null && attacker.alive) {
                    if (target != null && target.kind == 3) {
                        Notifier.send(attacker, 75, true);
                    } else {
                        Notifier.send(attacker, 3, true);
                    }
                }
                break;
            }

            case 83890184:
                // the value is read and ignored
                Commander.getInstance();
                // The int is consumed so that the stream matches this type's payload.
                in.readInt();
                break;

            case 117444608: {
                // Without the skill list the slot bytes are left unread and only a repaint is
                // requested.
                if (Commander.skillTree == null) {
                    GameScreen.instance.setReady(true);
                    return;
                }

                // The first byte sets both skillPoints and maxSkillPoints. The second byte is
                // skipped.
                Commander.getInstance().skillPoints = Commander.getInstance().maxSkillPoints = in.readByte();
                in.readByte();
                // The server must send exactly one byte per local skill. The local array length
                // sets the count, not any value on the wire.
                int slotCount = Commander.getInstance().getSkills().length;
                for (int index = 0; index < slotCount; ++index) {
                    // Each local slot takes one level byte and is marked synced. For example, with
                    // 5 local skills the payload after the two header bytes must hold 5 bytes, or
                    // readByte throws EOFException partway through.
                    Commander.getInstance().getSkills()[index].level = in.readByte();
                    Commander.getInstance().getSkills()[index].synced = true;
                }

                // Cleanup and the menu update run after the loop, so they see every slot's new
                // level.
                Commander.getInstance().clearEmptySlots();
                Commander.getInstance().updateSkillMenu();
                break;
            }

            case 117444609: {
                long sourceId = in.readLong();
                long receiverId = in.readLong();
                // All three fields are read before the lookups. When source and receiver are the
                // same unit, only that unit gets the action, with no facing step. Otherwise the
                // source turns toward the receiver and the receiver gets the action byte as its
                // notification code.
                byte action = in.readByte();
                Companion source = (Companion) UnitManager.findUnit(sourceId);
                Companion receiver = (Companion) UnitManager.findUnit(receiverId);
                if (source != null && receiver != null) {
                    if (sourceId == receiverId) {
                        Notifier.send(source, action, true);
                        break;
                    }

                    Actor.faceTowards(source, receiver);
                    Notifier.send(receiver, action, true);
                }
                break;
            }

            case 117444610: {
                long id = in.readLong();
                Companion companion = (Companion) UnitManager.findUnit(id);
                if (companion != null) {
                    // The short goes through setLevel rather than a direct field write, unlike the
                    // level cases above.
                    companion.setLevel(in.readShort());
                }
                break;
            }

            case 117444611: {
                long id = in.readLong();
                Companion companion = (Companion) UnitManager.findUnit(id);
                if (companion != null) {
                    // Experience arrives as a short here, while the Commander's own experience
                    // arrives as an int.
                    companion.setExp(in.readShort());
                }
                break;
            }

            case 117444612: {
                // The length prefix is unsigned, from 0 to 65535. A length of 0 passes an empty
                // array, and readFully throws EOFException if fewer bytes follow than the prefix
                // states.
                byte[] skillData = new byte[in.readUnsignedShort()];
                in.readFully(skillData);
                Commander.loadSkillData(skillData);
                break;
            }

            case 167776257: {
                long id = in.readLong();
                Companion companion = (Companion) UnitManager.findUnit(id);
                // There are four outcomes. An on-map unit that is not kind 5 and not listed is
                // added as the same object. An on-map unit that is listed or of kind 5 is left
                // alone. An unknown, unlisted id is built from the wire. An unknown id that is
                // already listed reads nothing more.
                if (companion != null) {
                    if (companion.kind != 5 && Commander.getInstance().findMember(companion.id) == null) {
                        Commander.getInstance().addCompanion(companion);
                    }
                } else if (Commander.getInstance().findMember(id) == null) {
                    // An unknown companion is built entirely from the wire fields, in this order:
                    // name, health, max health, energy, max energy, level, text. If the id is
                    // already listed, none of these fields are read.
                    companion = new Companion();
                    companion.id = id;
                    companion.name = in.readUTF();
                    companion.health = in.readInt();
                    companion.maxHealth = in.readInt();
                    companion.energy = in.readInt();
                    companion.maxEnergy = in.readInt();
                    companion.level = in.readShort();
                    companion.text = TextRenderer.wrapText(in.readUTF());
                    Commander.getInstance().addCompanion(companion);
                }
                break;
            }

            case 167776259:
                // Every companion entry is removed; this type carries no payload.
                Commander.getInstance().clearCompanions();
                break;

            case 167776258: {
                long id = in.readLong();
                Commander.getInstance().removeCompanion(id);
                break;
            }

            case 167776260: {
                long id = in.readLong();
                // Which entry gets the captain mark is left to markCaptain; only the id comes from
                // the wire.
                Commander.getInstance().markCaptain(id);
                break;
            }

            case 167776261: {
                long id = in.readLong();
                Companion companion = Commander.getInstance().findMember(id);
                if (companion != null) {
                    // Member state is updated only for listed members, whether or not the unit is
                    // on the map.
                    companion.memberState = in.readInt();
                }
                break;
            }

            case 167776262:
                // phase is static, so one value is shared by all companions.
                Companion.phase = in.readByte();
                break;

            case 201330688: {
                long id = in.readLong();
                Companion companion = (Companion) UnitManager.findUnit(id);
                if (companion != null) {
                    ((Monster) companion).tier = in.readByte();
                }
                break;
            }

            case 201330689: {
                // A count of 0 stores an empty array. A negative count throws
                // NegativeArraySizeException before anything is stored.
                short pointCount = in.readShort();
                byte[][] mapPoints = new byte[pointCount][3];

                for (int index = 0; index < pointCount; ++index) {
                    mapPoints[index][0] = in.readByte();
                    mapPoints[index][1] = in.readByte();
                    mapPoints[index][2] = in.readByte();
                }

                // The whole array is replaced, so points from an earlier message do not survive.
                GameScreen.instance.mapPoints = mapPoints;
                break;
            }

            case 251662336:
                // The long is stored unchanged on the Commander.
                Commander.getInstance().unusedTime = in.readLong();
                break;

            case 352325632:
                // A fresh Avatar is loaded from the stream. If a unit with that id already exists,
                // the existing object takes its place, and the freshly loaded fields are
                // discarded.
                GameScreen.instance.savedPlayer = new Avatar();
                GameScreen.instance.savedPlayer.load(in);
                Unit existing = UnitManager.findUnit(GameScreen.instance.savedPlayer.id);
                if (existing != null) {
                    GameScreen.instance.savedPlayer = (Avatar) existing;
                }

                // From here on, the screen's player is the saved avatar rather than the Commander
                // until the Commander's state returns to 0.
                GameScreen.instance.setPlayer(GameScreen.instance.savedPlayer);
                // State 12 locks the saved player in place. Any other state marks it as movable
                // and redraws the map.
                if (Commander.getInstance().state == 12) {
                    GameScreen.instance.savedPlayer.locked = true;
                } else {
                    GameScreen.instance.savedPlayer.movable = true;
                    WorldMap.dirty = true;
                }

                GameScreen.instance.setSubForm(null);
                Notifier.send(GameScreen.instance.savedPlayer, 100, true);
                // This final flag makes the map redraw in both branches, including the locked one.
                WorldMap.dirty = true;
                break;

            case 352325633: {
                long id = in.readLong();
                Avatar avatar = (Avatar) UnitManager.findUnit(id);
                if (avatar != null) {
                    // The role byte is read only when the avatar is found.
                    avatar.setRole(in.readByte());
                }
                break;
            }

            case 385880064: {
                long casterId = in.readLong();
                Companion caster = (Companion) UnitManager.findUnit(casterId);
                if (caster != null) {
                    // An active caster gets a width of 274. An inactive one is reset to animation
                    // 0 and gets a width of 0.
                    caster.active = in.readBoolean();
                    int width = 274;
                    if (!caster.active) {
                        caster.setAnimation((byte) 0);
                        width = 0;
                    }

                    // The screen reset happens only for the Commander object itself, and not while
                    // its state is 2.
                    if (caster == Commander.getInstance() && Commander.getInstance().state != 2) {
                        GameScreen.instance.setReady(true);
                        GameScreen.instance.setSubForm(null);
                        Notifier.send(caster, 100, true);
                    }

                    // The sum is cut to a byte before widening to short. For example, 130 plus a
                    // font height of 12 gives 142, which becomes -114.
                    caster.labelX = (short) (byte) (Companion.calcWidth(width, caster.text) + GameScreen.instance.fontHeight);
                }
                break;
            }

            case 536875008: {
                long id = in.readLong();
                Companion pet = (Companion) UnitManager.findUnit(id);
                if (pet == null) {
                    // An unknown id builds a new Pet from the stream, then sets its id from the
                    // value already read. A known id reloads the existing pet in place.
                    pet = new Pet(in);
                    pet.id = id;
                } else {
                    ((Pet) pet).load(in);
                }
                break;
            }

            case 536875009: {
                long id = in.readLong();
                Companion companion = (Companion) UnitManager.findUnit(id);
                if (companion != null) {
                    Notifier.send(companion, 99, true);
                }
                break;
            }

            case 536875010: {
                long id = in.readLong();
                Companion companion = (Companion) UnitManager.findUnit(id);
                if (companion != null) {
                    ((Pet) companion).home.pet = null;
                    UnitManager.removeUnit(companion);
                }
                break;
            }

            case 536875011: {
                long id = in.readLong();
                Pet pet = (Pet) UnitManager.findUnit(id);
                if (pet != null) {
                    // The pet is reattached to its own home unit.
                    pet.attachTo(pet.home);
                }
                break;
            }

            case 536875012: {
                long id = in.readLong();
                Unit unit = (Companion) UnitManager.findUnit(id);
                if (unit != null) {
                    // Any unit found gets the new name.
                    unit.name = in.readUTF();
                }
                break;
            }

            case 536875013: {
                long id = in.readLong();
                Pet pet = (Pet) UnitManager.findUnit(id);
                if (pet != null) {
                    // Only the first names entry is set, and hasNames marks that a name was
                    // received.
                    pet.names[0] = in.readUTF();
                    pet.hasNames = true;
                }
                break;
            }
        }

        // Cases that return early skip these two lines. Closing a byte-array stream has no effect,
        // so nothing is held open either way.
        in.close();
        byteIn.close();
    }

    /**
     * Types with no matching case return an empty array. Target-based cases also return an empty
     * array when UnitManager.target is null. Some cases call setReady(false), so building a
     * message can change the screen state as well.
     */
    public static byte[] buildPacket(int type) throws IOException {
        byte[] data = null;
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteOut);
        switch (type) {
            case 50331648:
                out.writeInt(Commander.getInstance().posX);
                out.writeInt(Commander.getInstance().posY);
                break;

            case 50331652:
                // Each mode maps to mode times 30 minus 10, with a floor of 0. Mode 0 gives 0,
                // mode 1 gives 20 and mode 2 gives 50. writeByte keeps only the low 8 bits.
                out.writeByte((byte) (Commander.getInstance().healthPotionMode * 30 - 10 < 0 ? 0 : Commander.getInstance().healthPotionMode * 30 - 10));
                out.writeByte((byte) (Commander.getInstance().manaPotionMode * 30 - 10 < 0 ? 0 : Commander.getInstance().manaPotionMode * 30 - 10));
                break;

            case 50331655: {
                // Entries from index 13 to the end are sent, so the payload holds length minus 13
                // bytes. An array of 13 or fewer entries sends nothing.
                int length = GameScreen.instance.settings.length;
                for (int index = 13; index < length; ++index) {
                    out.writeByte(GameScreen.instance.settings[index]);
                }
                break;
            }

            case 83886080:
                if (UnitManager.target != null) {
                    out.writeLong(UnitManager.target.id);
                }
                break;

            case 201326593:
                if (UnitManager.target != null) {
                    // Readiness is cleared only when a target exists, so with no target this call
                    // changes nothing.
                    GameScreen.instance.setReady(false);
                    out.writeLong(UnitManager.target.id);
                }
                break;

            case 100663320:
                out.writeLong(Commander.usedObjectId);
                break;

            case 117440513:
                if (UnitManager.target != null) {
                    // The action byte comes before the target id, and neither is written without a
                    // target.
                    out.writeByte(Commander.getInstance().currentActionType());
                    out.writeLong(UnitManager.target.id);
                }
                break;

            case 117440516:
                out.writeByte(Commander.getInstance().currentActionType());
                break;

            case 352321550:
                out.writeByte(WorldMap.objectIndex);
                break;

            case 16777223: // the guest's registration (g:gtreg): name, password, password again
                for (int index = 0; index < 3; ++index) {
                    // writeUTF writes each field as a 2-byte length followed by modified UTF-8
                    // bytes.
                    out.writeUTF(GameScreen.instance.registerFields[index]);
                }
                break;

            case 100663321:
                out.writeByte(Commander.modeChoice);
                break;

            case 117440512: {
                // The count is written first. slotStates[index][0] selects the skill and
                // slotStates[index][1] holds its pending delta. An id and level pair is written
                // only for a slot whose delta is positive.
                out.writeByte(Commander.getInstance().countActiveSlots());

                for (byte total = Commander.getInstance().countActiveSlots(), index = 0; index < total; ++index) {
                    Commander.Skill skill = Commander.getInstance().getSkills()[Commander.slotStates[index][0]];
                    if (Commander.slotStates[index][1] > 0) {
                        out.writeByte(skill.id);
                        // The sent value is the skill's last synced level plus the pending delta. A
                        // level of 3 with a delta of 2 sends 5.
                        out.writeByte(skill.level + Commander.slotStates[index][1]);
                    }
                }

                // Readiness is cleared after the payload is built, whatever the slot count.
                GameScreen.instance.setReady(false);
                break;
            }

            case 352321537:
                // This is the screen's current player, which after a saved-player message is the
                // saved avatar rather than the Commander.
                out.writeInt(GameScreen.instance.player.posX);
                out.writeInt(GameScreen.instance.player.posY);
                break;

            case 352321538:
                if (UnitManager.target != null) {
                    out.writeLong(UnitManager.target.id);
                }
                break;

            case 536870926:
                if (UnitManager.target != null) {
                    out.writeLong(UnitManager.target.id);
                }
        }

        // DataOutputStream writes straight through to byteOut, so the array is complete without a
        // flush. Closing afterwards does not change the returned bytes.
        data = byteOut.toByteArray();
        out.close();
        byteOut.close();
        return data;
    }
}
