package kd.isc.kem.core.event;

import java.util.List;
import java.util.Map;

import kd.bos.openapi.common.result.CustomApiResult;

/**
 * Entry points for publishing event data to subscriptions. Methods returning CustomApiResult
 * report failures inside the result with status false. The other methods throw KemException, for
 * example NotSubscribed when nothing matches or TooLarge when the data is too big. Each call
 * returns one EventPubInfo per enqueued subscription instance or per reported problem, and
 * clearCache drops cached subscription lists.
 */
public interface IEventService {

	/**
	 * Publish by the event ID and data source ID
	 *
	 * @param eventId
	 *            Event logo ID
	 * @param dataSourceId
	 *            Data Source ID
	 * @param data
	 *            Data
	 * @return Event list of information
	 */
	List<EventPubInfo> publishByEventId(long eventId, long dataSourceId, Map<String, Object> data);

	/**
	 * Publish by the event number and data source ID
	 *
	 * @param eventNumber
	 *            Event logo number
	 * @param dataSourceId
	 *            Data Source ID
	 * @param data
	 *            Data
	 * @return Event list of information
	 */
	List<EventPubInfo> publishByEventNumber(String eventNumber, long dataSourceId, Map<String, Object> data);

	/**
	 * Publish a custom event by the event number
	 *
	 * @param number
	 *            Event logo data
	 * @param data
	 *            Data
	 * @return Event list of information
	 */
	List<EventPubInfo> publishCustomEvent(String number, Map<String, Object> data);

	/**
	 * Callback info which is Map<String, Object>
	 * 
	 * @param number
	 * @param data
	 * @return
	 */
	List<Map<String, Object>> publishCustomEvent2(String number, Map<String, Object> data);

	/**
	 * According to the user's input of SubId, call according to SubId
	 *
	 * @param subId
	 *            Subscription the ID
	 * @param data
	 *            Data
	 * @return Event list of information
	 */
	List<EventPubInfo> publishBySubId(long subId, Map<String, Object> data);

	/**
	 * Publish by the event universal unique identification and the database link
	 *
	 * @param eventCode
	 *            Event unique identification
	 * @param linkId
	 *            database id
	 * @param data
	 *            Data
	 * @return Event list of information
	 */
	CustomApiResult<List<EventPubInfo>> publishByUUID(String eventCode, long linkId, Map<String, Object> data);

	/**
	 * Publish by the event number and data source ID, returning an API result
	 *
	 * @param eventNumber
	 *            Event logo number
	 * @param dataSourceId
	 *            Data Source ID
	 * @param data
	 *            Data
	 * @return Event list of information
	 */
	CustomApiResult<List<EventPubInfo>> publishByEventNumberWithApiResult(String eventNumber, long dataSourceId,
			Map<String, Object> data);

	/**
	 * Release timed events
	 *
	 * @param subId
	 *            subscription ID
	 * @param subNumber
	 *            subscription number
	 * @param cronExpress
	 *            expression
	 * @param data
	 *            Event data
	 * @param isPub
	 *            immediate execution
	 * @return result
	 */
	List<EventPubInfo> publishCronEvent(long subId, String subNumber, String cronExpress, Map<String, Object> data,
			boolean isPub);

	/**
	 * Cache cleaning
	 */
	void clearCache();
}
