// Does GoldenGate Replicat's part and no more, to start the handler here: Replicat <properties file> <trail file>.
// It creates the handler that gg.handlerlist names through its factory, sets its properties, and hands it the trail,
// a JSON array of transactions, each an array of operations:
// {"table": "QASOURCE.TCUSTMER", "op_type": "I" | "U" | "D" | "T", "primary_keys": [...], "before": {...}, "after": {...}}
package stubs;

import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

import oracle.goldengate.datasource.DataSourceListener;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.HandlerFactory;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.ConfigException;

public class Replicat {
	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: Replicat <properties file> <trail file>");
			System.exit(2);
		}
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(Paths.get(args[0]))) {
			properties.load(reader);
		}
		JsonArray trail;
		try (JsonReader reader = Json.createReader(Files.newBufferedReader(Paths.get(args[1])))) {
			trail = reader.readArray();
		}
		DataSourceListener handler = createHandler(properties);
		GGDataSource.Status status = replicate(handler, trail);
		if (status != GGDataSource.Status.OK) {
			System.out.println("Replicat abending: the handler returned " + status);
			System.exit(1);
		}
		System.out.println(handler.reportStatus());
		handler.destroy();
	}

	/** Creates the handler through its factory and calls set<X>, matched ignoring case, for each gg.handler.NAME.X. */
	public static DataSourceListener createHandler(Properties properties) throws Exception {
		String prefix = "gg.handler." + properties.getProperty("gg.handlerlist").trim() + ".";
		DataSourceListener handler = ((HandlerFactory) Class.forName(value(properties, prefix + "type"))
				.getDeclaredConstructor().newInstance()).instantiateHandler();
		for (String name : properties.stringPropertyNames()) {
			if (name.startsWith(prefix) && !name.equals(prefix + "type")) {
				set(handler, name.substring(prefix.length()), value(properties, name));
			}
		}
		return handler;
	}

	/** Calls init, then hands on each transaction; returns the first status that isn't OK, else OK. */
	public static GGDataSource.Status replicate(DataSourceListener handler, JsonArray trail) {
		Map<String, TableMetaData> tables = new HashMap<String, TableMetaData>();
		for (JsonValue transaction : trail) {
			for (JsonValue operation : transaction.asJsonArray()) {
				describe(tables, operation.asJsonObject());
			}
		}
		DsMetaData metaData = new DsMetaData();
		handler.init(new DsConfiguration(), metaData);
		for (int i = 0; i < trail.size(); i++) {
			List<DsOperation> operations = new ArrayList<DsOperation>();
			for (JsonObject op : trail.getJsonArray(i).getValuesAs(JsonObject.class)) {
				operations.add(new DsOperation(tables.get(op.getString("table")), op.getString("op_type"),
						image(op, "before"), image(op, "after")));
			}
			DsTransaction tx = new DsTransaction(String.valueOf(i + 1), operations);
			GGDataSource.Status status = handler.transactionBegin(new DsEvent(), tx);
			for (DsOperation operation : operations) {
				String table = operation.getTableMetaData().getTableName().getOriginalName();
				if (status == GGDataSource.Status.OK && metaData.getTableNames().add(table)) {
					status = handler.metaDataChanged(new DsEvent(), metaData);
				}
				if (status == GGDataSource.Status.OK) {
					status = handler.operationAdded(new DsEvent(), tx, operation);
				}
			}
			if (status == GGDataSource.Status.OK) {
				status = handler.transactionCommit(new DsEvent(), tx);
			}
			if (status != GGDataSource.Status.OK) {
				return status;
			}
		}
		return GGDataSource.Status.OK;
	}

	// a table's columns are all those its operations give; its key columns are its primary_keys
	private static void describe(Map<String, TableMetaData> tables, JsonObject op) {
		TableMetaData table = tables.computeIfAbsent(op.getString("table"), name -> new TableMetaData(new TableName(name)));
		for (String name : new String[] { "before", "after" }) {
			JsonObject row = image(op, name);
			for (String column : row == null ? new ArrayList<String>() : row.keySet()) {
				if (!table.getColumnNames().contains(column)) {
					table.getColumnNames().add(column);
				}
			}
		}
		if (table.getKeyColumnNames().isEmpty()) {
			for (JsonString key : op.getOrDefault("primary_keys", JsonValue.EMPTY_JSON_ARRAY).asJsonArray()
					.getValuesAs(JsonString.class)) {
				table.getKeyColumnNames().add(key.getString());
			}
		}
	}

	private static JsonObject image(JsonObject op, String name) {
		return op.get(name) instanceof JsonObject ? op.getJsonObject(name) : null;
	}

	// the value as GoldenGate users write it: an inline comment after blanks is left out
	private static String value(Properties properties, String name) {
		return properties.getProperty(name).replaceAll("\\s+#.*", "").trim();
	}

	private static void set(Object handler, String property, String value) throws Exception {
		for (Method method : handler.getClass().getMethods()) {
			if (method.getName().equalsIgnoreCase("set" + property) && method.getParameterCount() == 1) {
				Class<?> type = method.getParameterTypes()[0];
				method.invoke(handler, type == int.class ? Integer.valueOf(value)
						: type == double.class ? (Object) Double.valueOf(value) : value);
				return;
			}
		}
		throw new ConfigException("The handler takes no property [" + property + "].", null);
	}
}
