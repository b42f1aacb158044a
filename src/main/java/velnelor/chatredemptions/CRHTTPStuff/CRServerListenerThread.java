/*
 * Owns the server socket and hands each accepted connection to a new HttpConnectionWorkerThread,
 * so requests are served concurrently while this thread goes back to accepting. The port is bound
 * in the constructor, before start(), so binding errors reach the caller; close(), called from
 * another thread, ends the accept loop.
 */
package velnelor.chatredemptions.CRHTTPStuff;

import velnelor.chatredemptions.ChatRedemptions;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;
import java.util.logging.Logger;

public class CRServerListenerThread extends Thread {
    private int port;
    private ServerSocket serverSocket;
    ChatRedemptions plugin;
    Logger logger;
    boolean debug;
    UUID debugid;

    public CRServerListenerThread(int port, ChatRedemptions plugin, boolean debug) throws IOException {
        this.port = port;
        this.serverSocket = new ServerSocket(this.port);
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.debug = debug;
        if(debug) debugid = UUID.randomUUID();

        logger.info("Now accepting connections.");
    }

    @Override
    public void run() {
        try {
            if(debug) logger.info("[" + debugid + "] Initializing CRServerListenerThread...");
            // accept() blocks until a client connects; closing the socket from close() makes it
            // throw, which is how the loop is left.
            while(serverSocket.isBound() && !serverSocket.isClosed()) {
                Socket socket = serverSocket.accept();

                if(debug) logger.info("[" + debugid + "] Accepted connection.");

                HttpConnectionWorkerThread workerThread = new HttpConnectionWorkerThread(socket, plugin, this.debug);
                workerThread.start();
            }
        } catch(IOException e) {
            // An exception after close() is the expected way out, so a warning is logged only
            // while the socket is still open.
            if(!serverSocket.isClosed()) logger.warning("Problem with setting socket: " + e);
        } finally {
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e){}
            }
        }
    }

    public void close() {
        try {
            serverSocket.close();
        } catch (IOException e){}
    }
}
