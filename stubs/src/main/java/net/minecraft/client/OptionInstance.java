// Stand-in for Minecraft's OptionInstance: one option's current value.
package net.minecraft.client;

public final class OptionInstance<T> {
    private final T value;

    OptionInstance(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
