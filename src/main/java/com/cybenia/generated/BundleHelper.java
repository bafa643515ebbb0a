/*
 * Copies a fixed set of fields between game objects and a Bundle in both directions: Pack writes
 * them and UnPack reads them back into an existing object. Both methods walk the same list of
 * instanceof checks in the same order. Each check is a separate if, so an object that belongs to
 * several listed types is handled by every matching block. UnPack must read each field under
 * exactly the string key Pack wrote it with, and several keys such as "pos", "id", "levelId",
 * "left" and "charge" are used by more than one type. Any Exception in either direction is
 * rethrown as a TrackedRuntimeException.
 */
package com.cybenia.generated;

import com.cybenia.pixeldungeon.items.Carcass;
import com.cybenia.pixeldungeon.items.CustomItem;
import com.cybenia.pixeldungeon.items.artifacts.SpellBook;
import com.cybenia.pixeldungeon.items.chaos.ChaosArmor;
import com.cybenia.pixeldungeon.items.chaos.ChaosBlade;
import com.cybenia.pixeldungeon.items.chaos.ChaosBow;
import com.cybenia.pixeldungeon.items.chaos.ChaosCrystal;
import com.cybenia.pixeldungeon.items.chaos.ChaosStaff;
import com.cybenia.pixeldungeon.items.chaos.ChaosSword;
import com.cybenia.pixeldungeon.items.common.GnollTamahawk;
import com.cybenia.pixeldungeon.items.necropolis.BlackSkull;
import com.cybenia.pixeldungeon.levels.RandomLevel;
import com.cybenia.pixeldungeon.levels.objects.ConcreteBlock;
import com.cybenia.pixeldungeon.levels.objects.Deco;
import com.cybenia.pixeldungeon.levels.objects.LevelObject;
import com.cybenia.pixeldungeon.levels.objects.PortalGate;
import com.cybenia.pixeldungeon.levels.objects.PortalGateSender;
import com.cybenia.pixeldungeon.levels.objects.Sign;
import com.cybenia.pixeldungeon.levels.objects.Trap;
import com.cybenia.pixeldungeon.mechanics.actors.ScriptedActor;
import com.cybenia.pixeldungeon.mechanics.buffs.CustomBuff;
import com.cybenia.pixeldungeon.mechanics.buffs.Moongrace;
import com.cybenia.pixeldungeon.mechanics.buffs.Necrotism;
import com.cybenia.pixeldungeon.mobs.common.CustomMob;
import com.cybenia.pixeldungeon.mobs.common.Deathling;
import com.cybenia.pixeldungeon.mobs.common.ShadowLord;
import com.cybenia.pixeldungeon.mobs.guts.MimicAmulet;
import com.cybenia.pixeldungeon.mobs.guts.SuspiciousRat;
import com.cybenia.pixeldungeon.mobs.necropolis.Lich;
import com.cybenia.pixeldungeon.mobs.npc.ServiceManNPC;
import com.cybenia.pixeldungeon.utils.ItemsList;
import com.cybenia.pixeldungeon.utils.Position;
import com.cybenia.platform.util.TrackedRuntimeException;
import com.watabou.pixeldungeon.Journal;
import com.watabou.pixeldungeon.Logbook;
import com.watabou.pixeldungeon.Rankings;
import com.watabou.pixeldungeon.actors.Actor;
import com.watabou.pixeldungeon.actors.Char;
import com.watabou.pixeldungeon.actors.buffs.Buff;
import com.watabou.pixeldungeon.actors.buffs.Burning;
import com.watabou.pixeldungeon.actors.buffs.Hunger;
import com.watabou.pixeldungeon.actors.buffs.Shadows;
import com.watabou.pixeldungeon.actors.hero.Belongings;
import com.watabou.pixeldungeon.actors.hero.Hero;
import com.watabou.pixeldungeon.actors.mobs.Goo;
import com.watabou.pixeldungeon.actors.mobs.King;
import com.watabou.pixeldungeon.actors.mobs.Mob;
import com.watabou.pixeldungeon.actors.mobs.Statue;
import com.watabou.pixeldungeon.actors.mobs.Swarm;
import com.watabou.pixeldungeon.actors.mobs.npcs.Ghost;
import com.watabou.pixeldungeon.actors.mobs.npcs.Hedgehog;
import com.watabou.pixeldungeon.actors.mobs.npcs.MirrorImage;
import com.watabou.pixeldungeon.actors.mobs.npcs.RatKing;
import com.watabou.pixeldungeon.actors.mobs.npcs.Shopkeeper;
import com.watabou.pixeldungeon.items.Codex;
import com.watabou.pixeldungeon.items.DewVial;
import com.watabou.pixeldungeon.items.Heap;
import com.watabou.pixeldungeon.items.Item;
import com.watabou.pixeldungeon.items.LloydsBeacon;
import com.watabou.pixeldungeon.items.armor.Armor;
import com.watabou.pixeldungeon.items.armor.ClassArmor;
import com.watabou.pixeldungeon.items.armor.glyphs.Viscosity;
import com.watabou.pixeldungeon.items.keys.Key;
import com.watabou.pixeldungeon.items.quest.Pickaxe;
import com.watabou.pixeldungeon.items.wands.Wand;
import com.watabou.pixeldungeon.items.weapon.Weapon;
import com.watabou.pixeldungeon.levels.BossLevel;
import com.watabou.pixeldungeon.levels.Level;
import com.watabou.pixeldungeon.mechanics.ShadowCaster;
import com.watabou.pixeldungeon.plants.Earthroot;
import com.watabou.pixeldungeon.plants.Sungrass;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.Rect;

