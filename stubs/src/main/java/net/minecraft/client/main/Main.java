// Stand-in for the game's launcher and FML: loads the mod found on the classpath as the game does, starts the
// one-world integrated server, logs the local player in and takes the player's keyboard and mouse as console lines.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.latvian.mods.kubejs.KubeJSRunner;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.InterModComms;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.InterModEnqueueEvent;
import net.neoforged.fml.event.lifecycle.InterModProcessEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Boots the mods found on the classpath, a one-world server and a local player, then takes each
 * line of standard input as keyboard or mouse input until input ends or a line reads stop. Unlike
 * Minecraft's launcher, it opens no window and runs no game loop, so time moves only on a tick
 * line, and queued work and a frame run only in settle, which follows every line. Mod-bus events
 * go to each mod's own bus in turn, in the order the mods were found, before the server starts.
 */
public final class Main {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
    private static final Pattern JSON_FIELD = Pattern.compile("\"(type|category)\"\\s*:\\s*\"([^\"]*)\"");

    public final MinecraftServer server;
    public final Minecraft minecraft;
    public final ServerPlayer player;
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    private final List<ModContainer> mods = new ArrayList<>();
    /** Each mod has its own mod bus, as in FML. */
    private final Map<String, IEventBus> modBuses = new java.util.LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        Main game = start(Path.of(options.getOrDefault("--gameDir", "run")), options.getOrDefault("--username", "dev"));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null && !line.strip().equals("stop"); ) {
            game.input(line.strip());
        }
        game.stop();
    }

    /** Loads the mod, starts the server in gameDir/world and logs the local player in. */
    public static Main start(Path gameDir, String username) {
        return new Main(gameDir.toAbsolutePath().normalize(), username);
    }

    private Main(Path gameDir, String username) {
        FMLPaths.setGameDir(gameDir);
        // Bootstrap: the vanilla items and components register themselves when first touched.
        Items.PAPER.getClass();
        DataComponents.MAP_ID.getClass();
        for (ModContainer mod : findMods()) {
            IEventBus modBus = BusBuilder.builder().build();
            modBuses.put(mod.getModId(), modBus);
            construct(mod, modBus);
        }
        postToMods(new RegisterEvent());
        postToMods(new RegisterPayloadHandlersEvent());
        minecraft = new Minecraft(gameDir.toFile());
        FMLClientSetupEvent setup = new FMLClientSetupEvent();
        postToMods(setup);
        setup.runQueued();
        postToMods(new RegisterColorHandlersEvent.Item());
        postToMods(new ModelEvent.ModifyBakingResult(bakeItemModels()));
        postToMods(new RegisterClientExtensionsEvent());
        postToMods(new InterModEnqueueEvent());
        postToMods(new InterModProcessEvent());

        server = new MinecraftServer(gameDir.resolve("world"));
        ServerLifecycleHooks.currentServer = server;
        Path config = server.getWorldPath(LevelResource.ROOT).resolve("serverconfig");
        mods.forEach(mod -> mod.loadConfigs(config));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        KubeJSRunner.runServerScripts(gameDir);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        runTasks();

        player = server.addPlayer(username, true);
        player.permissionLevel = 4;
        minecraft.player = new LocalPlayer(minecraft, new ClientLevel(), player.getGameProfile(), player.getInventory());
        minecraft.player.permissionLevel = 4;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        settle();
    }

    /** One console line: the player's keyboard and mouse. */
    public void input(String line) {
        String[] words = line.split("\\s+");
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        try {
            switch (words[0]) {
                case "" -> { }
                case "say" -> {
                    // As the game's chat: the sender's name suggests a /tell when clicked.
                    String name = player.getGameProfile().getName();
                    Component sender = Component.literal(name).withStyle(style -> style
                            .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/tell " + name + " "))
                            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(name))));
                    server.getPlayerList().getPlayers().forEach(to ->
                            to.sendSystemMessage(Component.translatable("chat.type.text", sender, rest)));
                }
                case "use" -> use();
                case "slot" -> player.getInventory().selected = Math.max(0, Math.min(8, Integer.parseInt(words[1])));
                case "inv" -> inventory();
                case "craft" -> craft(Arrays.copyOfRange(words, 1, words.length));
                case "click" -> screen(s -> s.mouseClicked(num(words, 1), num(words, 2), words.length > 3 ? (int) num(words, 3) : 0));
                case "release" -> screen(s -> s.mouseReleased(num(words, 1), num(words, 2), 0));
                case "drag" -> screen(s -> s.mouseDragged(num(words, 1), num(words, 2), 0, num(words, 3), num(words, 4)));
                case "scroll" -> screen(s -> s.mouseScrolled(num(words, 1), num(words, 2), 0, num(words, 3)));
                case "key" -> screen(s -> s.keyPressed((int) num(words, 1), 0, words.length > 2 ? (int) num(words, 2) : 0));
                case "type" -> screen(s -> {
                    rest.chars().forEach(c -> s.charTyped((char) c, 0));
                    return true;
                });
                case "screen" -> minecraft.lastFrame().dump().forEach(System.out::println);
                case "tick" -> {
                    // The count defaults to 1; each step posts only the client tick event and then
                    // settles, so the server never ticks, unlike Minecraft, where the integrated
                    // server ticks on its own beside the client.
                    for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) {
                        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
                        settle();
                    }
                }
                case "login" -> NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(server.addPlayer(words[1], false)));
                case "logout" -> logout(server.getPlayerList().getPlayerByName(words[1]));
                default -> {
                    if (line.startsWith("/")) {
                        command(line.substring(1));
                    } else {
                        System.out.println("Unknown input: " + words[0]);
                    }
                }
            }
        } catch (RuntimeException e) {
            System.out.println("Could not do '" + line + "': " + e);
        }
        settle();
    }

    /** Logs the local player out, saves the world. */
    public void stop() {
        logout(player);
        server.saveAll();
    }

    /** Client commands first, as NeoForge does; what they don't take goes to the server. */
    private void command(String command) {
        CommandSourceStack source = player.createCommandSourceStack();
        if (clientCommands.canParse(command, source)) {
            try {
                clientCommands.execute(command, source);
            } catch (CommandSyntaxException e) {
                source.sendFailure(Component.literal(e.getMessage()));
            }
        } else {
            server.getCommands().performPrefixedCommand(source, "/" + command);
        }
    }

    /** Right-click with what each hand holds: the client sees it first, then the server. */
    private void use() {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = hand == InteractionHand.MAIN_HAND ? player.getMainHandItem() : player.getInventory().offhand.get(0);
            if (!held.isEmpty()) {
                // Only the events are posted: the held item's own use method is never called,
                // unlike Minecraft, which goes on to run it when the event is not cancelled.
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(minecraft.player, hand));
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
            }
        }
    }

    private void inventory() {
        var items = player.getInventory().items;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty()) {
                System.out.println("slot " + i + (i == player.getInventory().selected ? " (held)" : "") + ": " + items.get(i));
            }
        }
        ItemStack offhand = player.getInventory().offhand.get(0);
        if (!offhand.isEmpty()) {
            System.out.println("offhand: " + offhand);
        }
    }

    /** Crafts the held stack with one of each named item (as picked from the creative inventory) through the first recipe file that matches. */
    private void craft(String[] names) {
        List<ItemStack> grid = new ArrayList<>(List.of(player.getMainHandItem()));
        for (String name : names) {
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(name));
            if (item == null) {
                System.out.println("[craft] no item " + name);
                return;
            }
            grid.add(new ItemStack(item));
        }
        while (grid.size() < 9) {
            grid.add(ItemStack.EMPTY);
        }
        CraftingInput input = CraftingInput.of(3, 3, grid);
        for (CustomRecipe recipe : recipes()) {
            if (recipe.canCraftInDimensions(3, 3) && recipe.matches(input, player.level())) {
                // An empty lookup provider is passed here, where Minecraft passes the level's
                // registry access.
                ItemStack result = recipe.assemble(input, new HolderLookup.Provider() { });
                grid.forEach(stack -> stack.shrink(1));
                var items = player.getInventory().items;
                items.replaceAll(stack -> stack.isEmpty() ? ItemStack.EMPTY : stack);
                if (!player.getInventory().add(result)) {
                    player.drop(result, false);
                }
                NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(player, result));
                System.out.println("[craft] " + result);
                return;
            }
        }
        System.out.println("[craft] no recipe matches");
    }

    /** Every data/<namespace>/recipe/*.json of the loaded mods whose type is a registered serializer. */
    private List<CustomRecipe> recipes() {
        List<CustomRecipe> recipes = new ArrayList<>();
        for (ModContainer mod : mods) {
            Path data = mod.getModInfo().getOwningFile().getFile().findResource("data");
            if (!Files.isDirectory(data)) {
                continue;
            }
            try (Stream<Path> files = Files.walk(data)) {
                for (Path file : files.filter(f -> f.getParent().getFileName().toString().equals("recipe")
                        && f.toString().endsWith(".json")).toList()) {
                    Map<String, String> fields = new HashMap<>();
                    // Only the type and category strings are read, by pattern rather than through
                    // the recipe codec, so ingredients and results in the file play no part; the
                    // serializer builds the recipe from the category alone.
                    Matcher matcher = JSON_FIELD.matcher(Files.readString(file));
                    while (matcher.find()) {
                        fields.put(matcher.group(1), matcher.group(2));
                    }
                    ResourceLocation type = ResourceLocation.tryParse(fields.getOrDefault("type", ""));
                    RecipeSerializer<?> serializer = type == null ? null : BuiltInRegistries.RECIPE_SERIALIZER.get(type);
                    if (serializer != null) {
                        recipes.add(serializer.fromCategory(CraftingBookCategory.valueOf(
                                fields.getOrDefault("category", "misc").toUpperCase(java.util.Locale.ROOT))));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return recipes;
    }

    private void logout(ServerPlayer leaving) {
        if (leaving != null) {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(leaving));
            server.removePlayer(leaving);
        }
    }

    private interface ScreenInput {
        boolean apply(net.minecraft.client.gui.screens.Screen screen);
    }

    private void screen(ScreenInput action) {
        if (minecraft.screen == null) {
            System.out.println("No screen is open.");
        } else {
            action.apply(minecraft.screen);
        }
    }

    private static double num(String[] words, int index) {
        return Double.parseDouble(words[index]);
    }

    /** Runs the queued server and client work until none is left, then renders one frame, and runs what that queued. */
    public void settle() {
        runTasks();
        minecraft.renderFrame();
        runTasks();
    }

    private void runTasks() {
        boolean ran = true;
        while (ran) {
            ran = server != null && server.runTasks();
            ran |= minecraft.runTasks();
        }
    }

    /** Each META-INF/neoforge.mods.toml on the classpath is a mod; its root is the jar or folder holding it. */
    private List<ModContainer> findMods() {
        try {
            var resources = Main.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
            while (resources.hasMoreElements()) {
                URL url = resources.nextElement();
                Path toml = pathOf(url.toURI());
                Matcher matcher = MOD_ID.matcher(Files.readString(toml));
                // Only the first modId in the file is taken, so a file that declares several mods
                // loads just one, unlike FML, which loads each of them.
                if (matcher.find()) {
                    ModContainer mod = new ModContainer(matcher.group(1), toml.getParent().getParent());
                    ModList.get().add(mod);
                    mods.add(mod);
                }
            }
            return mods;
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Could not find the mods", e);
        }
    }

    private static Path pathOf(URI uri) throws IOException {
        if (uri.getScheme().equals("jar")) {
            try {
                return FileSystems.getFileSystem(uri).provider().getPath(uri);
            } catch (java.nio.file.FileSystemNotFoundException e) {
                return FileSystems.newFileSystem(uri, Map.of()).provider().getPath(uri);
            }
        }
        return Path.of(uri);
    }

    /** Constructs the @Mod class, then registers its client @EventBusSubscriber classes on their buses. */
    private void construct(ModContainer mod, IEventBus modBus) {
        InterModComms.currentSender = mod.getModId();
        List<Class<?>> subscribers = new ArrayList<>();
        Class<?> modClass = null;
        Path root = mod.getModInfo().getOwningFile().getFile().findResource();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                String name = root.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                Class<?> type = Class.forName(name, false, Main.class.getClassLoader());
                Mod marker = type.getAnnotation(Mod.class);
                EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                if (marker != null && marker.value().equals(mod.getModId())) {
                    modClass = type;
                } else if (subscriber != null && subscriber.modid().equals(mod.getModId())
                        && Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) {
                    subscribers.add(type);
                }
            }
            if (modClass == null) {
                throw new IllegalStateException("No @Mod class for " + mod.getModId());
            }
            // Only a constructor taking exactly an IEventBus and a ModContainer is accepted,
            // whereas FML also injects other argument lists, such as ones taking the Dist or no
            // arguments.
            modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, mod);
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Could not construct " + mod.getModId(), e);
        }
        for (Class<?> type : subscribers) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
        }
    }

    /** Posts a mod-bus event to each mod's bus in load order; IMC sent by a mod's listeners comes from that mod. */
    private void postToMods(Event event) {
        modBuses.forEach((modId, bus) -> {
            InterModComms.currentSender = modId;
            bus.post(event);
        });
    }

    /** A baked model for every item model file of the loaded mods, as the model bakery would give. */
    private Map<ModelResourceLocation, BakedModel> bakeItemModels() {
        Map<ModelResourceLocation, BakedModel> models = new HashMap<>();
        for (ModContainer mod : mods) {
            Path dir = mod.getModInfo().getOwningFile().getFile().findResource("assets", mod.getModId(), "models", "item");
            if (!Files.isDirectory(dir)) {
                continue;
            }
            try (Stream<Path> files = Files.list(dir)) {
                files.map(f -> f.getFileName().toString()).filter(f -> f.endsWith(".json")).forEach(f -> {
                    ResourceLocation id = ResourceLocation.fromNamespaceAndPath(mod.getModId(), f.substring(0, f.length() - 5));
                    // These models have no quads and never ask for a custom renderer, unlike
                    // Minecraft, where an item model built on builtin/entity does.
                    models.put(ModelResourceLocation.inventory(id), new BakedModel() {
                        @Override
                        public boolean isCustomRenderer() {
                            return false;
                        }

                        @Override
                        public String toString() {
                            return id.getNamespace() + ":item/" + id.getPath();
                        }
                    });
                });
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return models;
    }
}
