/*
 * Runs the CreativeFly plugin in the stub Server and checks what players are shown, what gets
 * logged and what gets saved. capture and release wrap each test: they empty the plugins folder
 * and route System.out and the "Minecraft" logger into buffers, then restore both. start loads the
 * compiled plugin and feeds command lines, while run feeds further lines and returns only the
 * output since its last call. Player data sits in plugins/CreativeFly/players as lowercase-name
 * .cf files of key:value lines, written by save and read back by saved.
 */
package me.garrivik.CreativeFly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.bukkit.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Drives CreativeFly through the stand-in server as the start does, and reads back what the server shows and logs
public class CreativeFlyTest {
	
	/**
	 * Relative, as target/classes in start is, so both depend on the working directory the tests
	 * run in.
	 */
	final File players = new File("plugins/CreativeFly/players");
	/**
	 * Collects everything printed to System.out during a test; run empties it after each read.
	 */
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	final PrintStream stdout = System.out;
	final ByteArrayOutputStream logs = new ByteArrayOutputStream();
	final StreamHandler log = new StreamHandler(logs, new SimpleFormatter());
	/**
	 * JUnit 4 makes a new instance per test method, so each test has a fresh server with no plugin
	 * loaded.
	 */
	final Server server = new Server();
	
	@Before
	public void capture() {
		delete(new File("plugins"));
		System.setOut(new PrintStream(out, true));
		Logger.getLogger("Minecraft").addHandler(log);
	}
	
	@After
	public void release() {
		System.setOut(stdout);
		Logger.getLogger("Minecraft").removeHandler(log);
		delete(new File("plugins"));
	}
	
	/**
	 * Children go before their folder; listFiles gives null for a plain or missing file, which
	 * skips the loop.
	 */
	void delete(File file) {
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}
	
	void save(String name, String data) throws Exception {
		players.mkdirs();
		Files.write(new File(players, name + ".cf").toPath(), data.getBytes());
	}
	
	String saved(String name) throws Exception {
		return new String(Files.readAllBytes(new File(players, name + ".cf").toPath()));
	}
	
	String logged() {
		// StreamHandler buffers records, so without this flush the latest log lines could be
		// missing from logs.
		log.flush();
		return logs.toString();
	}
	
	// Loads CreativeFly by its plugin.yml, then feeds the lines; gives what the server showed
	String start(String... lines) throws Exception {
		server.load(new File("target/classes"));
		return run(lines);
	}
	
	String run(String... lines) throws Exception {
		for (String line : lines) {
			server.command(line);
		}
		// Reset after reading, so each call returns only the output of its own lines.
		String shown = out.toString();
		out.reset();
		return shown;
	}
	
	@Test
	public void enableMakesTheFolderAndLoadsPlayersOnline() throws Exception {
		// Steve joins before the plugin loads, so he is online when it enables; with no saved
		// file, the log is expected to say so.
		run("join Steve");
		start();
		assertTrue(players.isDirectory());
		assertTrue(logged().contains("Could not find data for Steve!"));
		assertTrue(logged().contains("CreativeFly 1.0 enabled!"));
	}
	
	@Test
	public void disableSavesPlayersOnline() throws Exception {
		start("join Steve survival creativefly.fly.survival", "Steve /fly", "Steve /fly 0.5");
		// stop calls each plugin's onDisable, where the online players are expected to be saved.
		server.stop();
		assertEquals("creativefly_enabled:true\ncreativefly_speed:0.5\n", saved("steve"));
	}
	
	@Test
	public void joinAppliesSavedValues() throws Exception {
		save("steve", "# saved\ncreativefly_enabled:true\ncreativefly_speed:0.5\n");
		// Nia's file turns flight on, but she holds no fly permission, so her join is expected to
		// leave allowFlight false.
		save("nia", "creativefly_enabled:true");
		assertTrue(start("join Steve survival creativefly.fly.survival").contains("Steve: SURVIVAL allowFlight=true flying=false flySpeed=0.5"));
		assertTrue(run("join Nia").contains("Nia: SURVIVAL allowFlight=false"));
	}
	
	@Test
	public void quitAndKickSavePlayers() throws Exception {
		start("join Steve survival creativefly.fly.survival", "Steve /fly", "quit Steve");
		assertEquals("creativefly_enabled:true\ncreativefly_speed:0.1\n", saved("steve"));
		run("join Steve survival creativefly.fly.survival", "Steve /fly 0.5", "kick Steve");
		assertEquals("creativefly_enabled:true\ncreativefly_speed:0.5\n", saved("steve"));
	}
	
