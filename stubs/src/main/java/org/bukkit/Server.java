// Stand-in for Bukkit's Server, and a small server in place of Minecraft's: it loads the plugin jars that it is given
// by their plugin.yml, then feeds them the players, events and commands typed on standard input (see the README).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {
	
	private final PluginManager pluginManager = new PluginManager();
	private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
	private final Map<String, JavaPlugin> commands = new HashMap<String, JavaPlugin>();
	private final Map<String, Player> players = new LinkedHashMap<String, Player>();
	private final CommandSender console = message -> System.out.println(message.replaceAll("\u00a7.", ""));
	
	public static void main(String[] args) throws Exception {
		Server server = new Server();
		for (String jar : args) {
			server.load(new File(jar));
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line = in.readLine();
		while (line != null && !line.trim().equals("stop")) {
			server.command(line);
			line = in.readLine();
		}
		server.stop();
	}
	
	public PluginManager getPluginManager() {
		return pluginManager;
	}
	
	public Collection<Player> getOnlinePlayers() {
		return players.values();
	}
	
	public CommandSender getConsoleSender() {
		return console;
	}
	
	// Loads a plugin jar, or a folder of classes, by its plugin.yml
	public void load(File file) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, getClass().getClassLoader());
		PluginDescriptionFile description = new PluginDescriptionFile(loader.findResource("plugin.yml").openStream());
		JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).newInstance();
		plugin.init(this, description);
		for (Map.Entry<String, Map<String, Object>> command : description.getCommands().entrySet()) {
			commands.put(command.getKey().toLowerCase(), plugin);
			for (Object alias : (List<?>) command.getValue().get("aliases")) {
				commands.put(alias.toString().toLowerCase(), plugin);
			}
		}
		plugins.add(plugin);
		plugin.onEnable();
	}
	
	public void stop() {
		for (JavaPlugin plugin : plugins) {
			plugin.onDisable();
		}
	}
	
	// Carries out one line of the server's input, then shows the state of the player that it names
	public void command(String line) throws Exception {
		// A line starting with / runs as the console; "Name /cmd" runs as that player; any other
		// line is an action word followed by a player name.
		String[] words = line.trim().split("\\s+");
		if (words[0].startsWith("/")) {
			dispatch(console, words);
			return;
		}
		if (words.length < 2) {
			return;
		}
		Player player = players.get(words[words[1].startsWith("/") ? 0 : 1]);
		if (words[1].startsWith("/")) {
			dispatch(player, Arrays.copyOfRange(words, 1, words.length));
		} else if (words[0].equals("join")) {
			int i = 2;
			GameMode mode = GameMode.SURVIVAL;
			if (words.length > 2 && words[2].matches("survival|creative|adventure")) {
				mode = GameMode.valueOf(words[i++].toUpperCase());
			}
			// After the name comes an optional survival, creative or adventure (else SURVIVAL),
			// and every later word is a permission.
			player = new Player(words[1], mode, new HashSet<String>(Arrays.asList(words).subList(i, words.length)));
			players.put(words[1], player);
			pluginManager.callEvent(new PlayerJoinEvent(player));
		} else if (words[0].equals("gamemode")) {
			player.setGameMode(GameMode.valueOf(words[2].toUpperCase()));
		} else if (words[0].equals("world")) {
			pluginManager.callEvent(new PlayerChangedWorldEvent(player));
		} else if (words[0].equals("teleport")) {
			pluginManager.callEvent(new PlayerTeleportEvent(player));
		} else if (words[0].equals("death")) {
			pluginManager.callEvent(new PlayerDeathEvent(player));
		} else if (words[0].equals("respawn")) {
			pluginManager.callEvent(new PlayerRespawnEvent(player));
		} else if (words[0].matches("quit|kick")) {
			if (words[0].equals("kick")) {
				pluginManager.callEvent(new PlayerKickEvent(player));
			}
			pluginManager.callEvent(new PlayerQuitEvent(player));
			players.remove(words[1]);
		}
		System.out.println(player);
	}
	
	// Hands a typed command to the plugin that declares its label
	private void dispatch(CommandSender sender, String[] words) {
		String label = words[0].substring(1);
		JavaPlugin plugin = commands.get(label.toLowerCase());
		if (plugin == null) {
			sender.sendMessage("Unknown command.");
		} else {
			// The returned boolean is dropped; Bukkit sends the command's usage message when
			// onCommand returns false.
			plugin.onCommand(sender, new Command(), label, Arrays.copyOfRange(words, 1, words.length));
		}
	}
	
}
