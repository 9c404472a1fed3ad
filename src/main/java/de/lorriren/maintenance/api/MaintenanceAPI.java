/*
 * Switches a proxy-wide maintenance mode kept in static fields of Main, saving the flag under
 * "MaintenanceMode" in Main.config to Main.file and broadcasting messages the caller supplies.
 * Turning it on disconnects every player who lacks the "Maintenance.join" permission. Reloading
 * rereads the YAML file and rebuilds Main's cached texts, turning '&' into '§'. Main.config and
 * Main.file must be set before any of these methods runs.
 */
package de.lorriren.maintenance.api;

import de.lorriren.main.Main;

import java.io.IOException;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class MaintenanceAPI {

	public static void enableMaintenance(String Maintenance, String Disconnect) {
		// The in-memory flag is set before the save, so if saving fails the error is only printed
		// and the mode is still on until the next reload.
		Main.maintenance = true;
		Main.config.set("MaintenanceMode", true);

		try {
			ConfigurationProvider.getProvider(YamlConfiguration.class).save(Main.config, Main.file);
		} catch (IOException e) {
			e.printStackTrace();
		}
		for (ProxiedPlayer all : ProxyServer.getInstance().getPlayers()) {
			// Players holding "Maintenance.join" stay connected and receive the broadcast below.
			if (!all.hasPermission("Maintenance.join")) {
				all.disconnect(Disconnect);
			}
		}
		ProxyServer.getInstance().broadcast(Maintenance);
	}

	public static void disableMaintenance(String NoMaintenace) {
		Main.maintenance = false;
		Main.config.set("MaintenanceMode", false);
		try {
			ConfigurationProvider.getProvider(YamlConfiguration.class).save(Main.config, Main.file);
		} catch (IOException e) {
			e.printStackTrace();
		}

		ProxyServer.getInstance().broadcast(NoMaintenace);
	}
	
	/**
	 * Reads the current Main.maintenance value to choose a branch: false runs the same steps as
	 * enableMaintenance, true the steps of disableMaintenance.
	 */
	public static void autoSwitchMode(String MaintenanceOn, String DisconnectMessage, String MaintenanceOff) {
		if (!Main.maintenance) {

			Main.maintenance = true;
			Main.config.set("MaintenanceMode", true);
			try {
				ConfigurationProvider.getProvider(YamlConfiguration.class).save(Main.config, Main.file);
			} catch (IOException e) {
				e.printStackTrace();
			}
			for (ProxiedPlayer all : ProxyServer.getInstance().getPlayers()) {
				if (!all.hasPermission("Maintenance.join")) {
					all.disconnect(DisconnectMessage);
				}
			}
			ProxyServer.getInstance().broadcast(MaintenanceOn);
		} else {
			Main.maintenance = false;
			Main.config.set("MaintenanceMode", false);
			try {
				ConfigurationProvider.getProvider(YamlConfiguration.class).save(Main.config, Main.file);
			} catch (IOException e) {
				e.printStackTrace();
			}

			ProxyServer.getInstance().broadcast(MaintenanceOff);
		}
	}
	
	public static void reloadMaintenanceConfig(CommandSender cs,String Message) {
		try {
			// If loading fails, the old Main.config is kept and every field below is rebuilt from
			// it.
			Main.config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(Main.file);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Main.maintenance = Main.config.getBoolean("MaintenanceMode");
		Main.ServerName = Main.config.getString("Servername");
		// As a regex, "&" matches a literal ampersand, so every '&' becomes the '§' colour marker.
		Main.ServerName = Main.ServerName.replaceAll("&", "§");
		// The prefix comes from the same "Servername" key plus a separator, so "&6Net" becomes
		// "§6Net §8» ".
		Main.prefix = Main.config.getString("Servername");
		Main.prefix = Main.prefix.replaceAll("&", "§");
		Main.prefix = Main.prefix + " §8» ";
		Main.noperm = Main.config.getString("noperm");
		Main.noperm = Main.noperm.replaceAll("&", "§");
		Main.firstlinemotd = Main.config.getString("MotDFirstline");
		Main.firstlinemotd = Main.firstlinemotd.replaceAll("&", "§");
		Main.maintenancemotd = Main.config.getString("MotDSecondlineMaintenance");
		Main.maintenancemotd = Main.maintenancemotd.replaceAll("&", "§");
		Main.motd = Main.config.getString("MotDSecondlineStandart");
		Main.motd = Main.motd.replaceAll("&", "§");
		Main.reason = Main.config.getString("MaintenanceReason");
		Main.reason = Main.reason.replaceAll("&", "§");
		Main.more = Main.config.getString("MaintenanceMoreinfo");
		Main.more = Main.more.replaceAll("&", "§");		
		
		cs.sendMessage(Message);
	}
	public static String getPrefix() {
		return Main.prefix;
	}
	/**
	 * Changes only the cached field, and the next reload overwrites it from "Servername".
	 */
	public static void setPrefix(String message) {
		Main.prefix = message;
	}
}
