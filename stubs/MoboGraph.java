// Stand-in for Mobo's graph server (a sign-in service, not rebuilt here): it answers
// verify_access_token for the tokens that it is given on its command line.
// Start: java stubs/MoboGraph.java PORT TOKEN=SERVICE_ID:MOBO_ID ...
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps each TOKEN=SERVICE_ID:MOBO_ID argument to its ids, then answers
 * control=user&func=verify_access_token with a known token by code 500040 and the ids as nested
 * JSON text; any other request gets 500041.
 */
public class MoboGraph {

	public static void main(String[] args) throws Exception {
		Map<String, String[]> accounts = new HashMap<>();
		for (int i = 1; i < args.length; i++) {
			String[] account = args[i].split("[=:]", 3);
			accounts.put(account[0], new String[] {account[1], account[2]});
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			String[] ids = "user".equals(query.get("control")) && "verify_access_token".equals(query.get("func"))
					? accounts.get(query.get("access_token")) : null;
			String body = ids == null ? "{\"code\":500041}"
					: "{\"code\":500040,\"data\":\"{\\\"mobo_service_id\\\":\\\"" + ids[0] + "\\\",\\\"mobo_id\\\":\\\"" + ids[1] + "\\\"}\"}";
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
			System.out.println(query.get("access_token") + " -> " + body);
		});
		server.start();
		System.out.println("MoboGraph on http://127.0.0.1:" + args[0] + "/");
	}
}
