/*
 * Extends HandlerFactory so that instantiateHandler supplies a KafkaRestProxyHandler as the
 * DataSourceListener.
 */
package oracle.goldengate.handler.kafka.restproxy;

import oracle.goldengate.datasource.DataSourceListener;
import oracle.goldengate.datasource.HandlerFactory;

public class KafkaRestProxyHandlerFactory extends HandlerFactory
{
  public DataSourceListener instantiateHandler()
  {
	// Each call creates a new handler; no instance is cached or shared between calls.
	return new KafkaRestProxyHandler();
  }
}
