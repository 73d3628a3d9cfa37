// Stand-in for Mojang's Brigadier CommandDispatcher: holds the registered command trees and runs
// the command whose literals match the typed words.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        // Registering a literal twice replaces the earlier tree here; Brigadier merges the new
        // branches into the existing root node.
        roots.put(command.getLiteral(), command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        String[] words = input.trim().split(" +");
        LiteralArgumentBuilder<S> node = roots.get(words[0]);
        for (int i = 1; i < words.length && node != null; i++) {
            String word = words[i];
            node = node.getArguments().stream().filter(child -> child.getLiteral().equals(word)).findFirst().orElse(null);
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error: /" + input);
        }
        return node.getCommand().run(new CommandContext<>(source));
    }
}
