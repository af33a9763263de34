// Stand-in for Minecraft's EntityArgument: one player, given by name.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

import java.text.ParsePosition;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private EntityArgument() {
    }

    public static EntityArgument player() {
        return new EntityArgument();
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    /** Reads the player name: the token up to the next space. */
    @Override
    public EntitySelector parse(String input, ParsePosition position) throws CommandSyntaxException {
        // Only a bare name up to the next space is read here; Minecraft's EntityArgument also
        // takes selectors such as @p, and UUIDs.
        int start = position.getIndex();
        int end = input.indexOf(' ', start);
        if (end < 0) {
            end = input.length();
        }
        if (end == start) {
            throw new CommandSyntaxException("Expected a player name");
        }
        position.setIndex(end);
        return new EntitySelector(input.substring(start, end));
    }
}
