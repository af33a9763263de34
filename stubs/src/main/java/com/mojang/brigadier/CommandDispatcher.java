// Stand-in for Brigadier's CommandDispatcher: a tree of literal and argument nodes that parses a command line and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command";
    private static final String INCORRECT = "Incorrect argument for command";
    private static final String TRAILING = "Expected whitespace to end one argument, but found trailing data";

    /** One node of the tree: a literal word or a named argument. The root has neither. */
    private static final class Node<S> {
        final String literal;
        final String argumentName;
        final ArgumentType<?> type;
        final Predicate<S> requirement;
        Command<S> command;
        final List<Node<S>> children = new ArrayList<>();

        Node(String literal, String argumentName, ArgumentType<?> type, Predicate<S> requirement, Command<S> command) {
            this.literal = literal;
            this.argumentName = argumentName;
            this.type = type;
            this.requirement = requirement;
            this.command = command;
        }

        boolean sameAs(Node<S> other) {
            return literal != null ? literal.equals(other.literal)
                    : other.literal == null && argumentName.equals(other.argumentName);
        }
    }

    /** The outcome of parsing a line: a command with its arguments, or the error that stopped it at cursor. */
    private record Parse<S>(Command<S> command, Map<String, Object> arguments, int cursor,
                            CommandSyntaxException error) {
    }

    private final Node<S> root = new Node<>(null, null, null, source -> true, null);

    public void register(LiteralArgumentBuilder<S> command) {
        merge(root, build(command));
    }

    /** Runs the line (no leading '/') as the source; returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parse(input, source);
        if (parse.error() != null) {
            throw parse.error();
        }
        return parse.command().run(new CommandContext<>(source, parse.arguments()));
    }

    /** True if the line (no leading '/') reaches a command this source may run. */
    public boolean canParse(String input, S source) {
        return parse(input, source).error() == null;
    }

    private Parse<S> parse(String input, S source) {
        return parseChildren(root, input, 0, source, Map.of());
    }

    private static <S> Node<S> build(ArgumentBuilder<S, ?> builder) {
        Node<S> node;
        if (builder instanceof LiteralArgumentBuilder<?> literal) {
            node = new Node<>(literal.getLiteral(), null, null, builder.getRequirement(), builder.getCommand());
        } else if (builder instanceof RequiredArgumentBuilder<?, ?> argument) {
            node = new Node<>(null, argument.getName(), argument.getType(), builder.getRequirement(),
                    builder.getCommand());
        } else {
            throw new IllegalArgumentException("Unknown argument builder " + builder.getClass().getName());
        }
        for (ArgumentBuilder<S, ?> child : builder.getArguments()) {
            merge(node, build(child));
        }
        return node;
    }

    /** Adds child under parent; a node of the same name already there takes the new one's command and children. */
    private static <S> void merge(Node<S> parent, Node<S> child) {
        for (Node<S> existing : parent.children) {
            if (existing.sameAs(child)) {
                if (child.command != null) {
                    existing.command = child.command;
                }
                for (Node<S> grandChild : child.children) {
                    merge(existing, grandChild);
                }
                return;
            }
        }
        parent.children.add(child);
    }

    /** Tries the children of node, the next token starting at start. */
    private Parse<S> parseChildren(Node<S> node, String input, int start, S source, Map<String, Object> arguments) {
        int tokenEnd = input.indexOf(' ', start);
        String token = input.substring(start, tokenEnd < 0 ? input.length() : tokenEnd);

        // A literal that matches the token wins over the arguments, which are tried in registration order.
        List<Node<S>> candidates = new ArrayList<>();
        for (Node<S> child : node.children) {
            if (child.literal != null && child.literal.equals(token) && child.requirement.test(source)) {
                candidates.add(child);
            }
        }
        if (candidates.isEmpty()) {
            for (Node<S> child : node.children) {
                if (child.literal == null && child.requirement.test(source)) {
                    candidates.add(child);
                }
            }
        }

        Parse<S> best = null;
        for (Node<S> child : candidates) {
            Parse<S> result;
            if (child.literal != null) {
                result = parseAfter(child, input, start + child.literal.length(), source, arguments);
            } else {
                ParsePosition position = new ParsePosition(start);
                try {
                    Object value = child.type.parse(input, position);
                    Map<String, Object> withValue = new LinkedHashMap<>(arguments);
                    withValue.put(child.argumentName, value);
                    result = parseAfter(child, input, position.getIndex(), source, withValue);
                } catch (CommandSyntaxException exception) {
                    result = new Parse<>(null, arguments, start, exception);
                }
            }
            if (result.error() == null) {
                return result;
            }
            if (best == null || result.cursor() > best.cursor()) {
                best = result;
            }
        }
        if (best == null) {
            best = new Parse<>(null, arguments, start,
                    new CommandSyntaxException(node == root ? UNKNOWN : INCORRECT));
        }
        return best;
    }

    /** Continues after node's token, which ended at end. */
    private Parse<S> parseAfter(Node<S> node, String input, int end, S source, Map<String, Object> arguments) {
        if (end >= input.length()) {
            return node.command != null
                    ? new Parse<>(node.command, arguments, end, null)
                    : new Parse<>(null, arguments, end, new CommandSyntaxException(UNKNOWN));
        }
        if (input.charAt(end) != ' ') {
            return new Parse<>(null, arguments, end, new CommandSyntaxException(TRAILING));
        }
        return parseChildren(node, input, end + 1, source, arguments);
    }
}
