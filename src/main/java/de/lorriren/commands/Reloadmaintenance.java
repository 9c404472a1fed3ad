/*
 * Rereads config.yml from disk and refreshes every cached value in Main's statics, so edits to the
 * file take effect without restarting the proxy. Each text value has every & turned into §, so
 * colour codes written in the file show in chat and pings, and prefix is rebuilt from Servername
 * plus " §8» ". Unlike Main.onEnable, it writes no defaults for keys missing from the file.
 */
package de.lorriren.commands;

import de.lorriren.main.Main;

import java.io.IOException;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Reloadmaintenance extends Command {

	public Reloadmaintenance(String name, Main main) {
		super(name);
	}

	@Override
	public void execute(CommandSender cs, String[] args) {
		
		// Either Maintenance.reload or the node Maintenance.* grants access, both checked through
		// the sender's own permission lookup.
		if(cs.hasPermission("Maintenance.reload") || cs.hasPermission("Maintenance.*")) {
			
				try
			    {
			      // If loading throws, the error is printed and the previous Main.config object
			      // stays in use, so the steps below reread the old values.
			      Main.config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(Main.file);
			    }
			    catch (IOException e) {e.printStackTrace();}
				
				// The flag is read from the file as well, so a value edited by hand overrides the
				// one last set by the maintenance command.
				Main.maintenance = Main.config.getBoolean("MaintenanceMode");
				
				Main.ServerName = Main.config.getString("Servername");
				Main.ServerName = Main.ServerName.replaceAll("&", "§");
				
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
				
				// The confirmation uses the just-reloaded language, so changing it in the file
				// already switches the language of this message.
				if(Main.config.getString("language").contains("en")) {
					
					cs.sendMessage(Main.prefix + "§7You reloaded the §cconfig.yml§7.");
				
				} else if(Main.config.getString("language").contains("de")) {
					
					cs.sendMessage(Main.prefix + "§7Du hast die §cconfig.yml §7erfolgreich reloaded.");
					
				}
			
			
		} else {
			
			cs.sendMessage(Main.prefix + Main.noperm);
			return;
			
		}
		
	}

}
