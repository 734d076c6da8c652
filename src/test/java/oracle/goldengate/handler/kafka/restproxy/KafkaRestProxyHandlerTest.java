/*
 * Each test builds the handler from example/restproxy.properties with some gg.handler.krp settings
 * replaced, replicates a trail through it, and then checks what the RestProxy stub holds: each
 * topic's records and the number of posts. A new proxy on a free port serves each test. Several
 * tests replicate more than once into the same proxy, so their asserts compare a later run's
 * records with an earlier run's.
 */
package oracle.goldengate.handler.kafka.restproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.Reader;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;

import oracle.goldengate.datasource.DataSourceListener;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.util.ConfigException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.Replicat;
import stubs.RestProxy;

/** Runs the example's handler properties and trail through the factory and the handler as Replicat joins them. */
public class KafkaRestProxyHandlerTest {
	/**
	 * The example's topic names; with topicMappingTemplate=${tableName} the same records go to
	 * TCUSTMER and TCUSTORD.
	 */
	private static final String CUSTOMERS = "QASOURCE.TCUSTMER";
	private static final String ORDERS = "QASOURCE.TCUSTORD";
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private RestProxy proxy;

	@Before
	public void startProxy() throws Exception {
		// Port 0 lets the proxy take any free port, which handler() reads back through getPort.
		// With no key store and no password it serves plain http, unlike the proxy the TLS test
		// starts.
		proxy = new RestProxy(0, null, null);
	}

	@After
	public void stopProxy() {
		proxy.stop();
	}

