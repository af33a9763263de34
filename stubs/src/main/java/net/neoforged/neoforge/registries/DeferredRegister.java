// Stand-in for NeoForge's DeferredRegister: entries of one namespace, created and registered at RegisterEvent.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<ResourceLocation, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean onBus;
    private boolean registered;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    public static Items createItems(String namespace) {
        return new Items(namespace);
    }

    public static DataComponents createDataComponents(ResourceKey<Registry<DataComponentType<?>>> registryKey,
                                                      String namespace) {
        return new DataComponents(registryKey, namespace);
    }

    /** Adds an entry, created by the supplier at registration. */
    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        if (registered) {
            throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent "
                    + "has been fired.");
        }
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, name);
        if (entries.putIfAbsent(id, supplier) != null) {
            throw new IllegalArgumentException("Duplicate registration " + name);
        }
        return createHolder(registryKey, id);
    }

    <I extends T> DeferredHolder<T, I> createHolder(ResourceKey<? extends Registry<T>> key, ResourceLocation id) {
        return new DeferredHolder<>(key, id);
    }

    /** Registers the entries into their registry when the bus posts RegisterEvent. */
    public void register(IEventBus bus) {
        if (onBus) {
            throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus.");
        }
        onBus = true;
        // This listener adds the entries on every RegisterEvent the bus posts, whatever registry
        // it is for; NeoForge's listener registers them only when the event's registry key matches
        // this register's.
        bus.addListener(RegisterEvent.class, event -> addEntries());
    }

    private void addEntries() {
        // Only registries already in BuiltInRegistries can be found here; NeoForge's makeRegistry,
        // which creates a new custom registry, has no counterpart in this stub.
        Registry<T> registry = BuiltInRegistries.registry(registryKey);
        if (registry == null) {
            throw new IllegalStateException("No registry " + registryKey.location());
        }
        registered = true;
        entries.forEach((id, supplier) -> registry.register(id, supplier.get()));
    }

    public static class Items extends DeferredRegister<Item> {
        protected Items(String namespace) {
            super(Registries.ITEM, namespace);
        }

        @Override
        <I extends Item> DeferredHolder<Item, I> createHolder(ResourceKey<? extends Registry<Item>> key,
                                                         ResourceLocation id) {
            return new DeferredItem<>(key, id);
        }

        @Override
        public <I extends Item> DeferredItem<I> register(String name, Supplier<? extends I> supplier) {
            return (DeferredItem<I>) super.<I>register(name, supplier);
        }

        /** An item made from the given properties at registration. */
        public <I extends Item> DeferredItem<I> registerItem(String name,
                Function<Item.Properties, ? extends I> factory, Item.Properties properties) {
            return register(name, () -> factory.apply(properties));
        }
    }

    public static class DataComponents extends DeferredRegister<DataComponentType<?>> {
        protected DataComponents(ResourceKey<? extends Registry<DataComponentType<?>>> registryKey, String namespace) {
            super(registryKey, namespace);
        }

        /** A component type built at registration from a fresh builder. */
        public <D> DeferredHolder<DataComponentType<?>, DataComponentType<D>> registerComponentType(
                String name, UnaryOperator<DataComponentType.Builder<D>> builder) {
            return register(name, () -> builder.apply(DataComponentType.builder()).build());
        }
    }
}
