package com.dalrovio.voxelphone;

import com.mojang.logging.LogUtils;
import com.dalrovio.voxelphone.command.VoxelPhoneCommands;
import com.dalrovio.voxelphone.customapp.CustomAppIconService;
import com.dalrovio.voxelphone.customapp.CustomPhoneAppRegistrationEvent;
import com.dalrovio.voxelphone.item.ModDataComponents;
import com.dalrovio.voxelphone.item.ModItems;
import com.dalrovio.voxelphone.network.PhoneNetwork;
import com.dalrovio.voxelphone.phone.PhoneAppService;
import com.dalrovio.voxelphone.phone.PhoneSavedData;
import com.dalrovio.voxelphone.phone.PhoneService;
import com.dalrovio.voxelphone.phone.TextMonitor;
import com.dalrovio.voxelphone.phone.api.IPhoneApp;
import com.dalrovio.voxelphone.phone.apps.DemoPhoneApp;
import com.dalrovio.voxelphone.recipe.ModRecipes;
import com.dalrovio.voxelphone.theme.PhoneTheme;
import com.dalrovio.voxelphone.theme.PhoneThemePalette;
import com.dalrovio.voxelphone.theme.PhoneThemes;
import com.dalrovio.voxelphone.theme.api.PhoneThemeBundle;
import com.dalrovio.voxelphone.theme.apps.DemoThemeSource;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.InterModComms;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.InterModEnqueueEvent;
import net.neoforged.fml.event.lifecycle.InterModProcessEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.slf4j.Logger;

/**
 * Mod entry point. The constructor wires registries, the IMC listeners and the game-bus listeners;
 * nothing here is registered later.
 */
@Mod(VoxelPhone.MOD_ID)
public final class VoxelPhone {
    /**
     * Both IMC messages are sent to this id and both process listeners read messages addressed to
     * it, so changing it changes which messages are picked up.
     */
    public static final String MOD_ID = "voxelphone";
    public static final Logger LOGGER = LogUtils.getLogger();

    /** The mod app registry, assigned during mod construction and only read afterwards. */
    private static PhoneAppService phoneApps;

    /** The mod app registry for dispatch-time lookup. */
    public static PhoneAppService phoneApps() {
        // Null until the constructor below has run.
        return phoneApps;
    }

