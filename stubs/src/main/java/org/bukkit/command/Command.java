// Stand-in for Bukkit's Command: the command that a label stands for, handed to onCommand.
package org.bukkit.command;

public class Command {
}
