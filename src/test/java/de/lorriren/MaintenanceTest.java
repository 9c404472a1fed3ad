/*
 * Runs end-to-end tests of the Maintenance plug-in by copying the jar named by the system property
 * "jar" into a temporary proxy folder, starting a StandInProxy over it, feeding it console lines
 * and matching what it prints. start writes the proxy's groups and permissions, optionally a
 * plug-in config, and clears ProxyServer's static instance so a fresh proxy can register. run
 * drains and resets the shared output buffer, so an assertion sees only what was printed since the
 * previous call. Tests also read the plug-in's config.yml back to check what it persisted, and api
 * calls the plug-in's MaintenanceAPI by reflection.
 */
package de.lorriren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.md_5.bungee.api.ProxyServer;
import proxy.StandInProxy;

/**
 * Each test loads the built jar into a new stand-in proxy, the way the proxy loads it.
 */
public class MaintenanceTest {

	static final String GROUPS = "groups:\n  Alice: [admin]\n  Dave: [mods]\n  Erin: [staff]\n  Fred: [guests]\n"
			+ "permissions:\n  admin: [Maintenance.join, Maintenance.use]\n  mods: [maintenance.join]\n  staff: [Maintenance.*]\n";
	static final String PREFIX = "§5SERVERNAME§8.§5dot §8» ";
	/**
	 * The disconnect text built from the default config; a refused login prints it with
	 * "currently" in place of "now" and a leading §f.
	 */
	static final String KICK = "§5SERVERNAME§8.§5dot\n\n§cWe are now in maintenance. \n§7Reason §8» §cWrite here you maintenance reason\n\n§aWrite informations about your server :)";

	@TempDir
	File folder;
	ByteArrayOutputStream output = new ByteArrayOutputStream();
	StandInProxy proxy;

	/**
	 * Starts the proxy with the plug-in's config.yml holding pluginConfig, or none when it is null.
	 */
	String start(String pluginConfig) throws Exception {
		// The proxy reads this file in its constructor, so it must exist before the proxy is
		// created.
		Files.write(folder.toPath().resolve("config.yml"), GROUPS.getBytes(StandardCharsets.UTF_8));
		// Creating plugins/Maintenance also creates plugins, which the jar copy below needs.
		Files.createDirectories(config().getParent());
		if(pluginConfig != null) {
			Files.write(config(), pluginConfig.getBytes(StandardCharsets.UTF_8));
		}
		Files.copy(Paths.get(System.getProperty("jar")), folder.toPath().resolve("plugins/Maintenance.jar"));
		// setInstance will not replace an instance that is already set, so the static field is
		// cleared by reflection before the new proxy registers itself.
		Field instance = ProxyServer.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		proxy = new StandInProxy(folder, new PrintStream(output, true, "UTF-8"));
		// With no lines, run returns the startup output and clears the buffer for the test's own
		// calls.
		return run();
	}

	/**
	 * Lines run in order, and the returned text also holds anything printed by API calls made
	 * since the previous run.
	 */
	String run(String... lines) throws Exception {
		for(String line : lines) {
			proxy.console(line);
		}
		String text = output.toString("UTF-8");
		output.reset();
		return text;
	}

	Path config() {
		return folder.toPath().resolve("plugins/Maintenance/config.yml");
	}

	String configText() throws Exception {
		return new String(Files.readAllBytes(config()), StandardCharsets.UTF_8);
	}

	@Test
	void startWritesDefaults() throws Exception {
		assertTrue(start(null).contains(PREFIX + "§amaintenance enabled\n"));
		String config = configText();
		for(String key : new String[] {"MaintenanceMode: false", "MaintenanceReason:", "MaintenanceMoreinfo:", "Servername: '&5SERVERNAME&8.&5dot'", "language: en", "noperm:", "MotDFirstline:", "MotDSecondlineMaintenance:", "MotDSecondlineStandart:"}) {
			assertTrue(config.contains(key), key);
		}
	}

