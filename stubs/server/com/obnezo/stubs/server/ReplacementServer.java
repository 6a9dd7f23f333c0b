/*
 * The replacement for the servers the app talks to, written for this project (stubs/server). The
 * real servers can't be had; this plain JDK program serves a small working replacement of each
 * under its own path root, with all state in memory.
 */
package com.obnezo.stubs.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One HTTP server on 127.0.0.1 with one context per replaced server: the messaging server under
 * {@link MessagingServer#ROOT}, the magic-word server under {@link MagicWordServer#ROOT}, the
 * YouTube search under {@link YoutubeServer#ROOT} and the places service under
 * {@link PlacesServer#ROOT}; the last two answer from the catalogue files in
 * {@link Catalogue#defaultDir()}. Another server is added by writing a {@link ServerPart} and
 * registering it in the constructor with {@link #addPart(ServerPart)}.
 * <p>
 * Tests start it in-process: {@code new ReplacementServer(0)} (0 picks a free port),
 * {@link #start()}, {@link #getPort()}, {@link #getMessagingServer()}, {@link #stop()}.
 */
public final class ReplacementServer {

    private final HttpServer server;
    private final ExecutorService executor;
    private final List<ServerPart> parts = new ArrayList<>();
    private final MessagingServer messagingServer = new MessagingServer();
    private final MagicWordServer magicWordServer = new MagicWordServer();
    private final YoutubeServer youtubeServer;
    private final PlacesServer placesServer;

    /**
     * Binds 127.0.0.1 at the port; requests are served once {@link #start()} ran.
     *
     * @param port the port, 0 for a free one
     * @throws IOException if the port can't be bound or a catalogue file can't be read
     */
    public ReplacementServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        addPart(messagingServer);
        addPart(magicWordServer);
        Path catalogue = Catalogue.defaultDir();
        youtubeServer = new YoutubeServer(catalogue);
        addPart(youtubeServer);
        placesServer = new PlacesServer(catalogue);
        addPart(placesServer);
    }

    /**
     * Serves the part under its root.
     */
    public void addPart(ServerPart part) {
        server.createContext(part.getRoot(), part);
        parts.add(part);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * @return the base URL of a part, e.g. http://127.0.0.1:8080/idtm
     */
    public String getUrl(ServerPart part) {
        return "http://127.0.0.1:" + getPort() + part.getRoot();
    }

    public MessagingServer getMessagingServer() {
        return messagingServer;
    }

    public MagicWordServer getMagicWordServer() {
        return magicWordServer;
    }

    public YoutubeServer getYoutubeServer() {
        return youtubeServer;
    }

    public PlacesServer getPlacesServer() {
        return placesServer;
    }

    /**
     * Usage: ReplacementServer PORT [mw:WORD=URL ...] [MSISDN=EXTERNALDATA ...]. Listens on
     * 127.0.0.1 at PORT; each further argument adds a magic word or sets the external data of a
     * number.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: ReplacementServer PORT [mw:WORD=URL ...] [MSISDN=EXTERNALDATA ...]");
            System.exit(2);
        }
        ReplacementServer rs = new ReplacementServer(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            if (MagicWordServer.applyArgument(rs.getMagicWordServer(), args[i])) {
                continue;
            }
            int eq = args[i].indexOf('=');
            if (eq <= 0) {
                System.err.println("Not MSISDN=EXTERNALDATA: " + args[i]);
                System.exit(2);
            }
            rs.getMessagingServer().setExternalData(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        rs.start();
        System.out.println("Replacement servers on 127.0.0.1:" + rs.getPort());
        for (ServerPart part : rs.parts) {
            System.out.println("  " + part.getClass().getSimpleName() + ": " + rs.getUrl(part));
        }
        System.out.println("Verification codes are printed here. Stop with Ctrl-C.");
    }
}
