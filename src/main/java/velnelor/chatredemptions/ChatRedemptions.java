package velnelor.chatredemptions;

import velnelor.chatredemptions.CRHTTPStuff.CRHttpServer;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point: owns the config parser and starts the HTTP server and command handler.
 */
public final class ChatRedemptions extends JavaPlugin {
    private CRConfigParser parser;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        reloadConfig();
        // The server and command are built before the parser exists, so they must not call
        // getParser from their constructors.
        new CRHttpServer(this);
        new CRMainCommand(this);
        parser = new CRConfigParser(this);
    }

    public CRConfigParser getParser()
    {
        return parser;
    }

    /**
     * Re-reads config.yml from disk, then lets the parser rebuild from it; the flag is passed
     * straight to the parser's reload.
     */
    public void reload(boolean save)
    {
        reloadConfig();
        parser.reload(save);
    }

    @Override
    public void onDisable() {
        // Persists parser state on shutdown; this assumes onEnable got as far as creating the
        // parser.
        parser.save();
    }
}
