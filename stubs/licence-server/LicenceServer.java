// STAND-IN, not the real licence server: a loopback HTTP server that refuses every request.
// The real licence server cannot be reached here. This one holds no licence and no key: to every
// request (any path, GET or POST) it answers HTTP 200 with a refusal text that carries no signed
// licence, so GApiAccount.GetUserAccount ends in "License not found ... on all server-key".
// Run: java stubs/licence-server/LicenceServer.java PORT   (binds 127.0.0.1:PORT only;
// prints "listening 127.0.0.1:PORT" once ready). Point GApiAccount at it with
// new GApiAccount("http://127.0.0.1:PORT/apiaccount.php", "appname").
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServer
{
	public static void main(String[] args) throws Exception
	{
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try (InputStream in = exchange.getRequestBody()) { in.readAllBytes(); }
			byte[] body = "<REFUSED>no licence: licence server stand-in</REFUSED>\n".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
		});
		server.start();
		System.out.println("listening 127.0.0.1:" + port);
		System.out.flush();
	}
}
