/*
 * Lets a player trade experience for a bottle at an enchanting table and get that experience back
 * by throwing the bottle. Right-clicking the table with a glass bottle on the server removes
 * XP_PER_BOTTLE points if the player has that many. It also uses up one glass bottle and gives a
 * bottle item whose custom data records the stored amount. When such a bottle lands, the impact
 * handler reads that amount, cancels the normal impact, spawns orbs worth it and removes the
 * projectile.
 */
package com.pelrolio.xpinabottle;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownExperienceBottle;
import net.minecraft.world.item.ExperienceBottleItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.EnchantingTableBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("xpinabottle")
public final class XPinABottle {

    public static final String MOD_ID = "xpinabottle";
    public static final String VERSION = "1.0.0-r3";

    public static final int XP_PER_BOTTLE = 50;
    /**
     * Written by the click handler and read by the impact handler, so both must use this same key;
     * a bottle without it reads as 0 and falls back to the normal impact.
     */
    private static final String STORED_XP_KEY = MOD_ID + "_stored_xp";

    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems(MOD_ID);

    public static final DeferredItem<ExperienceBottleItem> XPINABOTTLE =
            ITEMS.registerItem("xpinabottle", ExperienceBottleItem::new);

    public XPinABottle(IEventBus bus, ModContainer container) {
        // The deferred item register must be attached to the mod bus here, or the bottle item is
        // never created.
        ITEMS.register(bus);
        NeoForge.EVENT_BUS.addListener(XPinABottle::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(XPinABottle::onProjectileImpact);
    }

    static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        ItemStack itemStack = event.getItemStack();
        if (itemStack.getItem() != Items.GLASS_BOTTLE) return;

        BlockState state = event.getLevel().getBlockState(event.getPos());
        if (!(state.getBlock() instanceof EnchantingTableBlock)) return;

        // Cancelling before the client-side check makes both sides swallow the click, so the
        // table's normal use is skipped even when the player lacks the experience.
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);

        if (event.getLevel().isClientSide()) return;

        Player player = event.getEntity();
        // For example, level 5 with no progress gives 25 + 30 = 55 points, which is enough for one
        // 50-point bottle.
        if (getTotalExperience(player) < XP_PER_BOTTLE) return;

        // A negative award takes the points away, lowering the level when needed.
        player.giveExperiencePoints(-XP_PER_BOTTLE);
        itemStack.shrink(1);

        ItemStack xpInABottle = new ItemStack(XPINABOTTLE);
        CompoundTag tag = new CompoundTag();
        tag.putInt(STORED_XP_KEY, XP_PER_BOTTLE);
        CustomData.set(DataComponents.CUSTOM_DATA, xpInABottle, tag);

        player.getInventory().placeItemBackInInventory(xpInABottle);
    }

    static void onProjectileImpact(ProjectileImpactEvent event) {
        if (!(event.getProjectile() instanceof ThrownExperienceBottle bottle)) return;

        ItemStack item = bottle.getItem();
        if (item.getItem() != XPINABOTTLE.asItem()) return;

        CustomData customData = item.get(DataComponents.CUSTOM_DATA);
        if (customData == null) return;

        // A missing key yields 0, which the next check treats as a bottle with nothing stored.
        int storedXp = customData.copyTag().getIntOr(STORED_XP_KEY, 0);
        if (storedXp <= 0) return;

        // Orbs are spawned only on the server; any other side returns before cancelling.
        if (!(bottle.level() instanceof ServerLevel level)) return;

        event.setCanceled(true);

        HitResult hitResult = event.getRayTraceResult();
        // Splash particle effect with the bottle's colour
        level.levelEvent(2002, bottle.blockPosition(), -13083194);

        // A block hit pushes the orbs out from the face that was hit; any other hit sends them
        // back opposite to the bottle's motion.
        Vec3 xpDirection = (hitResult instanceof BlockHitResult blockHit)
                ? blockHit.getDirection().getUnitVec3()
                : bottle.getDeltaMovement().scale(-1.0D);

        ExperienceOrb.awardWithDirection(level, hitResult.getLocation(), xpDirection, storedXp);

        bottle.discard();
    }

    static int getTotalExperience(Player player) {
        int levelXp = getExperienceFromLevels(player.experienceLevel);
        // The progress fraction scales the points needed for the next level and is truncated, e.g.
        // 0.5 × 17 = 8.
        int progressXp = (int) (player.getXpNeededForNextLevel() * player.experienceProgress);
        return levelXp + progressXp;
    }

    // Total experience points required to reach the given level
    static int getExperienceFromLevels(int level) {
        // Three quadratic bands that meet at their edges: level 16 gives 256 + 96 = 352 points,
        // and level 17 gives 722.5 − 688.5 + 360 = 394.
        if (level < 17) {
            return level * level + 6 * level;
        } else if (level < 32) {
            return (int) (2.5f * level * level - 40.5f * level + 360f);
        } else {
            return (int) (4.5f * level * level - 162.5f * level + 2220f);
        }
    }
}
