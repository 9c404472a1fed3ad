/*
 * Toggles the proxy-wide maintenance flag kept in Main's static fields. Each run flips
 * Main.maintenance, writes the new value under MaintenanceMode and saves the YAML file, so the
 * mode survives a restart. When switching on, it also disconnects every online player who lacks
 * Maintenance.join, then broadcasts the change in the configured language. The Main reference
 * given to the constructor is not kept; all state comes from Main's statics, which Main.onEnable
 * fills before registering this command.
 */
package de.lorriren.commands;

import de.lorriren.main.Main;

import java.io.IOException;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class MaintenanceCMD extends Command {

	public MaintenanceCMD(String name, Main main) {
		super(name);
	}

	@Override
	public void execute(CommandSender cs, String[] args) {
		
		// Senders without Maintenance.use get the no-permission text, and the flag is left
		// unchanged.
		if(!cs.hasPermission("Maintenance.use")) {
			cs.sendMessage(Main.prefix + Main.noperm);
			return;
		}
		
		if(!Main.maintenance) {
			
			Main.maintenance = true;
			
			Main.config.set("MaintenanceMode", true);
			try {
				// Saving right after setting the key keeps the file in step with the in-memory
				// flag; if saving throws, the stack trace is printed and the toggle still applies
				// for this session.
				ConfigurationProvider.getProvider(YamlConfiguration.class).save(Main.config, Main.file);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			for(ProxiedPlayer all : ProxyServer.getInstance().getPlayers()) {
				
				if(!all.hasPermission("Maintenance.join")) {
					
					// The language value is matched by substring with "en" tested first, so a
					// value containing both picks English; one containing neither leaves the
					// player connected.
					if(Main.config.getString("language").contains("en")) {
						
						all.disconnect(Main.ServerName + "\n\n§cWe are now in maintenance. \n§7Reason §8» " + Main.reason + "\n\n" + Main.more);
						
					} else if(Main.config.getString("language").contains("de")) {
						
						all.disconnect(Main.ServerName + "\n\n§cWir sind nun in Wartungsarbeiten. \n§7Grund §8» " + Main.reason + "\n\n" + Main.more);
						
					}
					
				}
					
			}
			
			if(Main.config.getString("language").contains("en")) {
				
				// The broadcast goes to everyone still online, which after the loop above means
				// only players holding Maintenance.join.
				ProxyServer.getInstance().broadcast(Main.prefix + "§7activated §cmaintenance§7.");
			
			} else if(Main.config.getString("language").contains("de")) {
				
				ProxyServer.getInstance().broadcast(Main.prefix + "§7Die §cWartungsarbeiten §7wurden aktivert.");
			
		}
		} else {
			
			Main.maintenance = false;
			
			Main.config.set("MaintenanceMode", false);
			try {
				ConfigurationProvider.getProvider(YamlConfiguration.class).save(Main.config, Main.file);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if(Main.config.getString("language").contains("en")) {
				
				ProxyServer.getInstance().broadcast(Main.prefix + "§7deactivated §cmaintenance§7.");
			
			} else if(Main.config.getString("language").contains("de")) {
				
				ProxyServer.getInstance().broadcast(Main.prefix + "§7Die §cWartungsarbeiten §7wurden deaktivert.");
			
			}
			
		}
		
	}

}
