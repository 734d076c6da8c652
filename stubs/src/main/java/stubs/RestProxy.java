// A small working replacement for the Kafka REST Proxy, to run the handler against here: RestProxy [port [keyStore password]].
// POST /topics/{topic} with application/vnd.kafka.(json|avro).(v1|v2)+json takes {"value_schema" (Avro), "records": [{"key", "value"}]},
// checks each Avro value against the schema, appends the records to the topic's log and answers their offsets.
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.io.DecoderFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class RestProxy {
	private static final Pattern CONTENT_TYPE = Pattern.compile("application/vnd\\.kafka\\.(json|avro)\\.v[12]\\+json");
	private final HttpServer server;
	private final Map<String, List<JsonObject>> topics = new HashMap<String, List<JsonObject>>();
	private final AtomicInteger posts = new AtomicInteger();

	/** Listens on localhost at port (0 for a free one), over https when given a key store. */
	public RestProxy(int port, String keyStore, String password) throws Exception {
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		if (keyStore == null) {
			server = HttpServer.create(address, 0);
		} else {
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(KeyStore.getInstance(new File(keyStore), password.toCharArray()), password.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(context));
			server = https;
		}
		// Only posts to /topics/{topic} are served; a GET there, which the Kafka REST Proxy
		// answers with the topic's metadata, gets 405 here.
		server.createContext("/topics/", this::post);
		server.start();
	}

	public static void main(String[] args) throws Exception {
		boolean tls = args.length > 2;
		RestProxy proxy = new RestProxy(args.length > 0 ? Integer.parseInt(args[0]) : 8082, tls ? args[1] : null,
				tls ? args[2] : null);
		System.out.println("Kafka REST Proxy replacement listening on " + (tls ? "https" : "http") + "://localhost:"
				+ proxy.getPort());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The requests received, taken or not. */
	public int posts() {
		return posts.get();
	}

	/** The records that the topic's log holds, each {"key", "value"} as posted, in offset order. */
	public synchronized List<JsonObject> records(String topic) {
		return new ArrayList<JsonObject>(topics.getOrDefault(topic, Collections.emptyList()));
	}

	public void stop() {
		server.stop(0);
	}

	private void post(HttpExchange exchange) throws IOException {
		posts.incrementAndGet();
		Matcher type = CONTENT_TYPE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
		int code = 200;
		String answer;
		if (!"POST".equals(exchange.getRequestMethod())) {
			answer = error(code = 405, "HTTP 405 Method Not Allowed");
		} else if (!type.matches()) {
			answer = error(code = 415, "HTTP 415 Unsupported Media Type");
		} else {
			try {
				answer = append(exchange.getRequestURI().getPath().substring("/topics/".length()),
						"avro".equals(type.group(1)), Json.createReader(exchange.getRequestBody()).readObject());
			} catch (Exception e) {
				answer = error(code = 422, "Unprocessable entity: " + e);
			}
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/vnd.kafka.v2+json");
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	// takes all the records or none: each needs a value, and an Avro value must decode against value_schema
	private synchronized String append(String topic, boolean avro, JsonObject body) throws IOException {
		List<JsonObject> records = body.getJsonArray("records").getValuesAs(JsonObject.class);
		// Only an inline value_schema is read, and key_schema is ignored; the Kafka REST Proxy
		// also accepts value_schema_id, which here makes getString throw and the post fail with
		// 422.
		Schema schema = avro ? new Schema.Parser().parse(body.getString("value_schema")) : null;
		for (JsonObject record : records) {
			if (!record.containsKey("value")) {
				throw new IllegalArgumentException("a record without a value");
			}
			if (avro) {
				new GenericDatumReader<Object>(schema).read(null,
						DecoderFactory.get().jsonDecoder(schema, record.get("value").toString()));
			}
		}
		List<JsonObject> log = topics.computeIfAbsent(topic, name -> new ArrayList<JsonObject>());
		JsonArrayBuilder offsets = Json.createArrayBuilder();
		for (JsonObject record : records) {
			System.out.println("topic=" + topic + " offset=" + log.size() + " key=" + record.get("key") + " value="
					+ record.get("value"));
			// Every record goes to partition 0; the Kafka REST Proxy reports whichever partition
			// each record was written to.
			offsets.add(Json.createObjectBuilder().add("partition", 0).add("offset", log.size()));
			log.add(record);
		}
		// No schema ids come back, unlike the Kafka REST Proxy, which returns key_schema_id and
		// value_schema_id for Avro posts.
		return Json.createObjectBuilder().add("offsets", offsets).build().toString();
	}

	private static String error(int code, String message) {
		return Json.createObjectBuilder().add("error_code", code).add("message", message).build().toString();
	}
}
