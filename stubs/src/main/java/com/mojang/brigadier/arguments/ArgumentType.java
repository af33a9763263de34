// Stand-in for Brigadier's ArgumentType: reads one argument's value from the command line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.text.ParsePosition;

public interface ArgumentType<T> {
    /**
     * Reads the value that starts at {@code position} in {@code input} and moves {@code position}
     * just past it (the dispatcher then expects a space or the end of the line).
     */
    T parse(String input, ParsePosition position) throws CommandSyntaxException;
}