/**
 * Both conversion methods are static and work only on their two arguments, so callers never need
 * an instance; the constructor does nothing.
 */
public final class BundleHelper {
    private ItemsList itemsList;

    private ShadowCaster shadowCaster;

    public BundleHelper() {

    }

    /**
     * Writes the listed fields of o into b, one block for each type o is an instance of. Values go
     * in as the object holds them: ints, booleans, floats, strings, and whole nested objects such
     * as Position, Item, Char, Armor.Glyph or Weapon.Enchantment. Nothing is removed from b first,
     * so entries already present under other keys stay.
     */
    public static void Pack(Bundlable o, Bundle b) {
        // The checks have no else, so a Mob that is also a Char and an Actor is written by all
        // three blocks, in the order they appear. If one object matched two blocks that use the
        // same key, both puts would go to the same bundle entry.
        try {

            // portalLevelPos and movieRewardPrize are object references stored whole; UnPack reads
            // them back with b.get and a cast instead of an opt call with a default.
            if (o instanceof Hero) {
                Hero cO = (Hero)o;
                b.put("controlTargetId", cO.controlTargetId); 
                b.put("portalLevelPos", cO.portalLevelPos); 
                b.put("movieRewardPending", cO.movieRewardPending); 
                b.put("movieRewardPrize", cO.movieRewardPrize); 
                b.put("levelId", cO.levelId); 
            }

            // The "pos" key is also written by the Char, LevelObject, Sungrass.Health,
            // Earthroot.Armor and Moongrace blocks, and each of those types reads it back into its
            // own pos field.
            if (o instanceof Heap) {
                Heap cO = (Heap)o;
                b.put("pos", cO.pos); 
            }

            // levelId goes under the same key the Hero, Key and Position blocks use.
            if (o instanceof Mob) {
                Mob cO = (Mob)o;
                b.put("expForKill", cO.expForKill); 
                b.put("remoteRevertAfter", cO.remoteRevertAfter); 
                b.put("levelId", cO.levelId); 
            }

            if (o instanceof Armor) {
                Armor cO = (Armor)o;
                b.put("glyph", cO.glyph); 
            }

            if (o instanceof GnollTamahawk) {
                GnollTamahawk cO = (GnollTamahawk)o;
                b.put("imageIndex", cO.imageIndex); 
            }

            // "charge" is shared by the ChaosBow, BlackSkull, ChaosStaff, ChaosCrystal,
            // ChaosArmor, ChaosSword and ChaosBlade blocks, and each reads it back as an int that
            // defaults to 0.
            if (o instanceof ChaosBow) {
                ChaosBow cO = (ChaosBow)o;
                b.put("charge", cO.charge); 
            }

            if (o instanceof Deathling) {
                Deathling cO = (Deathling)o;
                b.put("firstAct", cO.firstAct); 
            }

            if (o instanceof Wand) {
                Wand cO = (Wand)o;
                b.put("curChargeKnown", cO.curChargeKnown); 
            }

            if (o instanceof Swarm) {
                Swarm cO = (Swarm)o;
                b.put("generation", cO.generation); 
            }

            // CustomItem keeps its script file name as a plain string. If the name is absent,
            // UnPack restores it as "Unknown".
            if (o instanceof CustomItem) {
                CustomItem cO = (CustomItem)o;
                b.put("identified", cO.identified); 
                b.put("scriptFile", cO.scriptFile); 
            }

            // src is a whole Char nested inside this object's bundle, and ttl is stored beside it
            // as an int.
            if (o instanceof Carcass) {
                Carcass cO = (Carcass)o;
                b.put("src", cO.src); 
                b.put("ttl", cO.ttl); 
            }

            // These fields are written for every Char, including subclasses handled above. "id" is
            // also used by the Item block, and "target" by the PortalGateSender block, which
            // stores a Position under it instead of an int.
            if (o instanceof Char) {
                Char cO = (Char)o;
                b.put("noResurrection", cO.noResurrection); 
                b.put("expForLevelUp", cO.expForLevelUp); 
                b.put("enemySeen", cO.enemySeen); 
                b.put("layersMask", cO.layersMask); 
                b.put("id", cO.id); 
                b.put("target", cO.target); 
                b.put("pos", cO.pos); 
                b.put("undead", cO.undead); 
                b.put("naturalUndead", cO.naturalUndead); 
                b.put("demon", cO.demon); 
                b.put("owner", cO.owner); 
                b.put("enemyId", cO.enemyId); 
            }

            // "id" is the same key the Char block uses. On load, quickSlotIndex and id fall back
            // to -1 when missing.
            if (o instanceof Item) {
                Item cO = (Item)o;
                b.put("cursedKnown", cO.cursedKnown); 
                b.put("levelKnown", cO.levelKnown); 
                b.put("id", cO.id); 
                b.put("cursed", cO.cursed); 
                b.put("quickSlotIndex", cO.quickSlotIndex); 
            }

            if (o instanceof Weapon) {
                Weapon cO = (Weapon)o;
                b.put("enchantment", cO.enchantment); 
            }

            // This block puts a Position under "target", while the Char block puts an int under
            // the same key.
            if (o instanceof PortalGateSender) {
                PortalGateSender cO = (PortalGateSender)o;
                b.put("target", cO.target); 
            }

            if (o instanceof ScriptedActor) {
                ScriptedActor cO = (ScriptedActor)o;
                b.put("scriptData", cO.scriptData); 
                b.put("sourceFile", cO.sourceFile); 
            }

            if (o instanceof RatKing) {
                RatKing cO = (RatKing)o;
                b.put("anger", cO.anger); 
            }

            // DR and STR are stored as ints and come back as 0 when absent.
            if (o instanceof ClassArmor) {
                ClassArmor cO = (ClassArmor)o;
                b.put("DR", cO.DR); 
                b.put("STR", cO.STR); 
            }

            if (o instanceof ConcreteBlock) {
                ConcreteBlock cO = (ConcreteBlock)o;
                b.put("requiredStr", cO.requiredStr); 
            }

            // Timing values are floats, restored by optFloat with a default of 0.
            if (o instanceof Actor) {
                Actor cO = (Actor)o;
                b.put("prevTime", cO.prevTime); 
                b.put("time", cO.time); 
            }

            if (o instanceof Statue) {
                Statue cO = (Statue)o;
                b.put("gearGranted", cO.gearGranted); 
            }

            if (o instanceof Sungrass.Health) {
                Sungrass.Health cO = (Sungrass.Health)o;
                b.put("pos", cO.pos); 
            }

            if (o instanceof Ghost) {
                Ghost cO = (Ghost)o;
                b.put("introduced", cO.introduced); 
                b.put("persuade", cO.persuade); 
            }

            if (o instanceof Viscosity.DeferedDamage) {
                Viscosity.DeferedDamage cO = (Viscosity.DeferedDamage)o;
                b.put("damage", cO.damage); 
            }

            if (o instanceof Burning) {
                Burning cO = (Burning)o;
                b.put("left", cO.left); 
            }

            if (o instanceof BlackSkull) {
                BlackSkull cO = (BlackSkull)o;
                b.put("charge", cO.charge); 
                b.put("activated", cO.activated); 
            }

            if (o instanceof Deco) {
                Deco cO = (Deco)o;
                b.put("objectDesc", cO.objectDesc); 
            }

            if (o instanceof ChaosStaff) {
                ChaosStaff cO = (ChaosStaff)o;
                b.put("charge", cO.charge); 
            }

            if (o instanceof LloydsBeacon) {
                LloydsBeacon cO = (LloydsBeacon)o;
                b.put("returnTo", cO.returnTo); 
            }

            if (o instanceof Logbook.logBookEntry) {
                Logbook.logBookEntry cO = (Logbook.logBookEntry)o;
                b.put("text", cO.text); 
                b.put("color", cO.color); 
            }

            // look is a string array, and UnPack reads it back with getStringArray, which takes no
            // default.
            if (o instanceof MirrorImage) {
                MirrorImage cO = (MirrorImage)o;
                b.put("deathEffect", cO.deathEffect); 
                b.put("look", cO.look); 
            }

            // imageIndex shares its key with the GnollTamahawk block, and pos with the other
            // positional blocks.
            if (o instanceof LevelObject) {
                LevelObject cO = (LevelObject)o;
                b.put("textureFile", cO.textureFile); 
                b.put("imageIndex", cO.imageIndex); 
                b.put("pos", cO.pos); 
                b.put("layer", cO.layer); 
                b.put("data", cO.data); 
            }

            if (o instanceof Shopkeeper) {
                Shopkeeper cO = (Shopkeeper)o;
                b.put("bagSold", cO.bagSold); 
            }

            // "left" here is the same key that the Burning, Shadows and Necrotism blocks use for
            // their float values.
            if (o instanceof Rect) {
                Rect cO = (Rect)o;
                b.put("bottom", cO.bottom); 
                b.put("right", cO.right); 
                b.put("left", cO.left); 
                b.put("top", cO.top); 
            }

            if (o instanceof Hunger) {
                Hunger cO = (Hunger)o;
                b.put("hungerLevel", cO.hungerLevel); 
            }

            if (o instanceof ShadowLord) {
                ShadowLord cO = (ShadowLord)o;
                b.put("cooldown", cO.cooldown); 
                b.put("levelCreated", cO.levelCreated); 
            }

            // codexId comes back as -1 and text as "Unknown" when the keys are missing.
            if (o instanceof Codex) {
                Codex cO = (Codex)o;
                b.put("codexId", cO.codexId); 
                b.put("text", cO.text); 
            }

            if (o instanceof Shadows) {
                Shadows cO = (Shadows)o;
                b.put("left", cO.left); 
            }

            if (o instanceof Earthroot.Armor) {
                Earthroot.Armor cO = (Earthroot.Armor)o;
                b.put("level", cO.level); 
                b.put("pos", cO.pos); 
            }

            if (o instanceof SuspiciousRat) {
                SuspiciousRat cO = (SuspiciousRat)o;
                b.put("transforming", cO.transforming); 
            }

            // left is a float and iteration an int, and both restore to 0 when absent.
            if (o instanceof Necrotism) {
                Necrotism cO = (Necrotism)o;
                b.put("left", cO.left); 
                b.put("iteration", cO.iteration); 
            }

            if (o instanceof ChaosCrystal) {
                ChaosCrystal cO = (ChaosCrystal)o;
                b.put("identifyLevel", cO.identifyLevel); 
                b.put("charge", cO.charge); 
            }

            if (o instanceof ChaosArmor) {
                ChaosArmor cO = (ChaosArmor)o;
                b.put("charge", cO.charge); 
            }

            if (o instanceof DewVial) {
                DewVial cO = (DewVial)o;
                b.put("volume", cO.volume); 
            }

            // depth and feature come back as 0 and "Unknown" when missing.
            if (o instanceof Journal.Record) {
                Journal.Record cO = (Journal.Record)o;
                b.put("depth", cO.depth); 
                b.put("feature", cO.feature); 
            }

            if (o instanceof BossLevel) {
                BossLevel cO = (BossLevel)o;
                b.put("stairs", cO.stairs); 
            }

            // Each equipped slot is stored as a nested item. UnPack puts ItemsList.DUMMY into any
            // slot whose key is absent.
            if (o instanceof Belongings) {
                Belongings cO = (Belongings)o;
                b.put("leftHand", cO.leftHand); 
                b.put("ring2", cO.ring2); 
                b.put("armor", cO.armor); 
                b.put("weapon", cO.weapon); 
                b.put("ring1", cO.ring1); 
            }

            if (o instanceof CustomMob) {
                CustomMob cO = (CustomMob)o;
                b.put("mobClass", cO.mobClass); 
            }

            if (o instanceof Goo) {
                Goo cO = (Goo)o;
                b.put("pumpedUp", cO.pumpedUp); 
            }

            if (o instanceof Pickaxe) {
                Pickaxe cO = (Pickaxe)o;
                b.put("bloodStained", cO.bloodStained); 
            }

            if (o instanceof CustomBuff) {
                CustomBuff cO = (CustomBuff)o;
                b.put("scriptFile", cO.scriptFile); 
            }

            if (o instanceof Sign) {
                Sign cO = (Sign)o;
                b.put("text", cO.text); 
            }

            if (o instanceof ServiceManNPC) {
                ServiceManNPC cO = (ServiceManNPC)o;

                // filmsSeen is read through the class, not the instance, so every ServiceManNPC
                // writes the same class-wide count.
                b.put("filmsSeen", ServiceManNPC.filmsSeen); 
            }

            if (o instanceof Hedgehog) {
                Hedgehog cO = (Hedgehog)o;
                b.put("action", cO.action); 
                b.put("speed", cO.speed); 
            }

            if (o instanceof ChaosSword) {
                ChaosSword cO = (ChaosSword)o;
                b.put("charge", cO.charge); 
            }

            if (o instanceof King) {
                King cO = (King)o;
                b.put("targetPedestal", cO.targetPedestal); 
                b.put("lastPedestal", cO.lastPedestal); 
            }

            if (o instanceof ChaosBlade) {
                ChaosBlade cO = (ChaosBlade)o;
                b.put("charge", cO.charge); 
            }

            if (o instanceof Key) {
                Key cO = (Key)o;
                b.put("levelId", cO.levelId); 
            }

            if (o instanceof MimicAmulet) {
                MimicAmulet cO = (MimicAmulet)o;
                b.put("level", cO.level); 
            }

            // compassTarget and entrance are cell indices. UnPack restores both as -1 when they
            // are missing.
            if (o instanceof Level) {
                Level cO = (Level)o;
                b.put("compassTarget", cO.compassTarget); 
                b.put("entrance", cO.entrance); 
            }

            if (o instanceof RandomLevel) {
                RandomLevel cO = (RandomLevel)o;
                b.put("mobsSpawned", cO.mobsSpawned); 
            }

            if (o instanceof Moongrace) {
                Moongrace cO = (Moongrace)o;
                b.put("pos", cO.pos); 
            }

            // gameId is restored as "unknown" when absent.
            if (o instanceof Rankings.Record) {
                Rankings.Record cO = (Rankings.Record)o;
                b.put("gameId", cO.gameId); 
            }

            // The cell id, x, y and levelId are each written under their own key, independently of
            // one another.
            if (o instanceof Position) {
                Position cO = (Position)o;
                b.put("cellId", cO.cellId); 
                b.put("x", cO.x); 
                b.put("levelId", cO.levelId); 
                b.put("y", cO.y); 
            }

            // Three flags and a use count are stored, and UnPack defaults them to false and 0.
            if (o instanceof PortalGate) {
                PortalGate cO = (PortalGate)o;
                b.put("activated", cO.activated); 
                b.put("uses", cO.uses); 
                b.put("used", cO.used); 
                b.put("infiniteUses", cO.infiniteUses); 
            }

            if (o instanceof SpellBook) {
                SpellBook cO = (SpellBook)o;
                b.put("spell", cO.spell); 
            }

            // Eight trap fields are stored. On load, usedImageIndex defaults to -1, uses and
            // targetCell to 0, flags to false, and script and kind to "Unknown".
            if (o instanceof Trap) {
                Trap cO = (Trap)o;
                b.put("uses", cO.uses); 
                b.put("script", cO.script); 
                b.put("activatedByItem", cO.activatedByItem); 
                b.put("targetCell", cO.targetCell); 
                b.put("activatedByMob", cO.activatedByMob); 
                b.put("usedImageIndex", cO.usedImageIndex); 
                b.put("secret", cO.secret); 
                b.put("kind", cO.kind); 
            }

            if (o instanceof Lich) {
                Lich cO = (Lich)o;
                b.put("timeToJump", cO.timeToJump); 
                b.put("skullsSpawned", cO.skullsSpawned); 
            }

            // Buff is the last block, so for a buff it runs after every block above that also
            // matched.
            if (o instanceof Buff) {
                Buff cO = (Buff)o;
                b.put("source", cO.source); 
                b.put("buffLevel", cO.buffLevel); 
            }

        } catch (Exception e) {
            // Any Exception raised while writing is wrapped in an unchecked
            // TrackedRuntimeException. The blocks after the failing one are skipped, so b may hold
            // only some of the fields.
            throw new TrackedRuntimeException(e);
        }
    }

