/*
 * Stand-in for the BungeeCord proxy, which no registry serves; it is not the proxy. It loads the
 * plug-ins in FOLDER/plugins with the API's own PluginManager, reads the groups and permissions of
 * FOLDER/config.yml, and takes console lines from standard input (ping, login NAME, as NAME LINE,
 * any other command line, end). Members that the plug-in and PluginManager do not call throw
 * UnsupportedOperationException.
 */
package proxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class StandInProxy extends ProxyServer {

	private final File folder;
	private final PrintStream out;
	private final Logger logger = Logger.getAnonymousLogger();
	private final Configuration proxyConfig;
	private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
	private final CommandSender console;
	private final ConfigurationAdapter adapter;
	private final PluginManager pluginManager;

	public StandInProxy(File folder, PrintStream out) throws IOException {
		this.folder = folder;
		this.out = out;
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord r) {
				out.println(r.getLevel() + ": " + new SimpleFormatter().formatMessage(r));
				if(r.getThrown() != null) {
					r.getThrown().printStackTrace(out);
				}
			}
			@Override
			public void flush() {}
			@Override
			public void close() {}
		});
		File file = new File(folder, "config.yml");
		proxyConfig = file.exists() ? ConfigurationProvider.getProvider(YamlConfiguration.class).load(file) : new Configuration();
		console = standIn(CommandSender.class, "CONSOLE");
		adapter = standIn(ConfigurationAdapter.class, null);
		ProxyServer.setInstance(this);
		pluginManager = new PluginManager(this);
		pluginManager.detectPlugins(getPluginsFolder());
		pluginManager.loadPlugins();
		pluginManager.enablePlugins();
	}

	public static void main(String[] args) throws IOException {
		PrintStream out = new PrintStream(System.out, true, "UTF-8");
		StandInProxy proxy = new StandInProxy(new File(args.length > 0 ? args[0] : "target/proxy"), out);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		do {
			line = in.readLine();
		} while(proxy.console(line == null ? "end" : line));
	}

	/**
	 * Runs one console line; false once the line was "end".
	 */
	public boolean console(String line) {
		String[] words = line.trim().split(" ", 3);
		// Here end only disables each plug-in and unregisters its commands and listeners, then
		// stops reading lines; unlike the proxy's end command, it neither stops the proxy nor
		// disconnects players.
		if(words[0].equals("end")) {
			for(Plugin plugin : pluginManager.getPlugins()) {
				plugin.onDisable();
				pluginManager.unregisterCommands(plugin);
				pluginManager.unregisterListeners(plugin);
			}
			return false;
		} else if(words[0].equals("ping")) {
			// The ping always starts from this fixed version name, protocol number, slot count and
			// description, where the real proxy takes them from its listener settings and the
			// client.
			ServerPing ping = new ServerPing(new ServerPing.Protocol("StandInProxy 1.21", 767), new ServerPing.Players(100, players.size(), null), "A Minecraft Proxy", (String) null);
			ServerPing response = pluginManager.callEvent(new ProxyPingEvent(standIn(PendingConnection.class, null), ping, (r, e) -> {})).getResponse();
			out.println("version: " + response.getVersion().getName() + " " + response.getVersion().getProtocol());
			out.println("description: " + response.getDescription());
			if(response.getPlayers().getSample() != null) {
				for(ServerPing.PlayerInfo info : response.getPlayers().getSample()) {
					out.println("hover: " + info.getName());
				}
			}
		} else if(words[0].equals("login") && words.length > 1) {
			LoginEvent login = pluginManager.callEvent(new LoginEvent(standIn(PendingConnection.class, words[1]), (r, e) -> {}));
			if(login.isCancelled()) {
				out.println(words[1] + " refused: " + login.getCancelReason());
			} else {
				players.put(words[1], standIn(ProxiedPlayer.class, words[1]));
				out.println(words[1] + " joined");
			}
		} else if(words[0].equals("as") && words.length > 2) {
			if(!players.containsKey(words[1])) {
				out.println(words[1] + " is not online");
			} else if(!pluginManager.dispatchCommand(players.get(words[1]), words[2])) {
				out.println("Command not found");
			}
		} else if(!line.trim().isEmpty() && !pluginManager.dispatchCommand(console, line.trim())) {
			out.println("Command not found");
		}
		return true;
	}

	/**
	 * The console, a player or pending connection named name, and the configuration adapter, each
	 * answering only what is called on it.
	 */
	private <T> T standIn(Class<T> type, String name) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
			switch(method.getName()) {
			case "getName":
			case "toString":
				return name;
			case "hasPermission":
				return self == console || groups(name).stream().anyMatch(g -> proxyConfig.getStringList("permissions." + g).contains(args[0]));
			// Only String messages are handled here; BaseComponent messages fall through to
			// UnsupportedOperationException, whereas real senders and players accept them.
			case "sendMessage":
				if(args[0] instanceof String) {
					out.println(self == console ? args[0] : "[" + name + "] " + args[0]);
					return null;
				}
				break;
			case "disconnect":
				if(args[0] instanceof String) {
					players.remove(name);
					out.println(name + " disconnected: " + args[0]);
					return null;
				}
				break;
			case "getGroups":
				return groups((String) args[0]);
			case "getList":
				return proxyConfig.getList((String) args[0], (List<?>) args[1]);
			case "isLogCommands":
				return false;
			}
			throw new UnsupportedOperationException(method.toString());
		}));
	}

	private List<String> groups(String name) {
		return proxyConfig.getStringList("groups." + name);
	}

	@Override
	public PluginManager getPluginManager() { return pluginManager; }
	@Override
	public File getPluginsFolder() { return new File(folder, "plugins"); }
	@Override
	public Logger getLogger() { return logger; }
	@Override
	public CommandSender getConsole() { return console; }
	@Override
	public ProxyConfig getConfig() { return standIn(ProxyConfig.class, null); }
	@Override
	public Collection<String> getDisabledCommands() { return Collections.emptyList(); }
	/**
	 * The key itself is formatted with MessageFormat, where the real proxy first looks it up in
	 * its message bundle.
	 */
	@Override
	public String getTranslation(String name, Object... args) { return MessageFormat.format(name, args); }
	@Override
	public Collection<ProxiedPlayer> getPlayers() { return new ArrayList<>(players.values()); }
	@Override
	public ConfigurationAdapter getConfigurationAdapter() { return adapter; }
	@Override
	public void broadcast(String message) {
		console.sendMessage(message);
		for(ProxiedPlayer player : getPlayers()) {
			player.sendMessage(message);
		}
	}

	@Override
	public String getName() { throw new UnsupportedOperationException(); }
	@Override
	public String getVersion() { throw new UnsupportedOperationException(); }
	@Override
	public ProxiedPlayer getPlayer(String name) { throw new UnsupportedOperationException(); }
	@Override
	public ProxiedPlayer getPlayer(UUID uuid) { throw new UnsupportedOperationException(); }
	@Override
	public Map<String, ServerInfo> getServers() { throw new UnsupportedOperationException(); }
	@Override
	public ServerInfo getServerInfo(String name) { throw new UnsupportedOperationException(); }
	@Override
	public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
	@Override
	public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
	@Override
	public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
	@Override
	public void stop() { throw new UnsupportedOperationException(); }
	@Override
	public void stop(String reason) { throw new UnsupportedOperationException(); }
	@Override
	public void registerChannel(String channel) { throw new UnsupportedOperationException(); }
	@Override
	public void unregisterChannel(String channel) { throw new UnsupportedOperationException(); }
	@Override
	public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
	@Override
	public String getGameVersion() { throw new UnsupportedOperationException(); }
	@Override
	public int getProtocolVersion() { throw new UnsupportedOperationException(); }
	@Override
	public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
	@Override
	public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
	@Override
	public TaskScheduler getScheduler() { throw new UnsupportedOperationException(); }
	@Override
	public int getOnlineCount() { throw new UnsupportedOperationException(); }
	@Override
	public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
	@Override
	public void broadcast(BaseComponent message) { throw new UnsupportedOperationException(); }
	@Override
	public Collection<ProxiedPlayer> matchPlayer(String match) { throw new UnsupportedOperationException(); }
	@Override
	public Title createTitle() { throw new UnsupportedOperationException(); }
	@Override
	public Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