	@Test
	void existingValuesAreKeptAndLanguageDeIsUsed() throws Exception {
		// Keys already present are kept and missing ones such as MotDFirstline are added; language
		// de switches the messages to German.
		assertTrue(start("Servername: '&6Netz'\nlanguage: de\nMaintenanceMode: true\n").contains("§6Netz §8» §amaintenance enabled"));
		assertTrue(configText().contains("Servername: '&6Netz'"));
		assertTrue(configText().contains("MotDFirstline:"));
		String ping = run("ping");
		assertTrue(ping.contains("version: §4Wartungen 2\n"));
		assertTrue(ping.contains("hover: §7Wir sind momentan in Wartungsarbeiten.\n"));
		assertTrue(run("login Bob").contains("Bob refused: §f§6Netz\n\n§cWir sind momentan in Wartungsarbeiten. \n§7Grund §8» "));
		assertTrue(run("maintenance").contains("§6Netz §8» §7Die §cWartungsarbeiten §7wurden deaktivert."));
		assertTrue(run("ping").contains("hover: §7Willkommen auf §6Netz\n"));
		// Bob joins while maintenance is off, so turning it on disconnects him with the "nun" text
		// rather than the login refusal text.
		assertTrue(run("login Bob", "maintenance").contains("Bob disconnected: §6Netz\n\n§cWir sind nun in Wartungsarbeiten. \n§7Grund §8» "));
		assertTrue(run("reloadmaintenance").contains("§7Du hast die §cconfig.yml §7erfolgreich reloaded."));
	}

	@Test
	void toggleKicksPlayersWithoutJoinPermission() throws Exception {
		start(null);
		String on = run("login Alice", "login Bob", "maintenance");
		assertTrue(on.contains("Bob disconnected: " + KICK + "\n"));
		assertFalse(on.contains("Alice disconnected"));
		// The "[Alice]" form shows that the toggle message reached the online player Alice, not
		// only the console.
		assertTrue(on.contains("[Alice] " + PREFIX + "§7activated §cmaintenance§7.\n"));
		assertTrue(configText().contains("MaintenanceMode: true"));
		assertTrue(run("as Alice maintenance").contains("[Alice] " + PREFIX + "§7deactivated §cmaintenance§7.\n"));
		assertTrue(configText().contains("MaintenanceMode: false"));
	}

	@Test
	void commandsAnswerNoPermission() throws Exception {
		start(null);
		String noperm = "§cYou aren't allowed to do this. :(\n";
		// replaceAll strips the join lines so only the answers remain, and assertEquals also fixes
		// their order. Alice may toggle but gets no-permission for reload.
		assertEquals("[Bob] " + PREFIX + noperm + "[Bob] " + PREFIX + noperm + "[Alice] " + PREFIX + noperm,
				run("login Bob", "login Alice", "login Erin", "as Bob maintenance", "as Bob reloadmaintenance", "as Alice reloadmaintenance").replaceAll(".* joined\n", ""));
		// The refused toggle must not have been persisted.
		assertTrue(configText().contains("MaintenanceMode: false"));
		assertTrue(run("as Erin reloadmaintenance").contains("[Erin] " + PREFIX + "§7You reloaded the §cconfig.yml§7.\n"));
	}

	/**
	 * Edits config.yml, has reload reread it, checks its output for answer and the next ping for the
	 * edits.
	 */
	void editReloadAndPing(Callable<String> reload, String answer) throws Exception {
		start(null);
		// Each search string must match the default config exactly, spelling included, or the
		// replace silently does nothing and the ping assertions fail.
		Files.write(config(), configText().replace("&5SERVERNAME&8.&5dot'", "&6Net'").replace("MaintenanceMode: false", "MaintenanceMode: true")
				.replace("&cWe are currently in mainentance.", "&cBack soon").replace("&cWrite here you maintenance reason", "&eUpdate").getBytes(StandardCharsets.UTF_8));
		// The expected answer carries the edited server name, which shows the config was reread
		// before the answer was built.
		assertTrue(reload.call().contains(answer));
		String ping = run("ping");
		// Maintenance is now on only because the edited file said so.
		assertTrue(ping.contains("version: §4Maintenance 2\n"));
		assertTrue(ping.contains("§cBack soon\n"));
		assertTrue(ping.contains("hover: §7Reason §8» §eUpdate\n"));
	}

	@Test
	void reloadRereadsConfig() throws Exception {
		editReloadAndPing(() -> run("reloadmaintenance"), "§6Net §8» §7You reloaded the §cconfig.yml§7.\n");
	}

