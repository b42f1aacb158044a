/*
 * Starts the plug-in's HTTP listener as soon as this object is built, on the port read from the
 * plug-in config, and keeps the thread so close() can stop it. With debug on, log lines carry a
 * random id for this instance.
 */
package velnelor.chatredemptions.CRHTTPStuff;

import velnelor.chatredemptions.ChatRedemptions;

import java.io.IOException;
import java.util.UUID;

public class CRHttpServer {
    ChatRedemptions plugin;
    int port;
    boolean debug;
    UUID debugid;
    CRServerListenerThread serverListenerThread;

    public CRHttpServer(ChatRedemptions plugin) {
        this.plugin = plugin;
        this.port = plugin.getConfig().getInt("port");
        debug = plugin.getConfig().getBoolean("debug", false);
        if(debug) {
            debugid = UUID.randomUUID();
            plugin.getLogger().info("[" + debugid + "] Initializing CRHttpServer...");
        }
        try {
            // The listener binds its port in its own constructor, so a port already in use throws
            // here, start() is skipped and the field stays null.
            serverListenerThread = new CRServerListenerThread(port, plugin, debug);
            serverListenerThread.start();
            if(debug) plugin.getLogger().info("[" + debugid + "] ServerListenerThread started...");
        } catch(IOException e) {
            e.printStackTrace();
            if(debug) plugin.getLogger().warning("[" + debugid + "] ServerListenerThread failed...");
        }
    }

    /** Closes the listening port, which ends the listener thread; called when the plug-in is disabled. */
    public void close() {
        if(serverListenerThread != null) serverListenerThread.close();
    }
}
