/*
 * Handles the chatredemptions command by matching the first argument against the reload, test,
 * toggle and global-toggle subcommands, each gated by its own permission. The see, generate and
 * delete pass subcommands are matched only while the parser is in per-player mode. Any input that
 * matches nothing, including no arguments at all, falls through to a help listing filtered by the
 * sender's permissions, followed by the global status and, for players in per-player mode, their
 * own status. All redemption state lives in the plugin's parser, which is fetched again on every
 * use. Player senders get passes as clickable copy components, while other senders get plain text.
 */
package velnelor.chatredemptions;

import java.util.HashMap;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CRMainCommand implements CommandExecutor {
    /**
     * Only the plugin reference is kept. The parser is looked up through getParser() each time a
     * command runs, so a parser that the plugin creates after this object is built is still the
     * one used.
     */
    ChatRedemptions plugin;

    /**
     * Building the object also registers it as the executor for the chatredemptions command, so
     * constructing it is all the wiring the command needs.
     */
    public CRMainCommand(ChatRedemptions plugin)
    {
        this.plugin = plugin;
        plugin.getCommand("chatredemptions").setExecutor(this);
    }

    /**
     * Every path returns true, so Bukkit never prints the plugin.yml usage text. Missing or
     * unknown subcommands are answered by the help block at the end instead.
     */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
    {
        if (args.length > 0)
        {
            if (args[0].equalsIgnoreCase("reload"))
            {
                if (! sender.hasPermission("chatredemptions.reload"))
                {
                    sender.sendMessage("§cYou don't have permission to reload redemptions.");
                }
                else
                {
                    plugin.reload(true);
                    sender.sendMessage("§aReloaded the configuration.");
                }
                return true;
            }
            if (args[0].equalsIgnoreCase("test"))
            {
                if (! sender.hasPermission("chatredemptions.test"))
                {
                    sender.sendMessage("§cYou don't have permission to test redemptions.");
                }
                else
                {
                    if (args.length > 1)
                    {
                        // A player sender defaults to being its own target, but any other sender
                        // must name an online player in the third argument. For example, "test
                        // foo" from the console is rejected, while "test foo Steve" goes ahead
                        // when Steve is online.
                        if (!(sender instanceof Player) && ((args.length < 3) || (Bukkit.getPlayer(args[2]) == null)))
                        {
                            sender.sendMessage("You must specify a valid target.");
                            return true;
                        }
                        // Target and sender both default to the command sender's name, and the
                        // third and fourth arguments override them unless they are "-f". For
                        // example, "test foo Alex -f" sets the target to Alex, keeps the sender as
                        // the caller and forces the redemption. A player's chosen target name is
                        // passed on without an online check.
                        HashMap<String, String> params = new HashMap<>();
                        params.put("target", sender.getName());
                        params.put("sender", sender.getName());
                        if (args.length >= 3 && !args[2].equalsIgnoreCase("-f"))
                        {
                            params.put("target", args[2]);
                        }
                        if (args.length >= 4 && !args[3].equalsIgnoreCase("-f"))
                        {
                            params.put("sender", args[3]);
                        }
                        // A trailing -f forces the redemption past cooldowns and toggles.
                        sender.sendMessage(plugin.getParser().executeRedemption(args[1], params, args[args.length - 1].equalsIgnoreCase("-f"), false));
                    }
                    else
                    {
                        sender.sendMessage("Remember to type a redemption.");
                    }
                }
                return true;
            }
            if (args[0].equalsIgnoreCase("toggle"))
            {
                // The permission needed depends on the mode: per-player mode needs
                // chatredemptions.toggle, while global mode needs chatredemptions.toggleglobal. In
                // global mode, "toggle" therefore behaves the same as "toggleglobal".
                if ((!plugin.getParser().isPerPlayer() && ! sender.hasPermission("chatredemptions.toggleglobal")) || (plugin.getParser().isPerPlayer() && ! sender.hasPermission("chatredemptions.toggle")))
                {
                    sender.sendMessage("§cYou don't have permission to toggle redemptions.");
                    return true;
                }
                if (plugin.getParser().isPerPlayer())
                {
                    // A named player is used only with the .others permission. Without it, args[1]
                    // is ignored and a player toggles itself, so "toggle Alex" from a plain player
                    // toggles the caller. Other senders must have both the name and the
                    // permission.
                    if (args.length > 1 && sender.hasPermission("chatredemptions.toggle.others"))
                    {
                        toggleIndividualRedemptions(sender, args[1]);
                    }
                    else if (sender instanceof Player)
                    {
                        toggleIndividualRedemptions(sender, sender.getName());
                    }
                    else
                    {
                        sender.sendMessage("You must specify a player.");
                        return true;
                    }
                }
                else
                {
                    toggleGlobalRedemptions(sender);
                }
                return true;
            }
            // These aliases flip the global switch in either mode, which gives per-player servers
            // a way to reach the global flag.
            if (args[0].equalsIgnoreCase("toggleglobal") || args[0].equalsIgnoreCase("global"))
            {
                if (! sender.hasPermission("chatredemptions.toggleglobal"))
                {
                    sender.sendMessage("§cYou don't have permission to toggle redemptions.");
                }
                else
                {
                    toggleGlobalRedemptions(sender);
                }
                return true;
            }
            // Pass subcommands exist only in per-player mode. In global mode "see", "generate" and
            // "delete" fall through to the help listing.
            if (plugin.getParser().isPerPlayer())
            {
                if (args[0].equalsIgnoreCase("pass") || args[0].equalsIgnoreCase("current") || args[0].equalsIgnoreCase("see"))
                {
                    if (!sender.hasPermission("chatredemptions.see"))
                    {
                        sender.sendMessage("§cYou don't have permission to see passes.");
                    }
                    else
                    {
                        // As with toggle, args[1] selects another player only with the .others
                        // permission. Without it, a player sender silently gets its own pass. The
                        // named player must be online, because passes are keyed by the online
                        // player's UUID.
                        if (args.length > 1 && sender.hasPermission("chatredemptions.see.others"))
                        {
                            if (Bukkit.getPlayer(args[1]) != null)
                            {
                                seePass(sender, Bukkit.getPlayer(args[1]));
                            }
                            else
                            {
                                sender.sendMessage("This is not a valid online player.");
                            }
                        }
                        else if (sender instanceof Player)
                        {
                            seePass(sender, (Player) sender);
                        }
                        else
                        {
                            sender.sendMessage("You must specify a player.");
                        }
                    }
                    return true;
                }
                if (args[0].equalsIgnoreCase("reset") || args[0].equalsIgnoreCase("generate"))
                {
                    if (!sender.hasPermission("chatredemptions.generate"))
                    {
                        sender.sendMessage("§cYou don't have permission to generate passes.");
                    }
                    else
                    {
                        // "reset" is an alias that, like "generate", asks the parser for a fresh
                        // pass. The same others-permission and online-player rules as for "see"
                        // apply.
                        if (args.length > 1 && sender.hasPermission("chatredemptions.generate.others"))
                        {
                            if (Bukkit.getPlayer(args[1]) != null)
                            {
                                generatePass(sender, Bukkit.getPlayer(args[1]));
                            }
                            else
                            {
                                sender.sendMessage("This is not a valid online player.");
                            }
                        }
                        else if (sender instanceof Player)
                        {
                            generatePass(sender, (Player) sender);
                        }
                        else
                        {
                            sender.sendMessage("You must specify a player.");
                        }
                    }
                    return true;
                }
                if (args[0].equalsIgnoreCase("delete") || args[0].equalsIgnoreCase("remove"))
                {
                    if (!sender.hasPermission("chatredemptions.delete"))
                    {
                        sender.sendMessage("§cYou don't have permission to delete passes.");
                    }
                    else
                    {
                        // Deleting a pass also switches redemptions off for that player; see
                        // deletePass.
                        if (args.length > 1 && sender.hasPermission("chatredemptions.delete.others"))
                        {
                            if (Bukkit.getPlayer(args[1]) != null)
                            {
                                deletePass(sender, Bukkit.getPlayer(args[1]));
                            }
                            else
                            {
                                sender.sendMessage("This is not a valid online player.");
                            }
                        }
                        else if (sender instanceof Player)
                        {
                            deletePass(sender, (Player) sender);
                        }
                        else
                        {
                            sender.sendMessage("You must specify a player.");
                        }
                    }
                    return true;
                }
            }
        }
        // This is reached with no arguments, an unknown subcommand, or a pass subcommand in global
        // mode. Only the lines the sender is permitted to use are shown.
        sender.sendMessage("It seems like you're a bit lost in all these commands. Here is some help:");
        // The per-player toggle line is shown only in per-player mode. In global mode, the
        // "toggle" entry appears under the toggleglobal permission instead, matching the
        // permission check used when dispatching toggle.
        if (sender.hasPermission("chatredemptions.toggle") && plugin.getParser().isPerPlayer())
        {
            if (sender.hasPermission("chatredemptions.toggle.others"))
            {
                sender.sendMessage("§c/" + label + " toggle §7[player] §8- §fToggle redemptions for yourself or someone else.");
            }
            else
            {
                sender.sendMessage("§c/" + label + " toggle §8- §fToggle redemptions for yourself.");
            }
        }
        if (sender.hasPermission("chatredemptions.toggleglobal"))
        {
            // The global toggle is advertised under whichever subcommand name reaches it in the
            // current mode.
            if (!plugin.getParser().isPerPlayer())
            {
                sender.sendMessage("§c/" + label + " toggle §8- §fToggle redemptions globally.");
            }
            else
            {
                sender.sendMessage("§c/" + label + " toggleglobal §8- §fToggle redemptions globally.");
            }
        }
        if (sender.hasPermission("chatredemptions.reload"))
        {
            sender.sendMessage("§c/" + label + " reload §8- §fReload the plugin");
        }
        if (sender.hasPermission("chatredemptions.test"))
        {
            sender.sendMessage("§c/" + label + " test §7[redemption] [target] [sender] [-f] §8- §fTest a redemption (use -f to override cooldowns/toggles).");
        }
        if (plugin.getParser().isPerPlayer() && sender.hasPermission("chatredemptions.generate"))
        {
            if (sender.hasPermission("chatredemptions.generate.others"))
            {
                sender.sendMessage("§c/" + label + " generate §7[player] §8- §fGenerate a new pass for yourself or another player.");
            }
            else
            {
                sender.sendMessage("§c/" + label + " generate §8- §fGenerate a new pass for yourself.");
            }
        }
        if (plugin.getParser().isPerPlayer() && sender.hasPermission("chatredemptions.see"))
        {
            if (sender.hasPermission("chatredemptions.see.others"))
            {
                sender.sendMessage("§c/" + label + " see §7[player] §8- §fSee the current pass for yourself or another player.");
            }
            else
            {
                sender.sendMessage("§c/" + label + " see §8- §fSee the current pass for yourself.");
            }
        }
        if (plugin.getParser().isPerPlayer() && sender.hasPermission("chatredemptions.delete"))
        {
            if (sender.hasPermission("chatredemptions.delete.others"))
            {
                sender.sendMessage("§c/" + label + " delete §7[player] §8- §fDelete the current pass for yourself or another player.");
            }
            else
            {
                sender.sendMessage("§c/" + label + " delete §8- §fDelete the current pass for yourself.");
            }
        }
        if (plugin.getParser().isEnabled())
        {
            sender.sendMessage("§aChatRedemptions is currently enabled globally.");
        }
        else
        {
            sender.sendMessage("§cChatRedemptions is currently disabled globally.");
        }
        // The personal status needs a UUID, so it is shown only to players, and only when
        // per-player mode is on.
        if (sender instanceof Player && plugin.getParser().isPerPlayer())
        {
            if (plugin.getParser().isEnabled(((Player) sender).getUniqueId()))
                sender.sendMessage("§aChatRedemptions is currently enabled for you.");
            else
                sender.sendMessage("§cChatRedemptions is currently disabled for you.");
        }
        return true;
    }

    /**
     * Reads the global flag and writes back its opposite, then reports the new state with a red
     * message for disabled and a green one for enabled.
     */
    private void toggleGlobalRedemptions(CommandSender sender)
    {
        if (plugin.getParser().isEnabled())
        {
            plugin.getParser().setEnabled(false);
            sender.sendMessage("§cChatRedemptions is now disabled globally.");
        }
        else
        {
            plugin.getParser().setEnabled(true);
            sender.sendMessage("§aChatRedemptions is now enabled globally.");
        }
    }

    /**
     * The name is resolved to an online player, and an offline or unknown name only produces a
     * message. Turning a player on also generates a pass when they have none, while turning them
     * off leaves any existing pass in place.
     */
    private void toggleIndividualRedemptions(CommandSender sender, String user)
    {
        Player player = Bukkit.getPlayer(user);
        if (player == null)
        {
            sender.sendMessage("This is not a valid online player.");
            return;
        }
        if (plugin.getParser().isEnabled(player.getUniqueId()))
        {
            plugin.getParser().setEnabled(player.getUniqueId(), false);
            sender.sendMessage("§cChatRedemptions is now disabled for " + player.getName() + ".");
        }
        else
        {
            plugin.getParser().setEnabled(player.getUniqueId(), true);
            sender.sendMessage("§aChatRedemptions is now enabled for " + player.getName() + ".");
            if (!plugin.getParser().hasPass(player.getUniqueId()))
            {
                sender.sendMessage("Generating a new pass since " + player.getName() + " doesn't have one...");
                generatePass(sender, player);
            }
        }
    }

    /**
     * The parser's generatePass is called exactly once in each branch, so one command creates one
     * pass. A player sender gets a green prefix with a clickable copy link, and any other sender
     * gets the pass's toString in plain text.
     */
    private void generatePass(CommandSender sender, Player player)
    {
        if (sender instanceof Player)
        {
            TextComponent message = new TextComponent("Generated a new pass for " + player.getName() + ": ");
            message.setColor(ChatColor.GREEN);
            message.addExtra(copyComponent(plugin.getParser().generatePass(player.getUniqueId()).toString()));
            sender.spigot().sendMessage(message);
        }
        else
        {
            sender.sendMessage("Generated new pass for " + player.getName() + ": " + plugin.getParser().generatePass(player.getUniqueId()).toString());
        }
    }

    /**
     * The pass is removed and the player is disabled. Toggling that player back on later finds no
     * pass and generates a new one.
     */
    private void deletePass(CommandSender sender, Player player)
    {
        plugin.getParser().deletePass(player.getUniqueId());
        plugin.getParser().setEnabled(player.getUniqueId(), false);
        sender.sendMessage("Deleted the pass for " + player.getName() + ".");
    }

    /**
     * hasPass is checked first so that getPass is only reached for a player who has a pass.
     */
    private void seePass(CommandSender sender, Player player)
    {
        if (!plugin.getParser().hasPass(player.getUniqueId()))
        {
            sender.sendMessage("As it turns out, " + player.getName() + " doesn't have a pass...");
            return;
        }
        if (sender instanceof Player)
        {
            TextComponent message = new TextComponent("Here is the current pass for " + player.getName() + ": ");
            message.setColor(ChatColor.GREEN);
            message.addExtra(copyComponent(plugin.getParser().getPass(player.getUniqueId()).toString()));
            sender.spigot().sendMessage(message);
        }
        else
        {
            sender.sendMessage("Current pass for " + player.getName() + ": " + plugin.getParser().getPass(player.getUniqueId()).toString());
        }
    }

    /**
     * Builds a "Click here to copy." component that puts the given text on the clicking player's
     * clipboard and shows a hover tooltip. White is set explicitly because components added as
     * extras inherit the parent's formatting, which here would be green.
     */
    private TextComponent copyComponent(String text)
    {
        TextComponent message = new TextComponent("Click here to copy.");
        message.setColor(ChatColor.WHITE);
        message.setClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, text));
        message.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("Copy to clipboard.").create()));
        return message;
    }
}