	@Test
	void pingShowsStateInServerList() throws Exception {
		start(null);
		String normal = run("ping");
		assertTrue(normal.contains("version: StandInProxy 1.21 767\n"));
		assertTrue(normal.contains("description: §f" + "§5SERVERNAME§8.§5dot §7| §bYour Minecraftnetwork\n§aJoin us and have fun :) \n"));
		assertTrue(normal.contains("hover: §7Welcome to §5SERVERNAME§8.§5dot\n"));
		String maintenance = run("maintenance", "ping");
		assertTrue(maintenance.contains("version: §4Maintenance 2\n"));
		assertTrue(maintenance.contains("§bYour Minecraftnetwork\n§cWe are currently in mainentance.\n"));
		// Each hover line is one entry of the ping's player sample; the second entry is empty and
		// acts as a blank line.
		assertTrue(maintenance.contains("hover: §7We are currently in maintenance.\nhover: \nhover: §7Reason §8» §cWrite here you maintenance reason\n"));
	}

	@Test
	void loginIsRefusedInMaintenanceWithoutJoinPermission() throws Exception {
		// Only MaintenanceMode is given, so every other text comes from the defaults.
		start("MaintenanceMode: true\n");
		String logins = run("login Alice", "login Dave", "login Bob");
		assertTrue(logins.contains("Alice joined\nDave joined\n"));
		assertTrue(logins.contains("Bob refused: §f" + KICK.replace("now", "currently")));
		assertTrue(run("login Fred").contains("Fred refused"));
		assertTrue(run("maintenance", "login Bob").contains("Bob joined"));
	}

	/**
	 * Calls MaintenanceAPI as another plug-in would, through the plug-in's class loader.
	 */
	Object api(String name, Object... args) throws Exception {
		// The API class is loaded through the loader that loaded the plug-in from the copied jar,
		// so the static call reaches the state the running plug-in uses.
		Class<?> api = proxy.getPluginManager().getPlugin("Maintenance").getClass().getClassLoader().loadClass("de.lorriren.maintenance.api.MaintenanceAPI");
		// Takes the first public method with that name, whatever its parameters, and calls it
		// statically with a null target.
		for(Method method : api.getMethods()) {
			if(method.getName().equals(name)) {
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	@Test
	void apiSwitchesMaintenance() throws Exception {
		start(null);
		run("login Alice", "login Bob");
		api("enableMaintenance", "on", "bye");
		// run with no lines just collects what the API call printed.
		String on = run();
		assertTrue(on.contains("Bob disconnected: bye\n"));
		assertFalse(on.contains("Alice disconnected"));
		assertTrue(on.contains("[Alice] on\n"));
		assertTrue(configText().contains("MaintenanceMode: true"));
		api("disableMaintenance", "off");
		assertTrue(run().contains("[Alice] off\n"));
		assertTrue(configText().contains("MaintenanceMode: false"));
		run("login Bob");
		api("autoSwitchMode", "auto on", "auto bye", "auto off");
		// The first switch turns maintenance on: Bob is disconnected before the console and Alice
		// get the message.
		assertEquals("Bob disconnected: auto bye\nauto on\n[Alice] auto on\n", run());
		assertTrue(configText().contains("MaintenanceMode: true"));
		// The same call again turns it off and uses the third argument as the message.
		api("autoSwitchMode", "auto on", "auto bye", "auto off");
		assertEquals("auto off\n[Alice] auto off\n", run());
		assertTrue(configText().contains("MaintenanceMode: false"));
	}

	@Test
	void apiReloadRereadsConfig() throws Exception {
		editReloadAndPing(() -> {
			// The answer goes to the console sender, so it is printed without a name in brackets.
			api("reloadMaintenanceConfig", proxy.getConsole(), "reloaded");
			return run();
		}, "reloaded\n");
	}

	@Test
	void apiPrefixStartsAnswers() throws Exception {
		start(null);
		// The new prefix starts later answers such as the no-permission message.
		api("setPrefix", "§eP> ");
		assertEquals("§eP> ", api("getPrefix"));
		assertTrue(run("login Bob", "as Bob maintenance").contains("[Bob] §eP> §cYou aren't allowed to do this. :(\n"));
	}
}
