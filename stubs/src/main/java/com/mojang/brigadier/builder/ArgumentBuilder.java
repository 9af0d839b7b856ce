// Stand-in for Brigadier's literal and argument builders (com.mojang:brigadier, not served here):
// one node of a command tree, either a literal word or a named argument that takes one word.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class ArgumentBuilder<S> {
    private final String name;
    private final boolean argument;
    private final List<ArgumentBuilder<S>> children = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    public ArgumentBuilder(String name, boolean argument) {
        this.name = name;
        this.argument = argument;
    }

    public ArgumentBuilder<S> then(ArgumentBuilder<S> child) {
        children.add(child);
        return this;
    }

    public ArgumentBuilder<S> requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return this;
    }

    public ArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    public Command<S> getCommand() {
        return command;
    }

    /**
     * The child that takes this word for this source, or null. A child whose requirement refuses
     * the source is not there for it; an argument child records the word under its name.
     */
    public ArgumentBuilder<S> child(String word, S source, Map<String, Object> arguments) {
        for (ArgumentBuilder<S> child : children) {
            if (!child.requirement.test(source)) {
                continue;
            }
            if (child.argument) {
                arguments.put(child.name, word);
                return child;
            }
            if (child.name.equals(word)) {
                return child;
            }
        }
        return null;
    }
}