	// example/restproxy.properties pointed at the proxy, with the given gg.handler.krp.X=V in place
	private DataSourceListener handler(String... settings) throws Exception {
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(Paths.get("example/restproxy.properties"))) {
			properties.load(reader);
		}
		properties.setProperty("gg.handler.krp.postDataUrl", "http://localhost:" + proxy.getPort());
		for (String setting : settings) {
			properties.setProperty("gg.handler.krp." + setting.split("=")[0], setting.split("=", 2)[1]);
		}
		return Replicat.createHandler(properties);
	}

	private static Status replicate(DataSourceListener handler) throws Exception {
		try (Reader reader = Files.newBufferedReader(Paths.get("example/trail.json"))) {
			return Replicat.replicate(handler, Json.createReader(reader).readArray());
		}
	}

	// each record that the topic's log holds, as its key and its op_type
	private List<String> arrived(String topic) {
		List<String> arrived = new ArrayList<String>();
		for (JsonObject record : proxy.records(topic)) {
			// get("key") gives the raw JSON value, so a string key keeps its quotes: the insert of
			// WILL comes out as "\"WILL\" I".
			arrived.add(record.get("key") + " " + record.getJsonObject("value").getString("op_type"));
		}
		return arrived;
	}

	private void assertTheExampleArrived() {
		// These are the example's six operations in order; the truncate has no row image, so its
		// key comes out as the empty string.
		assertEquals(Arrays.asList("\"WILL\" I", "\"JANE\" I", "\"JANE\" U"), arrived(CUSTOMERS));
		assertEquals(Arrays.asList("\"WILL_101\" I", "\"WILL_101\" D", "\"\" T"), arrived(ORDERS));
	}

	@Test
	public void jsonOpModePostsEachRecordWithItsKeyToItsTopic() throws Exception {
		assertEquals(Status.OK, replicate(handler()));
		assertTheExampleArrived();
		JsonObject update = proxy.records(CUSTOMERS).get(2).getJsonObject("value");
		assertEquals("BOULDER", update.getJsonObject("after").getString("CITY"));
		assertEquals("DENVER", update.getJsonObject("before").getString("CITY"));
		// each table its own topic: both topics pending at a commit get their own records
		assertEquals(Status.OK, replicate(handler("topicMappingTemplate=${tableName}")));
		assertEquals(arrived(CUSTOMERS), arrived("TCUSTMER"));
		assertEquals(arrived(ORDERS), arrived("TCUSTORD"));
	}

	@Test
	public void jsonTxModePostsTheSameRecordsAtCommit() throws Exception {
		assertEquals(Status.OK, replicate(handler()));
		assertEquals(Status.OK, replicate(handler("mode=tx")));
		for (String topic : Arrays.asList(CUSTOMERS, ORDERS)) {
			List<JsonObject> records = proxy.records(topic);
			// The op run goes first and the tx run lands behind it, so each topic holds both runs
			// back to back: CUSTOMERS's six records split into 0 to 3 and 3 to 6, and the two
			// halves must match.
			assertEquals(records.subList(0, records.size() / 2), records.subList(records.size() / 2, records.size()));
		}
	}

	@Test
	public void avroFormatsPostValuesThatTheProxyDecodesWithTheirSchema() throws Exception {
		assertEquals(Status.OK, replicate(handler("format=avro_row")));
		assertEquals(Status.OK, replicate(handler("format=avro_op")));
		List<JsonObject> records = proxy.records(CUSTOMERS);
		assertEquals(6, records.size());
		// Each column is an optional string, which is a union with null, so Avro's JSON encoding
		// wraps the value in its branch's type name.
		assertEquals("{\"string\":\"WILL\"}", records.get(0).getJsonObject("value").get("CUST_CODE").toString());
		assertEquals("U", records.get(5).getJsonObject("value").getString("op_type"));
		assertEquals(Status.OK, replicate(handler("format=avro_row", "topicMappingTemplate=${tableName}")));
		// ORDERS got the avro_row run and then the avro_op run; its first three records are the
		// avro_row ones, which the third run sends to TCUSTORD alone.
		assertEquals(proxy.records(ORDERS).subList(0, 3), proxy.records("TCUSTORD"));
	}

	@Test
	public void recordsOverThePayloadSizeGoInSeveralPosts() throws Exception {
		assertEquals(Status.OK, replicate(handler("payloadSize=0.0001"))); // 105 bytes: a post for each record
		// The limit is smaller than any one record, so each of the six records goes in a post by
		// itself.
		assertEquals(6, proxy.posts());
		assertTheExampleArrived();
	}

	@Test
	public void aFailedPostIsRetriedThenTheHandlerAbends() throws Exception {
		assertEquals(Status.ABEND, replicate(handler("apiVersion=v3")));
		// The first post fails and is tried three times in all; then the handler abends and
		// replicate stops.
		assertEquals(3, proxy.posts());
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		assertEquals(Status.ABEND, replicate(handler("postDataUrl=http://localhost:" + closedPort)));
		// in tx mode, an operation that fails to format abends the commit, and its transaction's records stay unsent
		JsonArray trail = Json.createReader(new StringReader("[[{\"table\": \"" + CUSTOMERS + "\", \"op_type\": \"I\", "
				+ "\"after\": {\"CUST_CODE\": \"WILL\"}}, {\"table\": \"" + ORDERS + "\", \"op_type\": \"I\", "
				+ "\"after\": {\"ORDER#\": 101}}]]")).readArray(); // an Avro name takes no #
		assertEquals(Status.ABEND, Replicat.replicate(handler("format=avro_row", "mode=tx"), trail));
		// The count is still the v3 run's three: neither the closed port run nor the failed commit
		// reached the proxy.
		assertEquals(3, proxy.posts());
	}

	@Test(timeout = 20000)
	public void everyPostGoesThroughTheHttpProxy() throws Exception {
		// the replacement takes a proxied request's absolute URI, so it serves as the proxy for a host that doesn't resolve
		assertEquals(Status.OK, replicate(handler("proxy=http://localhost:" + proxy.getPort(),
				"postDataUrl=http://kafka-rest-proxy.invalid:8082")));
		assertEquals(5, proxy.posts());
		assertTheExampleArrived();
	}

	@Test
	public void postsGoOverTlsWithTheStoresAndAWrongPasswordFailsInit() throws Exception {
		String keyStore = folder.getRoot() + "/server.p12", trustStore = folder.getRoot() + "/trust.p12";
		// The key pair is named localhost in both the CN and the SAN, matching the https URL's
		// host. The trust store holds only its exported certificate.
		keytool("-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext",
				"SAN=dns:localhost", "-keystore", keyStore);
		keytool("-exportcert", "-alias", "localhost", "-keystore", keyStore, "-file", folder.getRoot() + "/server.cer");
		keytool("-importcert", "-noprompt", "-alias", "localhost", "-file", folder.getRoot() + "/server.cer",
				"-keystore", trustStore);
		proxy.stop();
		proxy = new RestProxy(0, keyStore, "changeit");
		String[] tls = { "postDataUrl=https://localhost:" + proxy.getPort(), "trustStore=" + trustStore,
				"trustStorePassword=changeit", "keyStore=" + keyStore, "keyStorePassword=changeit" };
		assertEquals(Status.OK, replicate(handler(tls)));
		assertTheExampleArrived();
		tls[2] = "trustStorePassword=wrong";
		try {
			// Method.invoke would wrap any exception a setter throws, so the ConfigException
			// caught here is the one init throws inside replicate.
			replicate(handler(tls));
			fail("init took a wrong trust store password");
		} catch (ConfigException expected) {
		}
	}

	private static void keytool(String... arguments) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool",
				"-storepass", "changeit"));
		command.addAll(Arrays.asList(arguments));
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	@Test
	public void theStatusReportCountsTransactionsAndOperationsByType() throws Exception {
		DataSourceListener handler = handler();
		assertEquals(Status.OK, replicate(handler));
		// Three inserts (WILL, JANE, WILL_101), one update, one delete and one truncate make up
		// the six operations of the example's three transactions.
		assertEquals("Status report: mode=op, transactions=3, operations=6, inserts=3, updates=1, deletes=1, "
				+ "truncates=1, ddl operations=0", handler.reportStatus());
	}
}
