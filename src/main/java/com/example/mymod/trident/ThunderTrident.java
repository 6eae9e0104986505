/*
 * A trident item whose release either throws a ThunderTridentEntity or, under stricter conditions,
 * starts a grand judgment through GrandJudgmentManager. Using it records a server-side nanoTime
 * charge start per player UUID. On release, chargeTicks turns that into charge ticks that may
 * exceed the server tick count. Release then plays two sounds, spawns lightning 50 blocks above
 * the player and sets a tick cooldown. The cooldown deadline is also stored in nanoTime, and
 * RealTime's player-tick handler ends the cooldown once that deadline passes. Logout drops both
 * per-player entries.
 */
package com.example.mymod.trident;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.MyMod;
import com.example.mymod.client.ClientTooltipContext;
import com.example.mymod.client.LegendaryTooltip;
import com.example.mymod.client.MyModClient;
import com.example.mymod.trident.client.JudgmentLayer;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * 雷霆之矛 — 蓄力至满发射强化雷矛，否则发射普通雷矛。
 * 蓄力与冷却同时按现实时间计算。
 */
public class ThunderTrident extends TridentItem {
   private static final Logger LOGGER = LogUtils.getLogger();
   static final double GRAND_JUDGMENT_MIN_HEIGHT = 200.0;
   private static final double GRAND_JUDGMENT_TARGET_RANGE = 1024.0;
   private static final double GRAND_JUDGMENT_APPROACH_DISTANCE = 96.0;
   private static final double GRAND_JUDGMENT_MAX_HORIZONTAL_APPROACH = 64.0;

   public ThunderTrident(Item.Properties properties) {
      super(properties);
   }

