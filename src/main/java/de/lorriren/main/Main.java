/*
 * Sets up the plugin when the proxy enables it: it makes sure the data folder and config.yml
 * exist, loads the file, writes defaults for missing keys and saves it back. It then copies the
 * settings into public static fields, turning & colour markers into §; these fields are the shared
 * state the commands and listener read and the reload command overwrites. Commands and the
 * listener are registered only after the fields are filled, so no handler runs against unset
 * values.
 */
package de.lorriren.main;

import de.lorriren.commands.MaintenanceCMD;
import de.lorriren.commands.Reloadmaintenance;
import de.lorriren.listeners.Listeners;

import java.io.File;
import java.io.IOException;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Main extends Plugin {
	
	/**
	 * Location of config.yml in the data folder; both commands save to or reload from it.
	 */
	public static File file;
	public static Configuration config;
	
	/**
	 * Maintenance state, flipped by the maintenance command and persisted under MaintenanceMode.
	 */
	public static boolean maintenance;
	
	public static String ServerName;
	/**
	 * Chat prefix built from Servername, e.g. "&5SERVERNAME&8.&5dot" becomes "§5SERVERNAME§8.§5dot
	 * §8» ".
	 */
	public static String prefix;
	public static String noperm;
	
	public static String firstlinemotd;
	public static String maintenancemotd;
	public static String motd;
	public static String reason;
	public static String more;
	
	@Override
	public void onEnable() {
		if (!getDataFolder().exists()) {
			getDataFolder().mkdir();
		}

		file = new File(getDataFolder().getPath(), "config.yml");
		try {
			if (!file.exists()) {
				file.createNewFile();

			}

			// A file just created is empty, so loading yields an empty configuration and every
			// default below gets written.
			config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);

		} catch (IOException e) {
			e.printStackTrace();
		}
		// Each default is set only when its key is absent, so values already in the file are kept.
		if(!config.getKeys().contains("MaintenanceMode")) {
			config.set("MaintenanceMode", false);
		}
		if(!config.getKeys().contains("MaintenanceReason")) {
			config.set("MaintenanceReason", "&cWrite here you maintenance reason");
		}
		if(!config.getKeys().contains("MaintenanceMoreinfo")) {
			config.set("MaintenanceMoreinfo", "&aWrite informations about your server :)");
		}
		if(!config.getKeys().contains("Servername")) {
			config.set("Servername", "&5SERVERNAME&8.&5dot");
		}
		if(!config.getKeys().contains("language")) {
			config.set("language", "en");
		}
		if(!config.getKeys().contains("noperm")) {
			config.set("noperm", "&cYou aren't allowed to do this. :(");
		}
		if(!config.getKeys().contains("MotDFirstline")) {
			config.set("MotDFirstline", "&5SERVERNAME&8.&5dot &7| &bYour Minecraftnetwork");
		}
		if(!config.getKeys().contains("MotDSecondlineMaintenance")) {
			config.set("MotDSecondlineMaintenance", "&cWe are currently in mainentance.");
		}
		if(!config.getKeys().contains("MotDSecondlineStandart")) {
			config.set("MotDSecondlineStandart", "&aJoin us and have fun :) ");
		}
		try {
			// Saving writes the added defaults to disk so they appear in the file for editing.
			ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, file);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		
		maintenance = config.getBoolean("MaintenanceMode");
		reason = config.getString("MaintenanceReason");
		// replaceAll takes "&" as a regex, which matches a literal ampersand, so each & becomes
		// the § colour marker.
		reason = reason.replaceAll("&", "§");
		more = config.getString("MaintenanceMoreinfo");
		more = more.replaceAll("&", "§");
		
		ServerName = config.getString("Servername");
		ServerName = ServerName.replaceAll("&", "§");
		
		prefix = config.getString("Servername");
		prefix = prefix.replaceAll("&", "§");
		prefix = prefix + " §8» ";
		
		noperm = config.getString("noperm");
		noperm = noperm.replaceAll("&", "§");
		
		firstlinemotd = config.getString("MotDFirstline");
		firstlinemotd = firstlinemotd.replaceAll("&", "§");
		
		maintenancemotd = config.getString("MotDSecondlineMaintenance");
		maintenancemotd = maintenancemotd.replaceAll("&", "§");
		
		motd = config.getString("MotDSecondlineStandart");
		motd = motd.replaceAll("&", "§");
		
		ProxyServer.getInstance().getPluginManager().registerCommand(this, new MaintenanceCMD("maintenance", this));
		ProxyServer.getInstance().getPluginManager().registerCommand(this, new Reloadmaintenance("reloadmaintenance", this));
		ProxyServer.getInstance().getPluginManager().registerListener(this, new Listeners());
		
		ProxyServer.getInstance().getConsole().sendMessage(prefix + "§amaintenance enabled");
		
	}
	
}
