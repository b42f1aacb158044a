/*
 * Runs configured chat redemptions against online players and keeps their state in a data.yml file
 * beside the plugin config. Redemption definitions come from the plugin config, while per-player
 * passes, enable flags and cooldown timestamps live in an in-memory YamlConfiguration that is
 * written out by save. The constructor loads the data and schedules a save every 6000 ticks;
 * reload can save first, reloads the data and rebuilds the list of well-formed redemptions.
 * executeRedemption checks the target, pass, enable flags, definition and cooldown in that order,
 * returning a configured response on the first failure, then stamps cooldowns, runs each action
 * and returns the filled-in message.
 */
package velnelor.chatredemptions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class CRConfigParser {

	/**
	 * Names of redemptions that passed validate at the last reload; rebuilt from scratch each
	 * time.
	 */
	private ArrayList<String>	redemptions;
	private final ChatRedemptions	plugin;
	/**
	 * Contents of data.yml held in memory; every setter changes only this object until save runs.
	 */
	private YamlConfiguration		data;
	/**
	 * Copy of per-player-pass taken at reload, so it chooses between per-player and global passes
	 * and enable flags.
	 */
	private boolean				perPlayer;
	
	public CRConfigParser(ChatRedemptions plugin) {
		this.plugin = plugin;
		reload(false);
		// First save runs 6000 ticks after construction and then every 6000 ticks on the main
		// thread.
		Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> save(), 6000, 6000);
	}
	
	
	
	/**
	 * Pass true to write pending data before reading data.yml again; otherwise changes made since
	 * the last save are lost.
	 */
	public void reload(boolean save) {
		if (save)
			save();
		data = load();
		
		
		// keep-enabled-on-restart defaults to true; when false, every reload overwrites the stored
		// global flag with enabled-on-startup.
		if(!plugin.getConfig().getBoolean("keep-enabled-on-restart", true)) {
			data.set("global.enabled", plugin.getConfig().getBoolean("enabled-on-startup"));
		}
		
		
		redemptions = new ArrayList<>();
		perPlayer = plugin.getConfig().getBoolean("per-player-pass");
		// Invalid entries are only logged and left out, so isValid reports false for them until
		// the config is fixed and reloaded.
		for (String redemption : plugin.getConfig().getConfigurationSection("redemptions").getKeys(false))
			if (validate(redemption))
				redemptions.add(redemption);
			else
				plugin.getLogger().warning("Invalid redemption: " + redemption + ". Ignoring it for now.");
	}
	
	
	/**
	 * A failed write is only logged; the data stays in memory and the next scheduled save tries
	 * again.
	 */
	public void save() {
		File file = new File(plugin.getDataFolder() + "/data.yml");
		try {
			data.save(file);
		} catch (IOException e) {
			plugin.getLogger().warning("Failed to save data.yml...");
		}
	}
	
	
	/**
	 * Falls back to an empty configuration if loading throws IllegalArgumentException, so data is
	 * never null after reload.
	 */
	private YamlConfiguration load() {
		File file = new File(plugin.getDataFolder() + "/data.yml");
		YamlConfiguration ret;
		try {
			ret = YamlConfiguration.loadConfiguration(file);
		} catch (IllegalArgumentException e) {
			ret = new YamlConfiguration();
		}
		return ret;
	}

	
	
	
	/**
	 * Checks the raw object types, so a cooldown written as "30" or 30.5 fails because it is not
	 * an Integer, and execute must be a YAML list.
	 */
	private boolean validate(String redemption) {
		ConfigurationSection section = plugin.getConfig().getConfigurationSection("redemptions." + redemption);
		if (!section.isSet("message") || !(section.get("message") instanceof String))
			return false;
		else if (!section.isSet("cooldown") || !(section.get("cooldown") instanceof Integer))
			return false;
		else if (!section.isSet("execute") || !(section.get("execute") instanceof List))
			return false;
		else
			return true;
	}
	
	
	/**
	 * True only for names that passed validate at the last reload.
	 */
	public boolean isValid(String redemption) {
		return redemptions.contains(redemption);
	}
	
	
	public boolean isPerPlayer() {
		return perPlayer;
	}
	
	
	/**
	 * Replaces any existing pass for the player with a fresh random UUID; it reaches disk only on
	 * the next save.
	 */
	public UUID generatePass(UUID player) {
		UUID pass = UUID.randomUUID();
		data.set("users." + player.toString() + ".pass", pass.toString());
		return pass;
	}
	
	
	public void deletePass(UUID player) {
		data.set("users." + player.toString() + ".pass", null);
	}
	
	
	/**
	 * Callers should check this before getPass, which parses the stored string.
	 */
	public boolean hasPass(UUID player) {
		return data.isSet("users." + player.toString() + ".pass");
	}
	

	public UUID getPass(UUID player) {
		return UUID.fromString(data.getString("users." + player.toString() + ".pass"));
	}
	

	/**
	 * A player with no stored flag reads as disabled.
	 */
	public boolean isEnabled(UUID player) {
		return data.getBoolean("users." + player.toString() + ".enabled");
	}
	
	
	public void setEnabled(UUID player, boolean value) {
		data.set("users." + player.toString() + ".enabled", value);
	}
	
	
	/**
	 * Stamps are milliseconds and the configured cooldown is seconds; with a 30 s cooldown and a
	 * stamp 10 s old, stamp > now - 30000 holds, so it is still cooling down. A missing stamp
	 * reads as 0 and is never on cooldown.
	 */
	private boolean isCooldown(String redemption, Player player) {
		if (plugin.getConfig().getBoolean("options.per-player-cooldown"))
			return data.getLong("users." + player.getUniqueId().toString() + ".cooldown." + redemption, 0) > System.currentTimeMillis() - 1000 * plugin.getConfig().getInt("redemptions." + redemption + ".cooldown");
		else
			return data.getLong("global.cooldown." + redemption, 0) > System.currentTimeMillis() - 1000 * plugin.getConfig().getInt("redemptions." + redemption + ".cooldown");
	}
	
	
	/**
	 * The map must hold "target" (a player name) and "sender", and may hold "pass" and "nickname".
	 * force skips the enable and cooldown checks only; the pass check depends solely on needpass.
	 */
	public String executeRedemption(String redemption, HashMap<String, String> map, boolean force, boolean needpass) {
		Player player = Bukkit.getPlayer(map.get("target"));
		if (player == null)
			return plugin.getConfig().getString("responses.target-offline");
		
		if (needpass)
			if (!checkPass(player.getUniqueId(), map.get("pass")))
				return plugin.getConfig().getString("responses.invalid-pass");
		
		if (!force)
			if (perPlayer) {
				// When both the global flag and the player's flag are off, the global response
				// wins.
				if (!isEnabled(player.getUniqueId()) || !isEnabled())
					if (!isEnabled())
						return plugin.getConfig().getString("responses.redemptions-disabled-globally");
					else
						return plugin.getConfig().getString("responses.redemptions-disabled-for-player");
			} else if (!isEnabled())
				return plugin.getConfig().getString("responses.redemptions-disabled-globally");
		
		ConfigurationSection section = plugin.getConfig().getConfigurationSection("redemptions." + redemption);
		if(section == null)
			return plugin.getConfig().getString("responses.no-such-redemption");
		
		// Remaining seconds come from the stamp that isCooldown checks: the target's own with
		// per-player cooldowns, else the global one. With a 60 s cooldown last used 15 s ago, this
		// is (stamp + 60000 - now) / 1000 = 45.
		String stamp = plugin.getConfig().getBoolean("options.per-player-cooldown") ? "users." + player.getUniqueId() + ".cooldown." : "global.cooldown.";
		int timeleft = (int) (data.getLong(stamp + redemption, 0) + 1000 * plugin.getConfig().getInt("redemptions." + redemption + ".cooldown") - System.currentTimeMillis()) / 1000;
		
		// options.disable-cooldowns lets every call through; timeleft is computed beforehand so
		// the response can show the seconds left in place of %s.
		if (!force && isCooldown(redemption, player) && !plugin.getConfig().getBoolean("options.disable-cooldowns", false))
			return plugin.getConfig().getString("responses.redemption-on-cooldown").replace("%s", timeleft + "s");
		
		// Both stamps are written whatever the per-player-cooldown setting, so either mode finds
		// the latest use.
		data.set("global.cooldown." + redemption, System.currentTimeMillis());
		data.set("users." + player.getUniqueId() + ".cooldown." + redemption, System.currentTimeMillis());
		
		//Actually execute the actions
		executeActions((List<List<Object>>) section.getList("execute"), player, map);
		
		// The returned message is the redemption's own message with %sender%, %player% and
		// %nickname% replaced.
		return replaceVariablesInMessage(section.getString("message"), map);
	}
	

	/**
	 * Without per-player passes one shared pass from the plugin config is compared; a null pass
	 * never matches because equals(null) is false.
	 */
	private boolean checkPass(UUID user, String pass) {
		if (!perPlayer)
			return plugin.getConfig().getString("pass", "").equals(pass);
		else {
			return data.getString("users." + user + ".pass", "").equals(pass);
		}
	}
	
	
	/**
	 * A stored global flag wins; otherwise options.on-by-default decides.
	 */
	public boolean isEnabled() {
		return data.getBoolean("global.enabled", plugin.getConfig().getBoolean("options.on-by-default"));
	}
	
	
	public void setEnabled(boolean value) {
		data.set("global.enabled", value);
	}
	
	
	/**
	 * Each entry is a list whose first element names the action, case-insensitively; elements are
	 * read by position and cast directly, so each entry must follow its action's layout. A
	 * trailing "everyone" applies the action to every online player, anything else to the target,
	 * and unknown actions are logged with the sender.
	 */
	@SuppressWarnings("deprecation")
	private void executeActions(List<List<Object>> actionlist, Player target, HashMap<String, String> map) {
		for (List<Object> actions : actionlist) {
			String action = (String) actions.get(0);
			if (action.equalsIgnoreCase("spawn")) {
				// Layout is [spawn, entity type, count, who].
				if(((String) actions.get(3)).equalsIgnoreCase("everyone"))
					for(Player player : Bukkit.getOnlinePlayers())
						spawn(EntityType.valueOf(((String) actions.get(1)).toUpperCase()), (int) actions.get(2), player);
				else
					spawn(EntityType.valueOf(((String) actions.get(1)).toUpperCase()), (int) actions.get(2), target);
			} else if (action.equalsIgnoreCase("item")) {
				if (((String) actions.get(1)).equalsIgnoreCase("give")) {
					// Five elements mean [item, give, material, amount, who], e.g. [item, give,
					// diamond, 3, player]; four mean [item, give, saved item name, who] taken from
					// saved-items.
					if (actions.size() >= 5)
						if (((String) actions.get(4)).equalsIgnoreCase("everyone"))
							for (Player player : Bukkit.getOnlinePlayers())
								give(new ItemStack(Material.getMaterial(((String) actions.get(2)).toUpperCase()), (int) actions.get(3)), player);
						else
							give(new ItemStack(Material.getMaterial(((String) actions.get(2)).toUpperCase()), (int) actions.get(3)), target);
					else if (((String) actions.get(3)).equalsIgnoreCase("everyone"))
						for (Player player : Bukkit.getOnlinePlayers())
							give(plugin.getConfig().getItemStack("saved-items." + actions.get(2)), player);
					else
						give(plugin.getConfig().getItemStack("saved-items." + actions.get(2)), target);
				} else if (((String) actions.get(1)).equalsIgnoreCase("take"))
					if(actions.get(3) instanceof String && ((String) actions.get(3)).equalsIgnoreCase("all")) {
						// Layout is [item, take, material, "all" or amount, who]; "all" is passed
						// on as the amount -1.
						if(((String) actions.get(4)).equalsIgnoreCase("everyone"))
							for (Player player : Bukkit.getOnlinePlayers())
								take(((String) actions.get(2)).toUpperCase(), -1, player);
						else
							take(((String) actions.get(2)).toUpperCase(), -1, target);
					} else
						if(((String) actions.get(4)).equalsIgnoreCase("everyone"))
							for (Player player : Bukkit.getOnlinePlayers())
								take(((String) actions.get(2)).toUpperCase(), (int) actions.get(3), player);
						else
							take(((String) actions.get(2)).toUpperCase(), (int) actions.get(3), target);
			} else if (action.equalsIgnoreCase("sound")) {
				if(((String) actions.get(2)).equalsIgnoreCase("everyone"))
					for(Player player : Bukkit.getOnlinePlayers())
						sound(Sound.valueOf(((String) actions.get(1)).toUpperCase()), player);
				else
					sound(Sound.valueOf(((String) actions.get(1)).toUpperCase()), target);
			} else if (action.equalsIgnoreCase("clear")) {
				String slots = (String) actions.get(1);
				// "inventory" maps to scope 2, "hotbar" to 1, and any other word to 0, the main
				// hand.
				int scope = slots.equalsIgnoreCase("inventory") ? 2 : slots.equalsIgnoreCase("hotbar") ? 1 : 0;
				// A fourth element names a saved item to fill the slots with; without it the slots
				// are set to air.
				if(actions.size() >= 4)
					if(((String) actions.get(2)).equalsIgnoreCase("everyone"))
						for(Player player : Bukkit.getOnlinePlayers())
							clear(scope, player, plugin.getConfig().getItemStack("saved-items." + actions.get(3)));
					else
						clear(scope, target, plugin.getConfig().getItemStack("saved-items." + actions.get(3)));
				else
					if(((String) actions.get(2)).equalsIgnoreCase("everyone"))
						for(Player player : Bukkit.getOnlinePlayers())
							clear(scope, player, new ItemStack(Material.AIR));
					else
						clear(scope, target, new ItemStack(Material.AIR));
			} else if (action.equalsIgnoreCase("drop")) {
				// Layout is [drop, slots, who, velocity]; the velocity goes through a string so
				// both integer and decimal YAML values parse as a float.
				String slots = (String) actions.get(1);
				int scope = slots.equalsIgnoreCase("inventory") ? 2 : slots.equalsIgnoreCase("hotbar") ? 1 : 0;
				if(((String) actions.get(2)).equalsIgnoreCase("everyone"))
					for(Player player : Bukkit.getOnlinePlayers())
						drop(scope, player, Float.valueOf(String.valueOf(actions.get(3))));
				else
					drop(scope, target, Float.valueOf(String.valueOf(actions.get(3))));
			} else if (action.equalsIgnoreCase("title") || action.equalsIgnoreCase("subtitle") || action.equalsIgnoreCase("actionbar")) {
				// Layout is [title|subtitle|actionbar, text, who], with placeholders filled before
				// sending.
				if(((String) actions.get(2)).equalsIgnoreCase("everyone"))
					for(Player player : Bukkit.getOnlinePlayers())
						title(replaceVariablesInMessage((String) actions.get(1), map), player, action);
				else
					title(replaceVariablesInMessage((String) actions.get(1), map), target, action);
			} else if(action.equalsIgnoreCase("message")) {
				if(((String) actions.get(2)).equalsIgnoreCase("everyone"))
					Bukkit.broadcastMessage(replaceVariablesInMessage((String) actions.get(1), map));
				else
					target.sendMessage(replaceVariablesInMessage((String) actions.get(1), map));
			} else if(action.equalsIgnoreCase("damage")) {
				// Layout is [damage, "kill" or integer amount, who]; both forms run one tick
				// later.
				if(actions.get(1) instanceof String && ((String) actions.get(1)).equalsIgnoreCase("kill")) {
					if(((String) actions.get(2)).equalsIgnoreCase("everyone"))
						for(Player player : Bukkit.getOnlinePlayers())
							Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, () -> player.setHealth(0), 1);
					else
						Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, () -> target.setHealth(0), 1);
				} else
					if(((String) actions.get(2)).equalsIgnoreCase("everyone"))
						for(Player player : Bukkit.getOnlinePlayers())
							Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, () -> player.damage((int) actions.get(1)), 1);
					else
						Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, () -> target.damage((int) actions.get(1)), 1);
			} else if(action.equalsIgnoreCase("stat")) {
				// Layout is [stat, health|hunger, value, who]; any other stat name does nothing.
				if(((String) actions.get(1)).equalsIgnoreCase("health")) {
					if(((String) actions.get(3)).equalsIgnoreCase("everyone"))
						for(Player player : Bukkit.getOnlinePlayers())
							Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, () -> player.setHealth((int) actions.get(2)), 1);
					else
						Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, () -> target.setHealth((int) actions.get(2)), 1);
				} else if(((String) actions.get(1)).equalsIgnoreCase("hunger")) {
					if(((String) actions.get(3)).equalsIgnoreCase("everyone"))
						for(Player player : Bukkit.getOnlinePlayers())
							Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, () -> player.setFoodLevel((int) actions.get(2)), 1);
					else
						Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, () -> target.setFoodLevel((int) actions.get(2)), 1);
				}
			} else if(action.equalsIgnoreCase("command")) {
				// Runs as the console one tick later, with whitespace stripped from the
				// substituted values.
				Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, () -> Bukkit.getServer().dispatchCommand(Bukkit.getServer().getConsoleSender(), replaceVariablesInCommand((String) actions.get(1), map)), 1);
			} else 
				plugin.getLogger().warning("Problem executing action: " + actions.toString() + " (sent by " + map.get("sender") + ")");
			
		}
	}


	/**
	 * When firstEmpty returns -1 the inventory has no empty slot, so the stack is dropped at the
	 * player's feet instead.
	 */
	private void give(ItemStack item, Player player) {
		if (player.getInventory().firstEmpty() == -1)
			player.getWorld().dropItem(player.getLocation(), item);
		else
			player.getInventory().addItem(item);
	}
	
	
	/**
	 * %player% and, when no nickname is given, %nickname% both become the target name.
	 */
	private String replaceVariablesInMessage(String message, HashMap<String, String> variables) {
		message = message.replace("%sender%", variables.get("sender")).replace("%player%", variables.get("target"));
		if(variables.containsKey("nickname"))
			message = message.replace("%nickname%", variables.get("nickname"));
		else
			message = message.replace("%nickname%", variables.get("target"));
		return message;
	}
	
	
	private String replaceVariablesInCommand(String command, HashMap<String, String> variables) {
		// Builds a new map so the caller's values stay untouched; removing whitespace keeps a
		// value like "Some Name" as the single word "SomeName".
		HashMap<String, String> arguments = new HashMap<>();
		for (Map.Entry<String, String> entry : variables.entrySet())
			arguments.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().replaceAll("\\s+", ""));
		return replaceVariablesInMessage(command, arguments);
	}
	
	
	/**
	 * Runs one tick later and matches stacks by enum name against the upper-cased item; amount -1
	 * empties every matching stack.
	 */
	private void take(String item, int amount, Player player) {
		Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, () -> {
			if (amount == -1)
				for (ItemStack i : player.getInventory().getContents())
					if (i != null && i.getType().toString().equals(item))
						i.setAmount(0);
					else
						;
			else {
				// Stacks are drained in inventory order: taking 10 from stacks of 4 and 16 empties
				// the first, leaves 6 to take, and cuts the second to 10.
				int remaining = amount;
				for (ItemStack i : player.getInventory().getContents()) {
					if (i != null) {
						// Returning ends the scheduled task once the amount has been removed.
						if (remaining <= 0)
							return;
						if (i.getType().toString().equals(item))
							if (i.getAmount() > remaining) {
								i.setAmount(i.getAmount() - remaining);
								return;
							} else {
								remaining -= i.getAmount();
								i.setAmount(0);
							}
					}
				}
			}
		}, 1);
	}
	
	
	/**
	 * Titles fade in for 5 ticks, stay 35 and fade out over 10; an unknown type sends nothing.
	 */
	private void title(String message, Player player, String type) {
		if(type.equalsIgnoreCase("actionbar"))
			player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(message));
		else if(type.equalsIgnoreCase("subtitle"))
			player.sendTitle(null, message, 5, 35, 10);
		else if(type.equalsIgnoreCase("title"))
			player.sendTitle(message, null, 5, 35, 10);
	}

	
	/**
	 * Scope 1 covers hotbar slots 0 to 8; scope 2 covers slots 0 to 40, which includes armor and
	 * off-hand slots in Bukkit's player inventory.
	 */
	private void clear(int scope, Player player, ItemStack item) {
		if(scope == 0)
			player.getInventory().setItemInMainHand(item);
		else if(scope == 1) 
			for(int i = 0; i < 9; i++)
				player.getInventory().setItem(i, item);
		else if(scope == 2) 
			for(int i = 0; i < 41; i ++)
				player.getInventory().setItem(i, item);
	}
	
	
	@SuppressWarnings("deprecation")
	private void drop(int scope, Player player, float velocity) {
		// Deferred one tick; every dropped item appears 1.2 blocks above the player's location,
		// cannot be picked up for 40 ticks and flies along the look direction scaled by velocity.
		Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, () -> {
			int max = 0;
			// An empty main hand drops nothing.
			if(scope == 0) {
				if(player.getInventory().getItemInMainHand().getType().equals(Material.AIR))
					return;
				Item dropped = player.getWorld().dropItem(player.getLocation().add(0, 1.2, 0), player.getInventory().getItemInMainHand().clone()); 
				player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
				dropped.setPickupDelay(40);
				Vector vector = player.getLocation().getDirection();
				dropped.setVelocity(vector.setY(vector.getY()).multiply(velocity));
				return;
			} else if(scope == 1)
				max = 9;
			else if(scope == 2)
				max = 41;
			// Each slot is cloned before its stack is zeroed, so the dropped copy keeps the
			// original amount.
			for(int i = 0; i < max; i++)
				if(player.getInventory().getItem(i) == null)
					;
				else {
					ItemStack item = player.getInventory().getItem(i).clone();
					if(item.getType().equals(Material.AIR))
							continue; //Target slot has air, skip it
					Item dropped = player.getWorld().dropItem(player.getLocation().add(0, 1.2, 0), item); 
					player.getInventory().getItem(i).setAmount(0);
					dropped.setPickupDelay(40);
					Vector vector = player.getLocation().getDirection();
					dropped.setVelocity(vector.setY(vector.getY()).multiply(velocity));
				}
		}, 1);
	}


	/**
	 * Plays at volume 10 and normal pitch, heard only by this player.
	 */
	private void sound(Sound sound, Player player) {
		player.playSound(player.getLocation(), sound, 10, 1);
	}


	/**
	 * Each entity is scheduled as its own task one tick later at the player's location; a count of
	 * zero or less spawns nothing.
	 */
	private void spawn(EntityType entity, int amount, Player player) {
		for(int i = 1; i <= amount; i++)
			Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, () -> player.getWorld().spawnEntity(player.getLocation(), entity, true), 1);
	}

}
