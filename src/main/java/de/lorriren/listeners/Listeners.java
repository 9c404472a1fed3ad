/*
 * Reacts to two proxy events using the state cached in Main. On a server-list ping it rewrites the
 * response: during maintenance the version field shows a red maintenance label and the hover list
 * shows a notice with the reason; otherwise it shows the normal second MOTD line and a welcome
 * entry. On login during maintenance, it refuses players whose proxy config groups do not grant
 * Maintenance.join, using the server name, reason and extra info as the kick text.
 */
package de.lorriren.listeners;

import de.lorriren.main.Main;

import java.util.Collection;
import java.util.UUID;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class Listeners implements Listener {
	
	@EventHandler
	public void onPing(ProxyPingEvent e) {
		
		ServerPing ping = e.getResponse();
		ServerPing.Players players = ping.getPlayers();
		ServerPing.Protocol protocol = ping.getVersion();
		
		if(Main.maintenance) {
			
			// an incompatible protocol makes the client show the version name instead of the player count
			protocol.setProtocol(2);
			// Both branches put firstlinemotd above the second line, joined by \n, so the server
			// list shows them as two description lines.
			ping.setDescription(Main.firstlinemotd + "\n" + Main.maintenancemotd );
			
			if(Main.config.getString("language").contains("en")) {
				
				protocol.setName("§4Maintenance");
				// The hover sample holds three entries whose names are the text lines, the empty
				// middle one acting as a blank spacer; random UUIDs fill the required id field.
				players.setSample(new ServerPing.PlayerInfo[] {new ServerPing.PlayerInfo("§7We are currently in maintenance.", UUID.randomUUID()), new ServerPing.PlayerInfo("", UUID.randomUUID()), new ServerPing.PlayerInfo("§7Reason §8» " + Main.reason , UUID.randomUUID())});
				
			} else if(Main.config.getString("language").contains("de")) {
				
				protocol.setName("§4Wartungen");
				players.setSample(new ServerPing.PlayerInfo[] {new ServerPing.PlayerInfo("§7Wir sind momentan in Wartungsarbeiten.", UUID.randomUUID()), new ServerPing.PlayerInfo("", UUID.randomUUID()), new ServerPing.PlayerInfo("§7Grund §8» " + Main.reason , UUID.randomUUID())});
				
			}
			
			// The modified version and player objects are set back on the ping so the response
			// carries them.
			ping.setVersion(protocol);
			ping.setPlayers(players);
			
		} else {
			
			ping.setDescription(Main.firstlinemotd + "\n" + Main.motd);
			
			if(Main.config.getString("language").contains("en")) {
				
				players.setSample(new ServerPing.PlayerInfo[] {new ServerPing.PlayerInfo("§7Welcome to " + Main.ServerName, UUID.randomUUID())});
				
			} else if(Main.config.getString("language").contains("de")) {
				
				players.setSample(new ServerPing.PlayerInfo[] {new ServerPing.PlayerInfo("§7Willkommen auf " + Main.ServerName, UUID.randomUUID())});
				
			}
			
		}
	}
	
	@EventHandler
	public void onLogin(LoginEvent e) {
	
		if(Main.maintenance) {
			
			boolean hasPerm = false;
			
			// Groups and their permissions are looked up in the proxy's own configuration by the
			// connecting name, since the login event offers only the pending connection, not a
			// player to check permissions on.
			for(String s : ProxyServer.getInstance().getConfigurationAdapter().getGroups(e.getConnection().getName()))
			{
				Collection perms = ProxyServer.getInstance().getConfigurationAdapter().getList("permissions." + s, null);
				
				// Both capitalisations of the node are accepted, and the first matching group ends
				// the search.
				if((perms != null) && ((perms.contains("Maintenance.join")) || (perms.contains("maintenance.join"))))
				{
					hasPerm = true;
					break;
				}
			}
			
			
			// Cancelling with a reason refuses the login and shows that text; if language matches
			// neither en nor de, the login is not cancelled.
			if(!hasPerm) {
				
				if(Main.config.getString("language").contains("en")) {
					
					e.setCancelReason(Main.ServerName + "\n\n§cWe are currently in maintenance. \n§7Reason §8» " + Main.reason + "\n\n" + Main.more);
					e.setCancelled(true);
					
				} else if(Main.config.getString("language").contains("de"))	{
					
					e.setCancelReason(Main.ServerName + "\n\n§cWir sind momentan in Wartungsarbeiten. \n§7Grund §8» " + Main.reason + "\n\n" + Main.more);
					e.setCancelled(true);
					
				}
				
			}
		} else {
			return;
		}
		
	}

}
