// Stand-in for the activation server: answers ActivateAsyncTask from the request and the residents
// in stubs/residents.txt (email,name). Start it in the project's root: java stubs/ActivationServer.java

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ActivationServer {

	public static void main(String[] args) throws Exception {
		Map<String, String> residents = new HashMap<>();
		for (String line : Files.readAllLines(Path.of("stubs/residents.txt"))) {
			residents.put(line.split(",")[0], line.split(",")[1]);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8088), 0);
		server.createContext("/activate", exchange -> {
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
				String[] field = pair.split("=", 2);
				form.put(field[0], field.length > 1 ? URLDecoder.decode(field[1], UTF_8).trim() : "");
			}
			String name = form.getOrDefault("userName", "");
			String email = form.getOrDefault("email", "").toLowerCase();
			String token = UUID.nameUUIDFromBytes((form.get("identifier") + " " + email).getBytes(UTF_8)).toString();
			String reply;
			if (name.isEmpty()) {
				reply = reply("error", "Please enter your name", null);
			} else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
				reply = reply("error", "Please enter a valid email address", null);
			} else if (!residents.containsKey(email)) {
				reply = reply("pending", "An activation code has been sent to your email address", null);
			} else if (residents.get(email).equalsIgnoreCase(name)) {
				reply = reply("success", "Activated", token);
			} else {
				reply = reply("validation_failure", "Your name does not match our records", token);
			}
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(reply.getBytes(UTF_8));
			exchange.close();
		});
		server.start();
		System.out.println("Listening on port 8088");
	}

	private static String reply(String status, String description, String token) {
		String reply = "{\"status\":\"" + status + "\",\"description\":\"" + description + "\"";
		return reply + (token == null ? "}" : ",\"token\":\"" + token + "\"}");
	}

}