   @Override
   public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
      super.m_6883_(stack, level, entity, slot, selected);
      // Writes the "Unique" string tag whenever the stack has no tag or lacks that key, so every
      // held copy carries it.
      if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
         stack.m_41784_().m_128359_("Unique", "thunder_trident");
      }
   }

   /**
    * Shared by every player on the server and keyed by UUID. CHARGE_STARTED holds the nanoTime
    * when use began; COOLDOWN_ENDS holds the nanoTime deadline when the cooldown ends.
    */
   private static final Map<UUID, Long> CHARGE_STARTED = new HashMap<>();
   private static final Map<UUID, Long> COOLDOWN_ENDS = new HashMap<>();

   @Override
   public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
      ItemStack stack = player.m_21120_(hand);
      player.m_6672_(hand);
      // Only the server records a start, so on the client chargeTicks just falls back to the tick
      // count.
      if (!level.f_46443_) CHARGE_STARTED.put(player.m_20148_(), System.nanoTime());
      return InteractionResultHolder.m_19096_(stack);
   }

   /** 蓄力 ticks = max(服务器 tick, 现实时间)，现实时间最多超出服务器 tick 200t。 */
   private static int chargeTicks(Player player, int serverTicks) {
      // Only the server's release consumes the entry, so a client release in the same process leaves it.
      if (player.m_9236_().f_46443_) return serverTicks;
      Long started = CHARGE_STARTED.remove(player.m_20148_());
      if (started == null) return serverTicks;
      // 50,000,000 ns is one 20 TPS tick. With 30 server ticks and 15 s real time, realTicks=300,
      // min(300,230)=230, and max(30,230)=230 charge ticks.
      long realTicks = (System.nanoTime() - started) / 50_000_000L;
      return (int) Math.max(serverTicks, Math.min(realTicks, serverTicks + 200L));
   }

   @Mod.EventBusSubscriber(modid = "fantasyweapons")
   public static final class RealTime {
      private RealTime() {}

      /** 用系统时间结算冷却。 */
      @SubscribeEvent
      public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
         // Runs only in the END phase on the server. The isEmpty check skips the lookup when no
         // cooldown is pending anywhere.
         if (event.phase != TickEvent.Phase.END) return;
         if (event.player.m_9236_().f_46443_ || COOLDOWN_ENDS.isEmpty()) return;
         Player player = event.player;
         Long ends = COOLDOWN_ENDS.get(player.m_20148_());
         // Before the deadline nothing happens. The first tick at or after it removes the entry,
         // so the clear below runs at most once per recorded cooldown.
         if (ends == null || System.nanoTime() < ends) return;
         COOLDOWN_ENDS.remove(player.m_20148_());
         Item item = MyMod.THUNDER_TRIDENT.get();
         if (player.m_36335_().m_41519_(item)) player.m_36335_().m_41527_(item);
      }

      @SubscribeEvent
      public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
         // Without this, a charge start left from before logout would be read at the next release
         // and credit up to 200 extra ticks.
         CHARGE_STARTED.remove(event.getEntity().m_20148_());
         COOLDOWN_ENDS.remove(event.getEntity().m_20148_());
      }
   }

   /** 处于神化状态，或胸甲栏穿戴苍穹统御胸甲。 */
   static boolean bearsTheFathersRight(Player player) {
      // Either condition alone is enough.
      return GodformHandler.isGodified(player)
            || player.m_6844_(EquipmentSlot.CHEST).m_150930_(MyMod.AZURE_COMMAND_CHESTPLATE.get());
   }

   @Override
   public UseAnim m_6164_(ItemStack stack) {
      return UseAnim.CUSTOM;
   }

   @Override
   public void initializeClient(Consumer<IClientItemExtensions> consumer) {
      consumer.accept(new IClientItemExtensions() {
         @Override
         public HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) {
            return JudgmentLayer.armPose(entity, hand);
         }
      });
   }

   @Override
   public int m_8105_(ItemStack stack) {
      // With this duration, 72000 minus timeLeft is the number of ticks held; holding 100 ticks
      // leaves timeLeft=71900, so the count is 100.
      return 72_000;
   }

   @Override
   public void m_5551_(ItemStack stack, Level level, LivingEntity entityLiving, int timeLeft) {
      if (!(entityLiving instanceof Player player)) return;
      int charge = chargeTicks(player, this.m_8105_(stack) - timeLeft);
      // 神化状态下蓄满只需 40t，否则需 100t
      int requiredChargeTime = GodformHandler.isGodified(player) ? 40 : 100;
      boolean enhanced = charge >= requiredChargeTime;
      if (!level.f_46443_) {
         Vec3 aimDirection = player.m_20154_().m_82541_();
         // Requires a full charge, the right from bearsTheFathersRight, and a height above 200.
         // Any one failing falls back to a normal throw.
         boolean grandJudgment = enhanced && bearsTheFathersRight(player)
               && player.m_20188_() > GRAND_JUDGMENT_MIN_HEIGHT;
         Vec3 grandOrigin = Vec3.f_82478_;
         Vec3 grandTarget = Vec3.f_82478_;
         double grandMaxTravelDistance = 0.0;
         if (grandJudgment) {
            grandTarget = findGrandJudgmentAimPoint(level, player, aimDirection);
            grandOrigin = findGrandJudgmentOrigin(level, player, aimDirection);
            double approachDistance = grandOrigin.m_82554_(player.m_146892_());
            // Limits grand judgment travel to the back-off distance plus 1024; for example, 96 +
            // 1024 = 1120.
            grandMaxTravelDistance = approachDistance + GRAND_JUDGMENT_TARGET_RANGE;
         }

         ThunderTridentEntity tridentEntity = null;
         // A grand judgment spawns no entity here; the manager call below launches it instead.
         if (!grandJudgment) {
            tridentEntity = new ThunderTridentEntity(level, player, stack, enhanced);
            tridentEntity.m_6034_(player.m_20185_(), player.m_20188_() - 0.1, player.m_20189_());
            tridentEntity.getPersistentData().m_128379_("Enhanced", enhanced);
            if (!grandJudgment) {
               // An enhanced throw flies at 5.0 and an uncharged one at 0.2, both with zero
               // inaccuracy.
               float speed = enhanced ? 5.0F : 0.2F;
               float inaccuracy = 0.0F;
               tridentEntity.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, speed, inaccuracy);
            }
            // A failed spawn returns before sounds, lightning and cooldown, so it costs the player
            // nothing.
            if (!level.m_7967_(tridentEntity)) {
               LOGGER.error("Failed to spawn ThunderTridentEntity for {} at {}", player.m_36316_().getName(), tridentEntity.m_20182_());
               return;
            }
         }

         if (grandJudgment && player instanceof ServerPlayer serverPlayer) {
            GrandJudgmentManager.start(serverPlayer, stack.m_41777_(), grandOrigin, aimDirection,
                  grandTarget, grandMaxTravelDistance);
         }

         level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
               SoundEvents.f_12089_, player.m_5720_(), 1.0F, 1.0F);
         level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
               SoundEvents.f_12563_, player.m_5720_(), 1.0F, 1.0F);
         if (level instanceof ServerLevel serverLevel) {
            LightningBolt lightning = EntityType.f_20465_.m_20615_(serverLevel);
            if (lightning != null) {
               lightning.m_6027_(player.m_20185_(), player.m_20186_() + 50.0, player.m_20189_());
               serverLevel.m_7967_(lightning);
            }
         }
         // 300 ticks is 15 s; in godform it becomes 100 ticks, or 5 s.
         int baseCooldown = 300; // 15秒
         if (GodformHandler.isGodified(player)) baseCooldown -= 200; // 神化状态冷却减少 200t
         player.m_36335_().m_41524_(this, baseCooldown);
         // 同时按系统时间记录冷却结束时间
         COOLDOWN_ENDS.put(player.m_20148_(), System.nanoTime() + baseCooldown * 50_000_000L);
      }
   }

   private static Vec3 findGrandJudgmentAimPoint(Level level, Player player, Vec3 aimDirection) {
      // 裁决锁定必须只识别已加载方块，绝不为寻目标生成區塊。
      Vec3 start = player.m_146892_();
      Vec3 end = start.m_82549_(aimDirection.m_82490_(GRAND_JUDGMENT_TARGET_RANGE));
      Vec3 segmentStart = start;
      // Casts in 16-block steps, 64 in all, up to 1024 blocks. Before each step it checks whether
      // the chunk holding the step's end (x>>4, z>>4) is loaded, and returns the far end without
      // casting if it is not. Otherwise it returns the first block hit; a wall 40 blocks away is
      // found in the third step (32–48).
      for (double distance = 16.0; distance <= GRAND_JUDGMENT_TARGET_RANGE; distance += 16.0) {
         double segmentDistance = Math.min(distance, GRAND_JUDGMENT_TARGET_RANGE);
         Vec3 segmentEnd = start.m_82549_(aimDirection.m_82490_(segmentDistance));
         BlockPos segmentPos = BlockPos.m_274446_(segmentEnd);
         if (level instanceof ServerLevel serverLevel
               && !serverLevel.m_7726_().m_5563_(segmentPos.m_123341_() >> 4, segmentPos.m_123343_() >> 4)) {
            return end;
         }
         BlockHitResult blockHit = level.m_45547_(new ClipContext(
               segmentStart, segmentEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
         if (blockHit.m_6662_() != HitResult.Type.MISS) return blockHit.m_82450_();
         segmentStart = segmentEnd;
      }
      return end;
   }

   private static Vec3 findGrandJudgmentOrigin(Level level, Player player, Vec3 aimDirection) {
      // 起点沿瞄准方向反向后退最多 96 格，水平位移不超过 64 格；被方块阻挡时取阻挡点沿瞄准方向前移 2 格。
      Vec3 eyePosition = player.m_146892_();
      // The horizontal part of the unit aim vector caps the back-off so its horizontal travel
      // stays within 64. At 45° pitch the part is about 0.707, so 64/0.707 ≈ 90.5 is used instead
      // of 96. Looking straight up or down skips the cap and keeps 96.
      double horizontalLength = Math.sqrt(aimDirection.f_82479_ * aimDirection.f_82479_
            + aimDirection.f_82481_ * aimDirection.f_82481_);
      double approachDistance = GRAND_JUDGMENT_APPROACH_DISTANCE;
      if (horizontalLength > 1.0E-6) {
         approachDistance = Math.min(approachDistance,
               GRAND_JUDGMENT_MAX_HORIZONTAL_APPROACH / horizontalLength);
      }
      Vec3 desiredOrigin = eyePosition.m_82546_(aimDirection.m_82490_(approachDistance));

      BlockHitResult obstruction = level.m_45547_(new ClipContext(
            eyePosition, desiredOrigin, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
      if (obstruction.m_6662_() == HitResult.Type.MISS) return desiredOrigin;
      // When the back-off path is blocked, the origin becomes the hit point moved 2 blocks along
      // the aim direction, back toward the player.
      return obstruction.m_82450_().m_82549_(aimDirection.m_82490_(2.0));
   }

   @Override
   public Component m_7626_(ItemStack stack) {
      // The colour is read on every name request, so the name's colour tracks whatever
      // getDynamicColor returns.
      int dynamicColor = MyModClient.getDynamicColor();
      return Component.m_237115_(this.m_5671_(stack)).m_130938_(style -> style.m_131148_(TextColor.m_131266_(dynamicColor)));
   }

   @Override
   public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
      super.m_7373_(stack, level, tooltip, flag);
      // Extra lines appear only when summaryOrDetail returns true and a tooltip player exists.
      // Without godform, a single locked line replaces the godform lines.
      if (!LegendaryTooltip.summaryOrDetail(tooltip, "tooltip.fantasyweapons.thunder_trident")) return;
      Player player = ClientTooltipContext.getPlayer();
      if (player == null) return;
      tooltip.add(Component.m_237119_());
      if (!GodformHandler.isGodified(player)) {
         tooltip.add(Component.m_237115_("tooltip.fantasyweapons.godform_locked"));
         return;
      }
      LegendaryTooltip.lines(tooltip, "tooltip.fantasyweapons.thunder_trident.godform");
   }
}