	@Test
	public void flightIsTakenWhereTheGameModeIsNotAllowed() throws Exception {
		start();
		for (String event : new String[] { "world", "teleport", "death", "respawn" }) {
			save("steve", "creativefly_enabled:true");
			// Steve rejoins each round, which replaces his Player; he joins in creative, then is
			// switched to survival without creativefly.fly.survival, so each event is expected to
			// take his flight.
			String shown = run("join Steve creative", "gamemode Steve survival", event + " Steve");
			assertTrue(event, shown.contains("[Steve] Your flight has been  disabled."));
			assertTrue(event, shown.contains("Steve: SURVIVAL allowFlight=false"));
		}
		save("ada", "creativefly_enabled:true");
		save("sam", "creativefly_enabled:true");
		assertTrue(run("join Ada creative creativefly.fly.survival", "gamemode Ada adventure", "world Ada").contains("Ada: ADVENTURE allowFlight=false"));
		// Sam holds both the survival and the adventure permission, so neither world change may
		// take his flight.
		assertFalse(run("join Sam creativefly.fly.survival creativefly.fly.adventure", "world Sam", "gamemode Sam adventure", "world Sam").contains("allowFlight=false"));
	}
	
	@Test
	public void flySwitchesFlightAndSetsTheSpeedUnderEachLabel() throws Exception {
		start("join Steve survival creativefly.fly.survival");
		assertTrue(run("Steve /fly").contains("[Steve] You can now fly!"));
		assertTrue(run("Steve /land").contains("[Steve] You have stopped flying."));
		boolean flying = false;
		// /land turned flight off, so each label toggles it and the expected value alternates:
		// flight gives true, creativefly false, and so on.
		for (String label : "flight creativefly cfly creativef cf survivalfly flysurvival flycreative startfly stopfly flystart flystop flying flyspeed speedfly flightspeed speedflight speed".split(" ")) {
			flying = !flying;
			assertTrue(label, run("Steve /" + label).contains("allowFlight=" + flying));
		}
		assertTrue(run("Steve /speed 0.5").contains("flySpeed=0.5"));
	}
	
	@Test
	public void consoleCantFly() throws Exception {
		assertTrue(start("/fly").contains("Maybe I'll implement a flying console sometime"));
	}
	
	@Test
	public void typedAndSavedSpeedsAreClamped() throws Exception {
		save("steve", "creativefly_speed:5");
		// Saved speeds of 5 and -5 are expected to load as 1.0 and -1.0, even for players holding
		// no permission.
		save("nia", "creativefly_speed:-5");
		String shown = start("join Steve", "join Nia");
		assertTrue(shown.contains("Steve: SURVIVAL allowFlight=false flying=false flySpeed=1.0"));
		assertTrue(shown.contains("Nia: SURVIVAL allowFlight=false flying=false flySpeed=-1.0"));
		assertTrue(run("join Ada survival creativefly.fly.survival", "Ada /fly 7").contains("[Ada] Now flying at speed 1.0!"));
		assertTrue(run("Ada /fly -7").contains("flySpeed=-1.0"));
		assertTrue(run("join Bo adventure creativefly.fly.adventure creativefly.fly.speed", "Bo /fly 7").contains("flySpeed=1.0"));
		assertTrue(run("join Cy creative creativefly.fly.speed", "Cy /fly -7").contains("flySpeed=-1.0"));
	}
	
	@Test
	public void wrongValuesGetTheDefaultOrTheUsage() throws Exception {
		save("steve", "creativefly_speed:fast");
		String shown = start("join Steve survival creativefly.fly.survival", "Steve /fly fast");
		assertTrue(logged().contains("Exception while parsing creativefly_speed of Steve!"));
		// creativefly_speed:fast fails to parse, so the default speed 0.1 stays, and the typed
		// /fly fast gets the usage line.
		assertTrue(shown.contains("Steve: SURVIVAL allowFlight=false flying=false flySpeed=0.1"));
		assertTrue(shown.contains("[Steve] Use /fly <speed>."));
	}
	
	@Test
	public void eachGameModeNeedsItsPermissions() throws Exception {
		String shown = start("join Nia", "Nia /fly", "join Ada adventure", "Ada /fly", "join Bo adventure creativefly.fly.adventure", "Bo /fly 0.5", "join Cy creative", "Cy /fly 0.5");
		assertTrue(shown.contains("[Nia] You can't fly right now."));
		assertTrue(shown.contains("[Ada] You can't fly right now."));
		// Without creativefly.fly.speed, Bo's /fly 0.5 is expected to turn flight on yet keep
		// speed 0.1.
		assertTrue(shown.contains("Bo: ADVENTURE allowFlight=true flying=false flySpeed=0.1"));
		assertTrue(shown.contains("[Cy] You can always fly in Creative mode, remember? ;)"));
	}
	
}