    /**
     * The app registry and the API binding are set here, during construction, so they already
     * exist when the InterModEnqueue and InterModProcess listeners fire.
     */
    public VoxelPhone(IEventBus modBus, ModContainer container) {
        // Media stack config, registered as a server config.
        container.registerConfig(net.neoforged.fml.config.ModConfig.Type.SERVER,
                com.dalrovio.voxelphone.config.MediaConfig.SERVER_SPEC);
        ModItems.ITEMS.register(modBus);
        ModDataComponents.DATA_COMPONENTS.register(modBus);
        ModRecipes.RECIPE_SERIALIZERS.register(modBus);
        modBus.addListener(PhoneNetwork::register);

        // The app registry is created here; mods fill it in onInterModProcess below.
        phoneApps = new PhoneAppService();
        // Bind the published API during construction, before any IMC stage runs.
        com.dalrovio.voxelphone.api.VoxelPhoneApiProvider.bind(
                new com.dalrovio.voxelphone.api.impl.VoxelPhoneApiImpl());
        // Mod-authored phone apps and themes arrive via InterModComms: sent during InterModEnqueue,
        // validated and registered during InterModProcess.
        modBus.addListener(this::onInterModEnqueue);
        // Both this listener and the next one receive the same InterModProcessEvent and filter by
        // their own substring. A method name containing both substrings would be handed to both.
        modBus.addListener(this::onInterModProcess);
        modBus.addListener(this::onInterModThemeProcess);
        NeoForge.EVENT_BUS.addListener(this::registerCommands);
        NeoForge.EVENT_BUS.addListener(this::onPlayerLogin);
        NeoForge.EVENT_BUS.addListener(this::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(this::onItemCrafted);
        NeoForge.EVENT_BUS.addListener(this::onServerStarted);
    }

    /**
     * Enqueue side of the mod-app and theme on-ramps. Sends the built-in demo app and demo theme through
     * the same IMC message contract a third-party mod uses.
     */
    private void onInterModEnqueue(InterModEnqueueEvent event) {
        // Demo app fixture, registered through the regular IMC path.
        InterModComms.sendTo(MOD_ID, VoxelPhone.MOD_ID + "_voxelphone_app_demo", DemoPhoneApp::new);
        // Demo theme fixture: only eligible for a player named "dev".
        InterModComms.sendTo(MOD_ID, MOD_ID + "_voxelphone_theme_demo",
                () -> new PhoneThemeBundle(
                        new PhoneTheme("voxelphone_demo.darkify", "Darkify Solid (Demo)", "Sam", "1.0.0",
                                "Dev-only demo: Java-code theme addon pipeline (Darkify Solid 48px).",
                                "apps/peter.darkify48.png", "mod:" + MOD_ID,
                                new PhoneThemePalette(
                                        "#FF1F1F23", "", "#FF17171A", "#FF26262B", "#FF1F1F23",
                                        "#FFE6E6E9", "#FF9A9AA0", "#FF4C8DFF")),
                        new DemoThemeSource(),
                        (player, theme) -> "dev".equalsIgnoreCase(player.getGameProfile().getName())));
    }

    /**
     * Reads every app message sent to this mod, registers each IPhoneApp under its sender's mod
     * id, then builds client pages from the filled registry.
     */
    private void onInterModProcess(InterModProcessEvent event) {
        // Matches any method containing "_voxelphone_app_", including our own demo message.
        // Each message is guarded so a failing supplier or a wrong payload type is logged, not thrown.
        InterModComms.getMessages(MOD_ID, m -> m.contains("_voxelphone_app_")).forEach(msg -> {
            final Object payload;
            try {
                payload = msg.messageSupplier().get();
            } catch (RuntimeException e) {
                LOGGER.warn("Mod phone app IMC supplier from {} threw: {}", msg.senderModId(), e.toString());
                return;
            }
            // A supplier that returns null matches neither branch and is dropped without a log
            // line.
            if (payload instanceof IPhoneApp app) {
                LOGGER.info("IMC mod phone app registration from {}: {}", msg.senderModId(), app.appId());
                // Registered under the sender's id, so the demo app is recorded under this mod's
                // own id.
                phoneApps.register(msg.senderModId(), app);
            } else if (payload != null) {
                LOGGER.warn("Ignored non-IPhoneApp IMC payload {} from {}", payload.getClass().getName(), msg.senderModId());
            }
        });
        // Construct page providers only after the apps are registered, and only on the client.
        if (net.neoforged.fml.loading.FMLEnvironment.dist.isClient()) {
            // Runs after the forEach, so the pages see every app registered by this pass.
            com.dalrovio.voxelphone.client.PhoneAppPages.constructAll();
        }
        LOGGER.info("VoxelPhone mod app registry: {} app(s){}", phoneApps.apps().size(),
                net.neoforged.fml.ModList.get().isLoaded("kubejs") ? " (KubeJS custom apps are a separate system)" : "");
    }

    /** Theme on-ramp mirror of {@link #onInterModProcess}: matches methods containing "_voxelphone_theme_". */
    private void onInterModThemeProcess(InterModProcessEvent event) {
        InterModComms.getMessages(MOD_ID, m -> m.contains("_voxelphone_theme_")).forEach(msg -> {
            final Object payload;
            try {
                payload = msg.messageSupplier().get();
            } catch (RuntimeException e) {
                LOGGER.warn("Mod theme IMC supplier from {} threw: {}", msg.senderModId(), e.toString());
                return;
            }
            if (payload instanceof PhoneThemeBundle bundle) {
                try {
                    // Only IllegalArgumentException counts as a rejection. Any other exception
                    // from registerSource propagates out of this listener.
                    PhoneThemes.registerSource(bundle.theme(), bundle.source(), bundle.eligibility());
                    LOGGER.info("IMC mod theme registration from {}: {}", msg.senderModId(), bundle.theme().id());
                } catch (IllegalArgumentException e) {
                    LOGGER.warn("Rejected mod theme from {}: {}", msg.senderModId(), e.getMessage());
                }
            } else if (payload != null) {
                LOGGER.warn("Ignored non-PhoneThemeBundle IMC payload {} from {}",
                        payload.getClass().getName(), msg.senderModId());
            }
        });
    }

    private void registerCommands(RegisterCommandsEvent event) {
        VoxelPhoneCommands.register(event.getDispatcher());
    }

    private void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Server-side players only, so the issue and snapshot logic never runs on a client copy of
        // the player.
        if (event.getEntity() instanceof ServerPlayer player) {
            // Issue the first-join phone; the return value is not needed here.
            PhoneService.issueFirstJoinPhone(player);

            // Send a push snapshot for the first phone this player owns, if any.
            PhoneSavedData.get(player.serverLevel().getServer().overworld()).all().stream()
                    .filter(record -> record.ownerId().equals(player.getUUID()))
                    .findFirst()
                    .ifPresent(record -> PhoneNetwork.sendPushSnapshot(player, record));
        }
    }

    private void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Drops this player's monitor state on logout.
            TextMonitor.remove(player);
        }
    }

    private void onItemCrafted(PlayerEvent.ItemCraftedEvent event) {
        // The check is against Player, not ServerPlayer, so this call is made on whichever side
        // the event is posted.
        if (event.getEntity() instanceof Player player) {
            PhoneService.saveCraftedBodyColor(event.getCrafting(), player);
        }
    }

    private void onServerStarted(ServerStartedEvent event) {
        // The session starts before custom-app registration and the icon and theme refreshes.
        TextMonitor.startSession(event.getServer());
        // Late custom app registration: a throwing callback must not take the server down, so log and go on.
        try {
            // Catching Exception covers handler failures. An Error still propagates.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new CustomPhoneAppRegistrationEvent());
        } catch (Exception e) {
            LOGGER.error("Custom app registration callback failed", e);
        }
        // Refresh icons only after the custom apps have registered.
        CustomAppIconService.refresh(event.getServer());
        // Refresh the theme registry for this server.
        PhoneThemes.refresh(event.getServer());
    }
}
