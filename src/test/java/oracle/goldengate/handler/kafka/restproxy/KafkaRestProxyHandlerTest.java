package oracle.goldengate.handler.kafka.restproxy;

import static org.junit.Assert.assertEquals;

import java.io.Reader;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.Replicat;
import stubs.RestProxy;

/** Runs the example's handler properties and trail through the factory and the handler as Replicat joins them. */
public class KafkaRestProxyHandlerTest {
	private static final String CUSTOMERS = "QASOURCE.TCUSTMER";
	private static final String ORDERS = "QASOURCE.TCUSTORD";
	private RestProxy proxy;

	@Before
	public void startProxy() throws Exception {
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

	private List<String> opTypes(String topic) {
		List<String> opTypes = new ArrayList<String>();
		for (JsonObject record : proxy.records(topic)) {
			opTypes.add(record.getJsonObject("value").getString("op_type"));
		}
		return opTypes;
	}

	@Test
	public void jsonOpModePostsEachRecordToItsTopic() throws Exception {
		assertEquals(Status.OK, replicate(handler()));
		assertEquals(Arrays.asList("I", "I", "U"), opTypes(CUSTOMERS));
		assertEquals(Arrays.asList("I", "D"), opTypes(ORDERS));
		JsonObject update = proxy.records(CUSTOMERS).get(2).getJsonObject("value");
		assertEquals("BOULDER", update.getJsonObject("after").getString("CITY"));
		assertEquals("DENVER", update.getJsonObject("before").getString("CITY"));
	}

	@Test
	public void jsonTxModePostsTheSameRecordsAtCommit() throws Exception {
		assertEquals(Status.OK, replicate(handler()));
		assertEquals(Status.OK, replicate(handler("mode=tx")));
		for (String topic : Arrays.asList(CUSTOMERS, ORDERS)) {
			List<JsonObject> records = proxy.records(topic);
			assertEquals(records.subList(0, records.size() / 2), records.subList(records.size() / 2, records.size()));
		}
	}

	@Test
	public void avroFormatsPostValuesThatTheProxyDecodesWithTheirSchema() throws Exception {
		assertEquals(Status.OK, replicate(handler("format=avro_row")));
		assertEquals(Status.OK, replicate(handler("format=avro_op")));
		List<JsonObject> records = proxy.records(CUSTOMERS);
		assertEquals(6, records.size());
		assertEquals("{\"string\":\"WILL\"}", records.get(0).getJsonObject("value").get("CUST_CODE").toString());
		assertEquals("U", records.get(5).getJsonObject("value").getString("op_type"));
	}
}
