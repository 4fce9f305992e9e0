package placeserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the place server, which can't be had here: a small HTTP server on the loopback
 * address, at a port the system picks, with its places in a data file (stubs/places.json). For a
 * posted scan it answers the place that shares the most BSSIDs with it, marked entered when the scan
 * holds at least half of that place's BSSIDs, or no place when none is shared.
 */
public class PlaceServer {
    private static final Gson gson = new Gson();

    static class Place {
        long loplatid;
        String name;
        String category_code;
        List<String> bssids;
        JsonObject advertisement;
    }

    public final HttpServer server;
    /** The address to give the engine. */
    public final String address;

    public PlaceServer(File data) throws IOException {
        List<Place> places = gson.fromJson(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8),
                new TypeToken<List<Place>>() {}.getType());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] answer;
            try {
                JsonObject request = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
                answer = answer(places, request).toString().getBytes(StandardCharsets.UTF_8);
            } catch (RuntimeException e) {
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        address = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    private static JsonObject answer(List<Place> places, JsonObject request) {
        Set<String> scan = new HashSet<>();
        for (JsonElement wifi : request.getAsJsonArray("scan")) {
            scan.add(wifi.getAsJsonObject().get("BSSID").getAsString());
        }
        Place best = null;
        int bestShared = 0;
        for (Place place : places) {
            int shared = 0;
            for (String bssid : place.bssids) {
                if (scan.contains(bssid)) {
                    shared++;
                }
            }
            if (shared > bestShared) {
                best = place;
                bestShared = shared;
            }
        }
        JsonObject answer = new JsonObject();
        if (best != null) {
            JsonObject place = gson.toJsonTree(best).getAsJsonObject();
            place.remove("bssids");
            place.addProperty("enter", bestShared * 2 >= best.bssids.size());
            answer.add("place", place);
        }
        return answer;
    }

    public void stop() {
        server.stop(0);
    }
}
