// Stand-in for Minecraft's RecipeSerializer: turns a recipe file's fields into a recipe.
package net.minecraft.world.item.crafting;

public interface RecipeSerializer<T extends CustomRecipe> {
    /** Builds the recipe from the "category" field of its file. */
    T fromCategory(CraftingBookCategory category);
}
