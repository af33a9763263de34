// Stand-in for Brigadier's StringArgumentType: a single word, a quoted-or-bare string, or the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.text.ParsePosition;

public class StringArgumentType implements ArgumentType<String> {
    private enum Kind { WORD, STRING, GREEDY }

    private final Kind kind;

    private StringArgumentType(Kind kind) {
        this.kind = kind;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(Kind.WORD);
    }

    public static StringArgumentType string() {
        return new StringArgumentType(Kind.STRING);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(Kind.GREEDY);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(String input, ParsePosition position) throws CommandSyntaxException {
        int start = position.getIndex();
        switch (kind) {
            case GREEDY -> {
                // An empty remainder throws here; Brigadier's greedyString returns an empty string
                // instead.
                if (start >= input.length()) {
                    throw new CommandSyntaxException("Expected text");
                }
                position.setIndex(input.length());
                return input.substring(start);
            }
            case STRING -> {
                if (start < input.length() && isQuote(input.charAt(start))) {
                    return readQuoted(input, position);
                }
                return readBare(input, position, "Expected a string");
            }
            default -> {
                return readBare(input, position, "Expected a word");
            }
        }
    }

    private static boolean isQuote(char c) {
        return c == '"' || c == '\'';
    }

    private static boolean isBareChar(char c) {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private static String readBare(String input, ParsePosition position, String emptyMessage)
            throws CommandSyntaxException {
        int start = position.getIndex();
        int end = start;
        while (end < input.length() && isBareChar(input.charAt(end))) {
            end++;
        }
        // An empty word or unquoted string throws here; Brigadier's readUnquotedString returns an
        // empty string instead.
        if (end == start) {
            throw new CommandSyntaxException(emptyMessage);
        }
        position.setIndex(end);
        return input.substring(start, end);
    }

    private static String readQuoted(String input, ParsePosition position) throws CommandSyntaxException {
        int index = position.getIndex();
        char quote = input.charAt(index++);
        StringBuilder text = new StringBuilder();
        while (index < input.length()) {
            char c = input.charAt(index++);
            if (c == '\\') {
                if (index >= input.length()) {
                    break;
                }
                char escaped = input.charAt(index++);
                if (escaped != quote && escaped != '\\') {
                    throw new CommandSyntaxException("Invalid escape sequence '\\" + escaped + "' in quoted string");
                }
                text.append(escaped);
            } else if (c == quote) {
                position.setIndex(index);
                return text.toString();
            } else {
                text.append(c);
            }
        }
        throw new CommandSyntaxException("Unclosed quoted string");
    }
}
