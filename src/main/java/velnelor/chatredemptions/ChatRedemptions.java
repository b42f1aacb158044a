package velnelor.chatredemptions;

import velnelor.chatredemptions.CRHTTPStuff.CRHttpServer;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point: owns the config parser and starts the HTTP server and command handler.
 */
public final class ChatRedemptions extends JavaPlugin {
    private CRConfigParser parser;
    private CRHttpServer httpServer;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        reloadConfig();
        // The server and command are built before the parser exists, so they must not call
        // getParser from their constructors.
        httpServer = new CRHttpServer(this);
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
        // Frees the HTTP port, then persists parser state; either is skipped when onEnable failed
        // before creating it.
        if (httpServer != null) httpServer.close();
        if (parser != null) parser.save();
    }
}
