package com.dalrovio.voxelphone.phone;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public record PhoneNote(UUID id, String title, String text, boolean todo, List<Boolean> checkedLines) {
    public PhoneNote {
        checkedLines = List.copyOf(checkedLines);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putString("title", title);
        tag.putString("text", text);
        tag.putBoolean("todo", todo);
        // Flags are stored as a byte array, 1 for checked and 0 for unchecked.
        byte[] checked = new byte[checkedLines.size()];
        for (int index = 0; index < checked.length; index++) checked[index] = (byte) (checkedLines.get(index) ? 1 : 0);
        tag.putByteArray("checked_lines", checked);
        return tag;
    }

    public static PhoneNote load(CompoundTag tag) {
        String text = tag.getString("text");
        boolean todo = tag.getBoolean("todo");
        String title = tag.contains("title") ? tag.getString("title") : legacyTitle(text);
        List<Boolean> checked = new ArrayList<>();
        if (tag.contains("checked_lines")) {
            for (byte value : tag.getByteArray("checked_lines")) checked.add(value != 0);
        } else if (todo) {
            for (int index = 0; index < nonemptyLines(text); index++) checked.add(tag.getBoolean("done"));
        }
        return new PhoneNote(tag.getUUID("id"), title, text, todo, normalizeChecks(text, todo, checked));
    }

    public PhoneNote withContents(String title, String text, boolean todo) {
        return new PhoneNote(id, title, text, todo, preserveChecks(this.text, checkedLines, text, todo));
    }

    public PhoneNote withExactState(PhoneNote refreshedState) {
        return new PhoneNote(id, refreshedState.title(), refreshedState.text(),
            refreshedState.todo(), refreshedState.checkedLines());
    }

    public PhoneNote toggleLine(int lineIndex) {
        if (!todo || lineIndex < 0 || lineIndex >= checkedLines.size()) return this;
        List<Boolean> checks = new ArrayList<>(checkedLines);
        checks.set(lineIndex, !checks.get(lineIndex));
        return new PhoneNote(id, title, text, todo, checks);
    }

    private static List<Boolean> preserveChecks(
        String oldText, List<Boolean> oldChecks, String newText, boolean todo) {
        // Each old non-empty line queues its flag under its text, and each new line takes the
        // oldest flag for the same text. Old lines a, b, a with [true, false, false] and new lines
        // a, c, a, a give [true, false, false, false]: c has no queue and the last a finds its
        // queue empty.
        if (!todo) return List.of();
        Map<String, ArrayDeque<Boolean>> queues = new HashMap<>();
        int index = 0;
        // The -1 limit keeps trailing empty strings, and only truly empty lines are skipped, so
        // whitespace-only lines hold a flag, matching nonemptyLines.
        for (String line : oldText.split("\\n", -1)) {
            if (line.isEmpty()) continue;
            queues.computeIfAbsent(line, ignored -> new ArrayDeque<>())
                .add(index < oldChecks.size() && oldChecks.get(index++));
        }
        List<Boolean> result = new ArrayList<>();
        for (String line : newText.split("\\n", -1)) {
            if (line.isEmpty()) continue;
            var queue = queues.get(line);
            result.add(queue != null && !queue.isEmpty() && queue.removeFirst());
        }
        return result;
    }

    /**
     * Pads missing flags with false and drops extras, so three lines with [true] give [true,
     * false, false].
     */
    private static List<Boolean> normalizeChecks(String text, boolean todo, List<Boolean> checks) {
        if (!todo) return List.of();
        List<Boolean> result = new ArrayList<>();
        int lines = nonemptyLines(text);
        for (int index = 0; index < lines; index++) {
            result.add(index < checks.size() && checks.get(index));
        }
        return result;
    }

    private static int nonemptyLines(String text) {
        int count = 0;
        for (String line : text.split("\\n", -1)) if (!line.isEmpty()) count++;
        return count;
    }

    private static String legacyTitle(String text) {
        for (String line : text.split("\\n", -1)) {
            if (!line.isBlank()) return line.substring(0, Math.min(line.length(), 32));
        }
        return "Untitled Note";
    }
}
