package com.eldaren.myflightinfo;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/*
The tests' own server on this machine, in place of flightinfo.example, which can't be reached: every https
request is sent to it (a stream handler factory, set once per JVM), and it keeps each as "path?query body".
 */

final class FlightServer implements AutoCloseable {

    final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private final HttpServer server;

    FlightServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("flightserver.port", "" + server.getAddress().getPort());
        try {
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http://127.0.0.1:" + System.getProperty("flightserver.port") + url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier test: it reads the port anew at each request
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
