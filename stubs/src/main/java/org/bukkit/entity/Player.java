// Stand-in for Bukkit's Player: holds a player's game mode, permissions, flight and fly speed.
package org.bukkit.entity;

import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
	
	private final String name;
	private final Set<String> permissions;
	private GameMode gameMode;
	private boolean allowFlight = false;
	private boolean flying = false;
	private float flySpeed = 0.1F;
	
	public Player(String name, GameMode gameMode, Set<String> permissions) {
		this.name = name;
		this.gameMode = gameMode;
		this.permissions = permissions;
	}
	
	public String getName() {
		return name;
	}
	
	public GameMode getGameMode() {
		return gameMode;
	}
	
	public void setGameMode(GameMode gameMode) {
		this.gameMode = gameMode;
	}
	
	public boolean hasPermission(String permission) {
		return permissions.contains(permission);
	}
	
	public boolean getAllowFlight() {
		return allowFlight;
	}
	
	public void setAllowFlight(boolean allowFlight) {
		this.allowFlight = allowFlight;
	}
	
	/**
	 * Bukkit throws when flying is set true without allowFlight; this stub accepts it.
	 */
	public void setFlying(boolean flying) {
		this.flying = flying;
	}
	
	/**
	 * No range check; Bukkit throws outside -1 to 1.
	 */
	public void setFlySpeed(float flySpeed) {
		this.flySpeed = flySpeed;
	}
	
	public void sendMessage(String message) {
		System.out.println("[" + name + "] " + message.replaceAll("\u00a7.", ""));
	}
	
	@Override
	public String toString() {
		return name + ": " + gameMode + " allowFlight=" + allowFlight + " flying=" + flying + " flySpeed=" + flySpeed;
	}
	
}
