/*
 * A Bukkit plugin that lets players switch flight on and off and set their fly speed through
 * commands, and keeps these settings per player in text files under plugins/CreativeFly/players.
 * Two maps keyed by the Player object hold the live settings. load fills them from a player's file
 * on join or enable and applies them to the player. save writes them back, and flush drops them,
 * on quit, kick or disable. World change, teleport, death and respawn call updateFlightAccess,
 * which takes flight away from survival or adventure players who lack the permission for that
 * mode.
 */
package me.garrivik.CreativeFly;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Scanner;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class CreativeFly extends JavaPlugin implements Listener {
	
	public CreativeFly plugin = this;
	
	/**
	 * Every message goes through this shared logger with a "CreativeFly | " prefix added by log or
	 * logWarning.
	 */
	public final Logger logger = Logger.getLogger("Minecraft");
	
	// Player settings
	
	// Fly enabled
	HashMap<Player, Boolean> creativefly_enabled = new HashMap<Player, Boolean>();
	
	// Fly speed
	HashMap<Player, Float> creativefly_speed = new HashMap<Player, Float>();
	/**
	 * Used when a player has no file or the stored speed cannot be parsed as a number.
	 */
	float default_flight_speed = 0.1F;
	
	@Override
	public void onEnable() {
		
		log("Confirming folders...");
		// mkdirs also creates missing parent folders, and the players folder must exist before
		// save can create files in it.
		createDirectory("plugins/CreativeFly");
		createDirectory("plugins/CreativeFly/players");
		
		log("Registering events...");
		getServer().getPluginManager().registerEvents(this, this);
		
		log("Loading players...");
		// Players who are already online when the plugin is enabled get no join event, so their
		// settings are loaded here.
		for (Player p : getServer().getOnlinePlayers()) {
			load(p);
		}
		
		log("CreativeFly " + getDescription().getVersion() + " enabled!");
		log("Made by Dravenhall :)");
		
	}
	
	@Override
	public void onDisable() {

		log("Saving players...");
		for (Player p : getServer().getOnlinePlayers()) {
			// save must come before flush, because save returns early for a player who has no map
			// entry.
			save(p);
			flush(p);
		}
		
		log("CreativeFly " + getDescription().getVersion() + " disabled.");
		log("Made by Dravenhall :)");
		
	}
	
	@EventHandler
	public void onJoin(PlayerJoinEvent event) {
		Player p = event.getPlayer();
		load(p);
	}
	
	@EventHandler
	public void onQuit(PlayerQuitEvent event) {
		Player p = event.getPlayer();
		save(p);
		flush(p);
	}
	
	@EventHandler
	public void onKick(PlayerKickEvent event) {
		Player p = event.getPlayer();
		save(p);
		flush(p);
	}
	
	@EventHandler
	public void onWorldChange(PlayerChangedWorldEvent event) {
		// Each of these handlers rechecks the permission for the player's game mode after
		// something that may have changed the mode, the world or the player's state.
		updateFlightAccess(event.getPlayer());
	}
	
	@EventHandler
	public void onTeleport(PlayerTeleportEvent event) {
		updateFlightAccess(event.getPlayer());
	}
	
	@EventHandler
	public void onDeath(PlayerDeathEvent event) {
		updateFlightAccess(event.getEntity());
	}
	
	@EventHandler
	public void onRespawn(PlayerRespawnEvent event) {
		updateFlightAccess(event.getPlayer());
	}
	
	public void log(String msg) {
		logger.info("CreativeFly | " + msg);
	}
	
	public void logWarning(String msg) {
		logger.warning("CreativeFly | " + msg);
	}
	
	/**
	 * Sends the message through the console sender rather than the logger, so ChatColor codes
	 * reach the console as colours.
	 */
	public void logc(String msg) {
		getServer().getConsoleSender().sendMessage(msg);
	}
	
	public void save(Player p) {
		// A player who was never loaded, or was already flushed, has nothing to write, so no file
		// is touched.
		if (creativefly_enabled.containsKey(p) == false) {
			return;
		}
		// The file name is the lowercased player name, so "Steve" maps to
		// plugins/CreativeFly/players/steve.cf, the same path that load reads.
		String fname = "plugins/CreativeFly/players/" + p.getName().toLowerCase() + ".cf";
		File target_file = new File(fname);
		if (target_file.exists() == false) {
			try {
				target_file.createNewFile();
			} catch (IOException e) {
				logWarning("Error while creating a file");
			}
		}
		// A FileOutputStream opened this way truncates the file, so after the write it holds
		// exactly the two lines below.
		PrintStream stream = createWriteStream(fname);
		// Data is saved in key:value pairs
		stream.println("creativefly_enabled:" + creativefly_enabled.get(p));
		stream.println("creativefly_speed:" + creativefly_speed.get(p));
		stream.close();
	}
	
	public void flush(Player p) {
		// Removing both entries makes a later save for this player do nothing until load runs
		// again.
		creativefly_enabled.remove(p);
		creativefly_speed.remove(p);
	}
	
	public void load(Player p) {
		boolean result;
		float result_f;
		boolean exception;
		String data;
		String option;
		String value;
		String fname = "plugins/CreativeFly/players/" + p.getName().toLowerCase() + ".cf";
		File target_file = new File(fname);
		
		// Default settings
		creativefly_enabled.put(p, false);
		// Defaults go in before the file is read, so a missing or malformed line leaves the
		// default in place.
		creativefly_speed.put(p, default_flight_speed);
		
		if (target_file.exists()) {
			BufferedReader stream = createReadStream(fname);
			try {
				data = stream.readLine();
				while (data != null) {
					// Lines starting with # are treated as comments and skipped.
					if (data != "" && !data.startsWith("#")) {
						Scanner scanner = new Scanner(data);
						// For "creativefly_speed:0.3" the option is "creativefly_speed" and the
						// value is "0.3"; anything after a second colon is ignored, and a line
						// with no value is skipped.
						scanner.useDelimiter(":");
						if (scanner.hasNext()) {
							option = scanner.next();
							if (scanner.hasNext()) {
								value = scanner.next();
								if (option.equalsIgnoreCase("creativefly_enabled")) {
									exception = false;
									try {
										// Boolean.parseBoolean returns true only for "true" in any
										// case, and false for every other text.
										result = Boolean.parseBoolean(value);
									} catch (Exception e) {
										exception = true;
										result = false;
									}
									if (exception) {
										logWarning("Exception while parsing creativefly_enabled of " + p.getName() + "!");
									}
									creativefly_enabled.put(p, result);
								} else {
									if (option.equalsIgnoreCase("creativefly_speed")) {
										exception = false;
										try {
											result_f = Float.parseFloat(value);
											// Clamps the speed to the range -1 to 1 that Bukkit's
											// setFlySpeed accepts, so 1.5 becomes 1 and -3 becomes
											// -1.
											if (result_f < -1) {
												result_f = -1;
											} else {
												if (result_f > 1) {
													result_f = 1;
												}
											}
										} catch (Exception e) {
											exception = true;
											// A value that is not a number, such as "fast", falls
											// back to the default of 0.1.
											result_f = default_flight_speed;
										}
										if (exception) {
											logWarning("Exception while parsing creativefly_speed of " + p.getName() + "!");
										}
										creativefly_speed.put(p, result_f);
									}
								}
							}
						}
						scanner.close();
					}
					data = stream.readLine();
				}
				stream.close();
			} catch (IOException e) {
				logWarning("IOException while reading a stream for " + p.getName() + "!");
			}
		} else {
			logWarning("Could not find data for " + p.getName() + "! Maybe it doesn't exist yet?");
		}

		// The stored values are applied first, and then updateFlightAccess may revoke flight if
		// the current game mode's permission is missing.
		p.setAllowFlight(creativefly_enabled.get(p));
		p.setFlySpeed(creativefly_speed.get(p));
		updateFlightAccess(p);
		
	}
	
	/**
	 * If the file cannot be opened, the warning is logged and null is returned.
	 */
	public BufferedReader createReadStream(String filename) {
		FileInputStream fin;
		BufferedReader din = null;
		try {
			fin = new FileInputStream(filename);
			din = new BufferedReader(new InputStreamReader(fin));
		} catch (IOException e) {
			logWarning("Error while creating read stream for " + filename);
		}
		return din;
	}
	
	/**
	 * If the file cannot be opened for writing, the warning is logged and null is returned.
	 */
	public PrintStream createWriteStream(String filename) {
		FileOutputStream fout;
		PrintStream ps = null;
		try {
			fout = new FileOutputStream(filename);
			ps = new PrintStream(fout);
		} catch (IOException e) {
			logWarning("Error while creating write stream for " + filename);
		}
		return ps;
	}
	
	public void createDirectory(String fname) {
		File main_dirs = new File(fname);
		if (main_dirs.exists() == false) {
			main_dirs.mkdirs();
		}
	}
	
	/**
	 * Player senders get the full handling, and every other sender, such as the console, only gets
	 * a reply message.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		if (sender instanceof Player) {
			readCommand((Player) sender, commandLabel, args);
		} else {
			readConsoleCommand(commandLabel, args);
		}
		return false;
	}
	
	public void readCommand(Player player, String command, String[] arguments) {
		ChatColor GRAY = ChatColor.GRAY;
		ChatColor YELLOW = ChatColor.YELLOW;
		ChatColor GOLD = ChatColor.GOLD;
		ChatColor WHITE = ChatColor.WHITE;
		float result;
		boolean exception;
		// Only these labels are handled, compared without regard to case; any other label does
		// nothing.
		if (command.equalsIgnoreCase("fly") || command.equalsIgnoreCase("flight") || command.equalsIgnoreCase("creativefly") || command.equalsIgnoreCase("cfly") || command.equalsIgnoreCase("creativef") || command.equalsIgnoreCase("cf") || command.equalsIgnoreCase("survivalfly") || command.equalsIgnoreCase("flysurvival") || command.equalsIgnoreCase("flycreative") || command.equalsIgnoreCase("startfly") || command.equalsIgnoreCase("stopfly") || command.equalsIgnoreCase("flystart") || command.equalsIgnoreCase("flystop") || command.equalsIgnoreCase("land") || command.equalsIgnoreCase("flying") || command.equalsIgnoreCase("flyspeed") || command.equalsIgnoreCase("speedfly") || command.equalsIgnoreCase("flightspeed") || command.equalsIgnoreCase("speedflight") || command.equalsIgnoreCase("speed")) {
			// In survival with the survival permission, no arguments toggles flight and any
			// argument is read as a speed, with no speed permission needed.
			if (player.getGameMode() == GameMode.SURVIVAL) {
				if (player.hasPermission("creativefly.fly.survival")) {
					if (arguments.length == 0) {
						switchFlight(player);
						sendFlightUpdateManual(player);
					} else {
						exception = false;
						try {
							// For example, "0.5" sets speed 0.5 and "2" is clamped to 1.
							result = Float.parseFloat(arguments[0]);
							if (result < -1) {
								result = -1;
							} else {
								if (result > 1) {
									result = 1;
								}
							}
						} catch (Exception e) {
							result = -13;
							exception = true;
						}
						if (exception) {
							player.sendMessage(GRAY + "Use " + WHITE + "/fly <speed>" + GRAY + ".");
						} else {
							// Storing the speed in the map lets save write it out on quit.
							creativefly_speed.put(player, result);
							player.setFlySpeed(creativefly_speed.get(player));
							player.sendMessage(YELLOW + "Now flying at speed " + GOLD + result + YELLOW + "!");
						}
					}
				} else {
					player.sendMessage(GRAY + "You can't fly right now.");
				}
			} else {
				// In adventure, an argument together with the speed permission sets the speed;
				// otherwise the command toggles flight, even when an argument was given.
				if (player.getGameMode() == GameMode.ADVENTURE) {
					if (player.hasPermission("creativefly.fly.adventure")) {
						if (arguments.length != 0 && player.hasPermission("creativefly.fly.speed")) {
							exception = false;
							try {
								result = Float.parseFloat(arguments[0]);
								if (result < -1) {
									result = -1;
								} else {
									if (result > 1) {
										result = 1;
									}
								}
							} catch (Exception e) {
								result = -13;
								exception = true;
							}
							if (exception) {
								player.sendMessage(GRAY + "Use " + WHITE + "/fly <speed>" + GRAY + ".");
							} else {
								creativefly_speed.put(player, result);
								player.setFlySpeed(creativefly_speed.get(player));
								player.sendMessage(YELLOW + "Now flying at speed " + GOLD + result + YELLOW + "!");
							}
						} else {
							switchFlight(player);
							sendFlightUpdateManual(player);
						}
					} else {
						player.sendMessage(GRAY + "You can't fly right now.");
					}
				} else {
					// In any other game mode flight is never toggled here; the only action is
					// setting the speed, and that needs the speed permission.
					if (arguments.length != 0 && player.hasPermission("creativefly.fly.speed")) {
						exception = false;
						try {
							result = Float.parseFloat(arguments[0]);
							if (result < -1) {
								result = -1;
							} else {
								if (result > 1) {
									result = 1;
								}
							}
						} catch (Exception e) {
							result = -13;
							exception = true;
						}
						if (exception) {
							player.sendMessage(GRAY + "Use " + WHITE + "/fly <speed>" + GRAY + ".");
						} else {
							creativefly_speed.put(player, result);
							player.setFlySpeed(creativefly_speed.get(player));
							player.sendMessage(YELLOW + "Now flying at speed " + GOLD + result + YELLOW + "!");
						}
					} else {
						player.sendMessage(GRAY + "You can always fly in Creative mode, remember? ;)");
					}
				}
			}
		}
	}
	
	public void readConsoleCommand(String command, String[] arguments) {
		logc(ChatColor.AQUA + "Maybe I'll implement a flying console sometime, but for now I'll have to dissapoint you, sorry. " + ChatColor.WHITE + "~ Dravenhall :)");
	}
	
	public void switchFlight(Player p) {
		// Flips whether flight is allowed; if it is now off, current flight is also stopped, and
		// the map is brought in line afterwards.
		p.setAllowFlight(!p.getAllowFlight());
		if (p.getAllowFlight() == false) {
			p.setFlying(false);
		}
		updateInternalFlightEnabled(p);
	}
	
	public void disableFlight(Player p) {
		p.setAllowFlight(false);
		updateInternalFlightEnabled(p);
	}
	
	public void enableFlight(Player p) {
		p.setAllowFlight(true);
		updateInternalFlightEnabled(p);
	}
	
	/**
	 * Keeps the map equal to the player's actual allow-flight state, so that save writes what the
	 * player really has.
	 */
	public void updateInternalFlightEnabled(Player p) {
		creativefly_enabled.put(p, p.getAllowFlight());
	}
	
	/**
	 * Wording for changes the player asked for, while sendFlightUpdateAuto is used when
	 * updateFlightAccess revokes flight.
	 */
	public void sendFlightUpdateManual(Player p) {
		ChatColor WHITE = ChatColor.WHITE;
		if (p.getAllowFlight()) {
			p.sendMessage(WHITE + "You can now " + ChatColor.GREEN + "fly" + WHITE + "!");
		} else {
			p.sendMessage(WHITE + "You have " + ChatColor.RED + "stopped" + WHITE + " flying.");
		}
	}
	
	public void sendFlightUpdateAuto(Player p) {
		ChatColor WHITE = ChatColor.WHITE;
		if (p.getAllowFlight()) {
			p.sendMessage(WHITE + "Your flight has been " + ChatColor.GREEN + " enabled!");
		} else {
			p.sendMessage(WHITE + "Your flight has been " + ChatColor.RED + " disabled.");
		}
	}
	
	/**
	 * Only ever takes flight away, never grants it, and only when flight is currently allowed, so
	 * repeated events don't resend the message; any game mode other than survival or adventure is
	 * left untouched.
	 */
	public void updateFlightAccess(Player p) {
		if (p.getGameMode() == GameMode.SURVIVAL) {
			if (p.hasPermission("creativefly.fly.survival") == false && p.getAllowFlight()) {
				disableFlight(p);
				sendFlightUpdateAuto(p);
			}
		} else {
			if (p.getGameMode() == GameMode.ADVENTURE) {
				if (p.hasPermission("creativefly.fly.adventure") == false && p.getAllowFlight()) {
					disableFlight(p);
					sendFlightUpdateAuto(p);
				}
			}
		}
	}
	
}
