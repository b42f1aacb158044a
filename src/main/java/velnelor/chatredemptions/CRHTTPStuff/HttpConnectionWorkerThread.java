/*
 * Serves one HTTP connection. It reads the raw request until the client goes quiet and takes the
 * query string after /redeem. It parses that string into a parameter map and asks the plug-in's
 * parser to run the redemption. The parser's text, or a configured error text, becomes the body of
 * a single response, after which the streams and the socket are closed.
 */
package velnelor.chatredemptions.CRHTTPStuff;

import velnelor.chatredemptions.ChatRedemptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Logger;

public class HttpConnectionWorkerThread extends Thread {
    private Logger logger;
    private Socket socket;
    private ChatRedemptions plugin;
    boolean debug;
    UUID debugid;

    public HttpConnectionWorkerThread(Socket socket, ChatRedemptions plugin, boolean debug) {
        this.socket = socket;
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.debug = debug;
        if(debug) debugid = UUID.randomUUID();
    }

    @Override
    public void run() {
        InputStream input = null;
        OutputStream output = null;

        try {
            if(debug) logger.info("[" + debugid + "] Connected.");

            input = socket.getInputStream();
            output = socket.getOutputStream();

            String html = null;
            String request = "";

            // The short timeout ends the read once the client stops sending.
            socket.setSoTimeout(100);

            try {
                int b;
                if(debug) logger.info("[" + debugid + "] Reading request.");
                // Each byte becomes one char, so a multi-byte UTF-8 character arrives as several
                // chars; the loop ends at end of stream or when the 100 ms timeout fires.
                while((b = input.read()) >= 0) {
                    request += (char) b;
                }
            } catch(SocketTimeoutException e) {
                if(debug) logger.info("[" + debugid + "] Reading done or timed out.");
            }

            String raw = "";
            try {
                // For "GET /redeem?sender=a&target=b HTTP/1.1" this keeps
                // "/redeem?sender=a&target=b", and substring(8) drops "/redeem" plus the next
                // character, leaving "sender=a&target=b". A missing "/redeem", a missing " HTTP",
                // " HTTP" before "/redeem", or nothing after "/redeem" each throw and select the
                // missing-arguments text.
                request = request.substring(request.indexOf("/redeem"), request.indexOf(" HTTP"));
                raw = request.substring(8);
                if(debug) logger.info("[" + debugid + "] Request: " + request);
            } catch(StringIndexOutOfBoundsException e) {
                html = plugin.getConfig().getString("responses.missing-arguments");
                if(debug) logger.info("[" + debugid + "] Failed: missing arguments (1)");
            }

            HashMap<String, String> parameters = getParameters(raw);

            // html is non-null here only after the missing-arguments branch, which skips the
            // parser; otherwise a null from the parser, as with empty parameters, falls back to
            // the invalid-arguments text.
            String replacedHTML = html;
            if(html == null) {
                replacedHTML = makeAppropriateRequest(parameters);
            }
            if(replacedHTML == null) {
                html = plugin.getConfig().getString("responses.invalid-arguments");
            } else {
                html = replacedHTML;
            }

            String CRLF  = "\r\n";

            // Reached only when the chosen configured text is null.
            if(html == null)
                html = "Something went horribly wrong.";

            // Every outcome, errors included, is sent with status 200; the header lets pages from
            // any origin read the body.
            String response = "HTTP/1.1 200 OK" + CRLF + "Access-Control-Allow-Origin: *" + CRLF + CRLF + html + CRLF;

            output.write(response.getBytes());
            if(debug) logger.info("[" + debugid + "] Response sent: " + html);
        } catch(IOException e) {
            logger.warning("Problem with communication: " + e);
        } finally {
            if(input != null) {
                try {
                    input.close();
                } catch(IOException e) {
                    if(debug) logger.warning("[" + debugid + "] Failed to close input.");
                }
            }
            if(output != null) {
                try {
                    output.close();
                } catch(IOException e) {
                    if(debug) logger.warning("[" + debugid + "] Failed to close output.");
                }
            }
            if(socket != null) {
                try {
                    socket.close();
                } catch(IOException e) {
                    if(debug) logger.warning("[" + debugid + "] Failed to close socket.");
                }
            }
        }
    }

    /**
     * Splits the query on "&" and each part on "=", decoding only the value as UTF-8;
     * "target=Steve&sender=Bob%20X" gives {target=Steve, sender=Bob X}. An empty input gives an
     * empty map, and a repeated key keeps its last value.
     */
    private HashMap<String, String> getParameters(String raw) {
        HashMap<String, String> parameters = new HashMap<String, String>();

        if(debug) logger.info("[" + debugid + "] Checking parameters...");
        if(raw.length() <= 0) {
            return parameters;
        }

        if(debug) logger.info("[" + debugid + "] Parameters are not empty. Checking them all now.");
        for(String parameter : raw.split("&")) {
            if(debug) logger.info("[" + debugid + "] Checking: " + parameter);

            if(parameter.length() == 0)
                continue;
            // For "a=b=c" the split has three parts and only "b" is kept as the value.
            String[] split = parameter.split("=");
            // A parameter without a value counts as absent.
            if(split.length < 2)
                continue;
            parameters.put(split[0], URLDecoder.decode(split[1], StandardCharsets.UTF_8));
            if(debug) logger.info("[" + debugid + "] Added to map: " + parameter);
        }

        if(debug) logger.info("[" + debugid + "] Parameters as map (" + parameters.size() + "): " + parameters.toString());

        return parameters;
    }

    /**
     * Returns the parser's result only when "redemption" names a redemption the parser accepts and
     * both "target" and "sender" are present; the whole map is passed on, so the parser can read
     * other parameters too. Every other case returns null.
     */
    private String makeAppropriateRequest(HashMap<String, String> parameters) {
        if(debug) logger.info("[" + debugid + "] Making appropriate request...");
        if(parameters.containsKey("redemption")) {
            if(plugin.getParser().isValid(parameters.get("redemption"))) {
                if(debug) logger.info("[" + debugid + "] Redemption found.");
                if(parameters.containsKey("target") && parameters.containsKey("sender")) {
                    if(debug) logger.info("[" + debugid + "] Target and sender found.");
                    return plugin.getParser().executeRedemption(parameters.get("redemption"), parameters, false, true);
                }
            }
        }
        if(debug) logger.info("[" + debugid + "] Ended with a null.");
        return null;
    }
}
