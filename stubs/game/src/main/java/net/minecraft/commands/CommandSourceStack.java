// Stand-in for Minecraft 1.21.1's CommandSourceStack: the source a client command runs for.
package net.minecraft.commands;

/**
 * This has no members, unlike Minecraft's.
 */
public class CommandSourceStack {
}
