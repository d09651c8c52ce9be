// Stands in for the wallpaper catalog server: serves a folder, where /download/X answers a JSON array of
// the URLs of the files in FOLDER/X/, sorted by name, and each of those URLs answers the file's bytes.
// Run: java stubs/CatalogServer.java FOLDER PORT
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.StringJoiner;

/**
 * Listens on the loopback address only and builds each listed URL from the request's Host header;
 * any other path, including a nested one under a layer folder, gets a 404 with "Not found".
 */
public class CatalogServer
{
    public static HttpServer start(File folder, int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            String[] parts = path.split("/");
            File file = new File(folder, path.replaceFirst("^/(download|files)/", ""));
            int status = 404;
            byte[] body = "Not found".getBytes(StandardCharsets.UTF_8);
            if (parts.length == 3 && parts[1].equals("download") && file.isDirectory())
            {
                File[] layers = file.listFiles();
                Arrays.sort(layers);
                StringJoiner urls = new StringJoiner(",", "[", "]");
                for (File layer : layers)
                {
                    urls.add("\"http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/" + parts[2] + "/" + layer.getName() + "\"");
                }
                status = 200;
                body = urls.toString().getBytes(StandardCharsets.UTF_8);
            }
            else if (parts.length == 4 && parts[1].equals("files") && file.isFile())
            {
                status = 200;
                body = Files.readAllBytes(file.toPath());
            }
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException
    {
        start(new File(args[0]), Integer.parseInt(args[1]));
    }
}
