/*
 * Stand-in for Google's Sheets API v4, which can't be had here: it answers GET
 * /v4/spreadsheets/{id}/values/{range} with the rows of a sheet file (one row a line, cells split by
 * tabs) as that endpoint's JSON, reading the file again on each request. A missing file answers 404.
 */
package sheets;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SheetServer {

    private final HttpServer server;

    /** Serves sheet on 127.0.0.1 at a free port. */
    public SheetServer(Path sheet) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Any request here gets the file's rows whatever its method, spreadsheet id or key,
        // whereas the real API checks the key and the id.
        server.createContext("/v4/spreadsheets/", exchange -> answer(exchange, sheet));
        server.start();
    }

    /** The base address to hand to the app. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, Path sheet) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, Object> json = new LinkedHashMap<>();
        int status = 200;
        try {
            List<String[]> rows = new ArrayList<>();
            for (String line : Files.readAllLines(sheet, StandardCharsets.UTF_8)) {
                // Blank lines vanish here; the real API keeps empty rows inside the range.
                if (!line.isEmpty()) {
                    rows.add(line.split("\t"));
                }
            }
            json.put("range", path.substring(path.lastIndexOf('/') + 1));
            json.put("majorDimension", "ROWS");
            json.put("values", rows);
        } catch (NoSuchFileException e) {
            status = 404;
            json.put("error", Map.of("code", 404, "message", "Requested entity was not found.",
                    "status", "NOT_FOUND"));
        }
        byte[] body = new Gson().toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
