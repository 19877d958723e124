// Stand-in for the picture and ad server at www.pictures.example, which can't be had here.
// Run from the project's root: java stubs/PictureServer.java PORT
// It listens on 127.0.0.1:PORT; the emulator reaches it as its HTTP proxy (-Dhttp.proxyHost/-Dhttp.proxyPort).
//   pic_L.php?index=N  picture N of stubs/pictures (N.png or N.jpg), 404 when there is none
//   ad.php?index=N     ad N modulo the ads in stubs/ads: the link of N.txt by writeUTF, then N.gif
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class PictureServer {
    static final File pictures = new File("stubs/pictures");
    static final File ads = new File("stubs/ads");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", PictureServer::handle);
        server.start();
        System.out.println("Picture and ad server stand-in on 127.0.0.1:" + args[0]);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        int index = query != null && query.startsWith("index=") ? Integer.parseInt(query.substring(6)) : -1;
        String type = null;
        byte[] body = null;
        if (path.endsWith("/pic_L.php") && index >= 0) {
            for (String format : new String[] {"png", "jpg"}) {
                File picture = new File(pictures, index + "." + format);
                if (body == null && picture.isFile()) {
                    type = "image/" + format;
                    body = Files.readAllBytes(picture.toPath());
                }
            }
        } else if (path.endsWith("/ad.php") && index >= 0) {
            int count = ads.list((dir, name) -> name.endsWith(".gif")).length;
            int n = index % count;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(new String(Files.readAllBytes(new File(ads, n + ".txt").toPath()), "UTF-8").trim());
            out.write(Files.readAllBytes(new File(ads, n + ".gif").toPath()));
            type = "application/octet-stream";
            body = bytes.toByteArray();
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + (body != null ? 200 : 404));
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