    /**
     * Reads fields from b into an already constructed o, walking the same type checks in the same
     * order as Pack. Scalars use opt calls, so a missing key gives the default shown instead of
     * failing. For example, a Mob bundle without "expForKill" loads with 1. Nested objects use
     * b.get and a cast with no default. Fields not listed for o's types keep whatever o held
     * before the call.
     */
    public static void UnPack(Bundlable o, Bundle b) {
        // Like Pack, every matching block runs. A key shared by two matching blocks would be read
        // into both fields, so both would get the same stored value.
        try {

            if (o instanceof Hero) {
                Hero cO = (Hero)o;
                // controlTargetId defaults to -1 when absent, the same "no id" value used for Char
                // ids below.
                cO.controlTargetId = b.optInt("controlTargetId", -1);
                // The cast throws ClassCastException if the entry holds another type. The catch
                // below wraps that exception like any other failure.
                cO.portalLevelPos = (Position)b.get("portalLevelPos");
                cO.movieRewardPending = b.optBoolean("movieRewardPending", false);
                cO.movieRewardPrize = (Item)b.get("movieRewardPrize");
                // The default is lowercase "unknown", as in the Mob, Key and Rankings.Record
                // blocks.
                cO.levelId = b.optString("levelId", "unknown");
            }

            if (o instanceof Heap) {
                Heap cO = (Heap)o;
                cO.pos = b.optInt("pos", 0);
            }

            if (o instanceof Mob) {
                Mob cO = (Mob)o;
                // expForKill defaults to 1, not 0, so a mob loaded from a bundle without that key
                // gets 1.
                cO.expForKill = b.optInt("expForKill", 1);
                cO.remoteRevertAfter = b.optInt("remoteRevertAfter", 0);
                cO.levelId = b.optString("levelId", "unknown");
            }

            if (o instanceof Armor) {
                Armor cO = (Armor)o;
                // The glyph is read as a stored object and cast; there is no default when the key
                // is missing.
                cO.glyph = (Armor.Glyph)b.get("glyph");
            }

            if (o instanceof GnollTamahawk) {
                GnollTamahawk cO = (GnollTamahawk)o;
                cO.imageIndex = b.optInt("imageIndex", 0);
            }

            if (o instanceof ChaosBow) {
                ChaosBow cO = (ChaosBow)o;
                cO.charge = b.optInt("charge", 0);
            }

            if (o instanceof Deathling) {
                Deathling cO = (Deathling)o;
                cO.firstAct = b.optBoolean("firstAct", false);
            }

            if (o instanceof Wand) {
                Wand cO = (Wand)o;
                cO.curChargeKnown = b.optBoolean("curChargeKnown", false);
            }

            if (o instanceof Swarm) {
                Swarm cO = (Swarm)o;
                cO.generation = b.optInt("generation", 0);
            }

            if (o instanceof CustomItem) {
                CustomItem cO = (CustomItem)o;
                cO.identified = b.optBoolean("identified", false);
                cO.scriptFile = b.optString("scriptFile", "Unknown");
            }

            if (o instanceof Carcass) {
                Carcass cO = (Carcass)o;
                // src is cast to Char from whatever object the bundle rebuilds for that key.
                cO.src = (Char)b.get("src");
                cO.ttl = b.optInt("ttl", 0);
            }

            // When their keys are missing, id, target, pos, owner and enemyId default to -1, the
            // flags to false, and expForLevelUp and layersMask to 0.
            if (o instanceof Char) {
                Char cO = (Char)o;
                cO.noResurrection = b.optBoolean("noResurrection", false);
                cO.expForLevelUp = b.optInt("expForLevelUp", 0);
                cO.enemySeen = b.optBoolean("enemySeen", false);
                cO.layersMask = b.optInt("layersMask", 0);
                cO.id = b.optInt("id", -1);
                cO.target = b.optInt("target", -1);
                cO.pos = b.optInt("pos", -1);
                cO.undead = b.optBoolean("undead", false);
                cO.naturalUndead = b.optBoolean("naturalUndead", false);
                cO.demon = b.optBoolean("demon", false);
                cO.owner = b.optInt("owner", -1);
                cO.enemyId = b.optInt("enemyId", -1);
            }

            if (o instanceof Item) {
                Item cO = (Item)o;
                cO.cursedKnown = b.optBoolean("cursedKnown", false);
                cO.levelKnown = b.optBoolean("levelKnown", false);
                // Read from the same "id" key the Char block uses.
                cO.id = b.optInt("id", -1);
                cO.cursed = b.optBoolean("cursed", false);
                cO.quickSlotIndex = b.optInt("quickSlotIndex", -1);
            }

            if (o instanceof Weapon) {
                Weapon cO = (Weapon)o;
                cO.enchantment = (Weapon.Enchantment)b.get("enchantment");
            }

            if (o instanceof PortalGateSender) {
                PortalGateSender cO = (PortalGateSender)o;
                // Here the "target" entry is cast to Position, while the Char block reads the same
                // key as an int.
                cO.target = (Position)b.get("target");
            }

            if (o instanceof ScriptedActor) {
                ScriptedActor cO = (ScriptedActor)o;
                cO.scriptData = b.optString("scriptData", "Unknown");
                cO.sourceFile = b.optString("sourceFile", "Unknown");
            }

            if (o instanceof RatKing) {
                RatKing cO = (RatKing)o;
                cO.anger = b.optInt("anger", 0);
            }

            if (o instanceof ClassArmor) {
                ClassArmor cO = (ClassArmor)o;
                cO.DR = b.optInt("DR", 0);
                cO.STR = b.optInt("STR", 0);
            }

            if (o instanceof ConcreteBlock) {
                ConcreteBlock cO = (ConcreteBlock)o;
                cO.requiredStr = b.optInt("requiredStr", 0);
            }

            if (o instanceof Actor) {
                Actor cO = (Actor)o;
                // Both times are floats and start at 0 when their keys are missing.
                cO.prevTime = b.optFloat("prevTime", 0);
                cO.time = b.optFloat("time", 0);
            }

            if (o instanceof Statue) {
                Statue cO = (Statue)o;
                cO.gearGranted = b.optBoolean("gearGranted", false);
            }

            if (o instanceof Sungrass.Health) {
                Sungrass.Health cO = (Sungrass.Health)o;
                cO.pos = b.optInt("pos", 0);
            }

            if (o instanceof Ghost) {
                Ghost cO = (Ghost)o;
                cO.introduced = b.optBoolean("introduced", false);
                cO.persuade = b.optBoolean("persuade", false);
            }

            if (o instanceof Viscosity.DeferedDamage) {
                Viscosity.DeferedDamage cO = (Viscosity.DeferedDamage)o;
                cO.damage = b.optInt("damage", 0);
            }

            if (o instanceof Burning) {
                Burning cO = (Burning)o;
                cO.left = b.optFloat("left", 0);
            }

            if (o instanceof BlackSkull) {
                BlackSkull cO = (BlackSkull)o;
                cO.charge = b.optInt("charge", 0);
                cO.activated = b.optBoolean("activated", false);
            }

            if (o instanceof Deco) {
                Deco cO = (Deco)o;
                cO.objectDesc = b.optString("objectDesc", "Unknown");
            }

            if (o instanceof ChaosStaff) {
                ChaosStaff cO = (ChaosStaff)o;
                cO.charge = b.optInt("charge", 0);
            }

            if (o instanceof LloydsBeacon) {
                LloydsBeacon cO = (LloydsBeacon)o;
                // returnTo is cast from the stored object with no default when the key is missing.
                cO.returnTo = (Position)b.get("returnTo");
            }

            if (o instanceof Logbook.logBookEntry) {
                Logbook.logBookEntry cO = (Logbook.logBookEntry)o;
                cO.text = b.optString("text", "Unknown");
                cO.color = b.optInt("color", 0);
            }

            if (o instanceof MirrorImage) {
                MirrorImage cO = (MirrorImage)o;
                cO.deathEffect = b.optString("deathEffect", "Unknown");
                // getStringArray is called with no fallback value, unlike the opt reads around it.
                cO.look = b.getStringArray("look");
            }

            if (o instanceof LevelObject) {
                LevelObject cO = (LevelObject)o;
                // textureFile falls back to "levelObjects/objects.png" instead of "Unknown",
                // unlike the other string fields in this method.
                cO.textureFile = b.optString("textureFile", "levelObjects/objects.png");
                cO.imageIndex = b.optInt("imageIndex", 0);
                cO.pos = b.optInt("pos", 0);
                cO.layer = b.optInt("layer", 0);
                cO.data = b.optString("data", "Unknown");
            }

            if (o instanceof Shopkeeper) {
                Shopkeeper cO = (Shopkeeper)o;
                cO.bagSold = b.optString("bagSold", "Unknown");
            }

            if (o instanceof Rect) {
                Rect cO = (Rect)o;
                cO.bottom = b.optInt("bottom", 0);
                cO.right = b.optInt("right", 0);
                cO.left = b.optInt("left", 0);
                cO.top = b.optInt("top", 0);
            }

            if (o instanceof Hunger) {
                Hunger cO = (Hunger)o;
                cO.hungerLevel = b.optFloat("hungerLevel", 0);
            }

            if (o instanceof ShadowLord) {
                ShadowLord cO = (ShadowLord)o;
                cO.cooldown = b.optInt("cooldown", 0);
                cO.levelCreated = b.optBoolean("levelCreated", false);
            }

            if (o instanceof Codex) {
                Codex cO = (Codex)o;
                cO.codexId = b.optInt("codexId", -1);
                cO.text = b.optString("text", "Unknown");
            }

            if (o instanceof Shadows) {
                Shadows cO = (Shadows)o;
                cO.left = b.optFloat("left", 0);
            }

            if (o instanceof Earthroot.Armor) {
                Earthroot.Armor cO = (Earthroot.Armor)o;
                cO.level = b.optInt("level", 0);
                cO.pos = b.optInt("pos", 0);
            }

            if (o instanceof SuspiciousRat) {
                SuspiciousRat cO = (SuspiciousRat)o;
                cO.transforming = b.optBoolean("transforming", false);
            }

            if (o instanceof Necrotism) {
                Necrotism cO = (Necrotism)o;
                cO.left = b.optFloat("left", 0);
                cO.iteration = b.optInt("iteration", 0);
            }

            if (o instanceof ChaosCrystal) {
                ChaosCrystal cO = (ChaosCrystal)o;
                cO.identifyLevel = b.optInt("identifyLevel", 0);
                cO.charge = b.optInt("charge", 0);
            }

            if (o instanceof ChaosArmor) {
                ChaosArmor cO = (ChaosArmor)o;
                cO.charge = b.optInt("charge", 0);
            }

            if (o instanceof DewVial) {
                DewVial cO = (DewVial)o;
                cO.volume = b.optInt("volume", 0);
            }

            if (o instanceof Journal.Record) {
                Journal.Record cO = (Journal.Record)o;
                cO.depth = b.optInt("depth", 0);
                cO.feature = b.optString("feature", "Unknown");
            }

            if (o instanceof BossLevel) {
                BossLevel cO = (BossLevel)o;
                cO.stairs = b.optInt("stairs", 0);
            }

            if (o instanceof Belongings) {
                Belongings cO = (Belongings)o;
                // b.opt returns ItemsList.DUMMY for any slot whose key is absent, so all five
                // slots end up assigned.
                cO.leftHand = b.opt("leftHand", ItemsList.DUMMY);
                cO.ring2 = b.opt("ring2", ItemsList.DUMMY);
                cO.armor = b.opt("armor", ItemsList.DUMMY);
                cO.weapon = b.opt("weapon", ItemsList.DUMMY);
                cO.ring1 = b.opt("ring1", ItemsList.DUMMY);
            }

            if (o instanceof CustomMob) {
                CustomMob cO = (CustomMob)o;
                cO.mobClass = b.optString("mobClass", "Unknown");
            }

            if (o instanceof Goo) {
                Goo cO = (Goo)o;
                cO.pumpedUp = b.optBoolean("pumpedUp", false);
            }

            if (o instanceof Pickaxe) {
                Pickaxe cO = (Pickaxe)o;
                cO.bloodStained = b.optBoolean("bloodStained", false);
            }

            if (o instanceof CustomBuff) {
                CustomBuff cO = (CustomBuff)o;
                cO.scriptFile = b.optString("scriptFile", "Unknown");
            }

            if (o instanceof Sign) {
                Sign cO = (Sign)o;
                cO.text = b.optString("text", "Unknown");
            }

            if (o instanceof ServiceManNPC) {
                ServiceManNPC cO = (ServiceManNPC)o;

                // filmsSeen is the static field reached through the instance. Loading several
                // ServiceManNPC objects leaves the value from the last one read.
                cO.filmsSeen = b.optInt("filmsSeen", 0);
            }

            if (o instanceof Hedgehog) {
                Hedgehog cO = (Hedgehog)o;
                cO.action = b.optInt("action", 0);
                cO.speed = b.optFloat("speed", 0);
            }

            if (o instanceof ChaosSword) {
                ChaosSword cO = (ChaosSword)o;
                cO.charge = b.optInt("charge", 0);
            }

            if (o instanceof King) {
                King cO = (King)o;
                cO.targetPedestal = b.optInt("targetPedestal", 0);
                cO.lastPedestal = b.optInt("lastPedestal", 0);
            }

            if (o instanceof ChaosBlade) {
                ChaosBlade cO = (ChaosBlade)o;
                cO.charge = b.optInt("charge", 0);
            }

            if (o instanceof Key) {
                Key cO = (Key)o;
                cO.levelId = b.optString("levelId", "unknown");
            }

            if (o instanceof MimicAmulet) {
                MimicAmulet cO = (MimicAmulet)o;
                cO.level = b.optInt("level", 0);
            }

            if (o instanceof Level) {
                Level cO = (Level)o;
                // Both cell indices restore to -1 when missing, matching the other "not set"
                // indices in this method.
                cO.compassTarget = b.optInt("compassTarget", -1);
                cO.entrance = b.optInt("entrance", -1);
            }

            if (o instanceof RandomLevel) {
                RandomLevel cO = (RandomLevel)o;
                cO.mobsSpawned = b.optInt("mobsSpawned", 0);
            }

            if (o instanceof Moongrace) {
                Moongrace cO = (Moongrace)o;
                cO.pos = b.optInt("pos", 0);
            }

            if (o instanceof Rankings.Record) {
                Rankings.Record cO = (Rankings.Record)o;
                cO.gameId = b.optString("gameId", "unknown");
            }

            if (o instanceof Position) {
                Position cO = (Position)o;
                cO.cellId = b.optInt("cellId", 0);
                cO.x = b.optInt("x", 0);
                // Position's levelId default is "Unknown" with a capital, while Hero, Mob and Key
                // default to "unknown".
                cO.levelId = b.optString("levelId", "Unknown");
                cO.y = b.optInt("y", 0);
            }

            if (o instanceof PortalGate) {
                PortalGate cO = (PortalGate)o;
                cO.activated = b.optBoolean("activated", false);
                cO.uses = b.optInt("uses", 0);
                cO.used = b.optBoolean("used", false);
                cO.infiniteUses = b.optBoolean("infiniteUses", false);
            }

            if (o instanceof SpellBook) {
                SpellBook cO = (SpellBook)o;
                cO.spell = b.optString("spell", "Unknown");
            }

            if (o instanceof Trap) {
                Trap cO = (Trap)o;
                cO.uses = b.optInt("uses", 0);
                cO.script = b.optString("script", "Unknown");
                cO.activatedByItem = b.optBoolean("activatedByItem", false);
                cO.targetCell = b.optInt("targetCell", 0);
                cO.activatedByMob = b.optBoolean("activatedByMob", false);
                // usedImageIndex is the only Trap field that defaults to -1.
                cO.usedImageIndex = b.optInt("usedImageIndex", -1);
                cO.secret = b.optBoolean("secret", false);
                cO.kind = b.optString("kind", "Unknown");
            }

            if (o instanceof Lich) {
                Lich cO = (Lich)o;
                // Both Lich flags restore to false when absent.
                cO.timeToJump = b.optBoolean("timeToJump", false);
                cO.skullsSpawned = b.optBoolean("skullsSpawned", false);
            }

            if (o instanceof Buff) {
                Buff cO = (Buff)o;
                cO.source = b.optInt("source", -1);
                // buffLevel defaults to 1 and source to -1. A buff loaded without these keys has
                // level 1 and source -1.
                cO.buffLevel = b.optInt("buffLevel", 1);
            }

        } catch (Exception e) {
            // A failure part way through leaves o with the fields of the blocks that ran before
            // it. The exception reaches the caller as a TrackedRuntimeException.
            throw new TrackedRuntimeException(e);
        }
    }

}
