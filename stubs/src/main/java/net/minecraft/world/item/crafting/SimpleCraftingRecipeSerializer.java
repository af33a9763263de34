// Stand-in for Minecraft's SimpleCraftingRecipeSerializer: a recipe file carries only its category.
package net.minecraft.world.item.crafting;

public class SimpleCraftingRecipeSerializer<T extends CustomRecipe> implements RecipeSerializer<T> {
    private final Factory<T> factory;

    public SimpleCraftingRecipeSerializer(Factory<T> factory) {
        this.factory = factory;
    }

    @Override
    public T fromCategory(CraftingBookCategory category) {
        // Takes the category directly; Minecraft's version decodes it through codecs.
        return factory.create(category);
    }

    @FunctionalInterface
    public interface Factory<T extends CustomRecipe> {
        T create(CraftingBookCategory category);
    }
}
