/*
 * Publishes event data by queueing one element per matching subscription. Entry points pick
 * subscriptions by event id plus data source, by subscription id, by event number, or by event
 * UUID across every data source of a database link. Every entry point except the cron one checks
 * the serialized data size against a configured limit. The private publish method reads
 * subscription sets from a local cache that is filled from t_kem_sub, checks a license for each
 * subscription, builds an Event holding a copy of the data and enqueues a SubscribeInfo on a queue
 * named after the event number. It returns one EventPubInfo per subscription. Cron publishing
 * instead enqueues a CronEvent on a fixed queue that is due at the next schedule time.
 */
package kd.isc.kem.core.event;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.kem.common.constants.ConfigConstant;
import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.exception.KemCommonError;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.common.util.CollectionUtil;
import kd.isc.kem.common.util.ConfigHelper;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.common.util.KemAssert;
import kd.isc.kem.common.util.KemLicenseUtil;
import kd.isc.kem.common.util.LocalCacheUtil;
import kd.isc.kem.core.queue.KemQueueFactory;
import kd.isc.kem.core.queue.KemQueuePriority;
import kd.isc.kem.core.queue.KemQueueType;
import kd.isc.kem.core.subscribe.handler.LogHandler;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;
import kd.isc.kem.core.subscribe.model.SubscribeModel;
import kd.isc.kem.core.task.KemCronJobUtil;

public class EventServiceImpl implements IEventService {

	/**
	 * Cache region that holds every subscription set; getSubFromDbOrCache builds the keys inside
	 * it, and clearCache empties the whole region.
	 */
	private final String CACHE_TYPE_SUBLIST = "kem_sub_list";

	private static final String KEM_EVENT_ENTITY = "kem_event";

	private static final Log log = LogFactory.getLog(EventServiceImpl.class);

	@Override
	public List<EventPubInfo> publishByEventId(long eventId, long dataSourceId, Map<String, Object> data) {
		// A subId of 0 makes publish look up subscriptions by event id and data source id.
		checkKemDataLength(data);
		return publish(eventId, dataSourceId, 0L, data);
	}

	@Override
	public List<EventPubInfo> publishByEventNumber(String eventNumber, long dataSourceId, Map<String, Object> data) {
		// Only an enabled event with this number is accepted, and only its id is used afterwards.
		// An unknown number therefore fails with EventNotExists before the data size is checked.
		Event event = getEvent(eventNumber, dataSourceId, data);
		if (event == null) {
			String msg = String.format("Event %s does not exists.", eventNumber);
			throw new KemException(KemCommonError.EventNotExists, msg);
		}
		checkKemDataLength(data);
		return publish(event.getEventId(), dataSourceId, 0, data);
	}

	@Override
	public List<EventPubInfo> publishBySubId(long subId, Map<String, Object> data) {
		checkKemDataLength(data);
		// Event and data source are passed as 0 because a nonzero subId alone selects the
		// subscription.
		return publish(0, 0, subId, data);
	}

	@Override
	public CustomApiResult<List<EventPubInfo>> publishByUUID(String eventUUId, long linkId,
			Map<String, Object> data) {
		try {
			// Get all data sources of the database link
			checkKemDataLength(data);
			// Each data source on the link is tried in turn, and their results are merged into one
			// list.
			List<DataSource> dataSourceList = DataSource.getAllByDbLink(linkId);
			Set<Long> dataSourceIds = dataSourceList.stream().map(DataSource::getId).collect(Collectors.toSet());

			List<EventPubInfo> eventPubInfoList = new ArrayList<>();

			if (dataSourceIds.size() > 0) {
				for (Long dsId : dataSourceIds) {
					// The lookup filters only on UUID and enable, so each data source finds the
					// same event record; only the data source id attached to the Event differs.
					Event event = getEventByUUID(eventUUId, dsId, data);
					if (event != null) {
						try {
							List<EventPubInfo> lstPubInfo = publish(event.getEventId(), dsId, 0L, data);
							eventPubInfoList.addAll(lstPubInfo);

						} catch (KemException ex) {
							// Ignore non subscription exception
							if (!KemCommonError.NotSubscribed.getCode().equals(ex.getErrorCode().getCode())) {
								throw ex;
							}
						}
						// Skips the not-found entry below, because the event was handled.
						continue;
					}

					String msg = String.format("Cannot found the event, eventUUID:%s, dataSourceId:%s. ", eventUUId,
							dsId);
					// A missing event is reported as an entry with instance id 0 instead of
					// failing the whole call.
					EventPubInfo pubInfo = new EventPubInfo(0, "", "", msg, KemCommonError.EventNotExists.getCode());
					eventPubInfoList.add(pubInfo);
				}
			} else {
				// A link without data sources still yields a success result, holding one
				// EventNotExists entry.
				String msg = "DataSourceId cannot be empty.";
				EventPubInfo pubInfo = new EventPubInfo(0, "", "", msg, KemCommonError.EventNotExists.getCode());
				eventPubInfoList.add(pubInfo);
			}

			return CustomApiResult.success(eventPubInfoList);
		} catch (Exception ex) {
			// Any exception, including TooLarge from the size check, becomes a failed
			// CustomApiResult instead of being thrown.
			return getExceptionEventPubInfoApiResult(ex, eventUUId);
		}
	}

	@Override
	public List<Map<String, Object>> publishCustomEvent2(String eventNumber, Map<String, Object> data) {
		List<EventPubInfo> list = publishCustomEvent(eventNumber, data);
		// Converts each EventPubInfo into a plain map with Jackson, for callers that need untyped
		// results.
		return JacksonUtil.convertValue(list, new TypeReference<List<Map<String, Object>>>() {
		});
	}

	@Override
	public List<EventPubInfo> publishCustomEvent(String eventNumber, Map<String, Object> data) {
		checkKemDataLength(data);
		KemAssert.hasText(eventNumber, "eventNumber： must not be null");
		KemAssert.notEmpty(data, "data： must not be null");

		// Subscriptions qualify only with status B, an enabled SDK-type event, and a source data
		// source whose connection type is self.
		QFilter qFilter = new QFilter("status", "=", "B") //
				.and("eventid.number", "=", eventNumber) //
				// Custom SDK event
				.and("eventid.eventtype", "=", String.valueOf(EventType.SDK.getCode())) //
				.and("eventid.enable", "=", "1") //
				// self data source
				.and("eventdatasourceid.connection_type", "=", "self");

		DynamicObjectCollection objects = QueryServiceHelper.query("kem_subscribe", "id,number", qFilter.toArray());
		if (CollectionUtil.isEmpty(objects)) {
			// When no subscription qualifies, this throws; the localized message takes the event
			// number as its argument.
			throw new KemException("publishCustomEvent", ResManager.loadKDString(
					"通过事件编码 {0} 未找到相关订阅，可能原因为事件不存在，未启用或非自定义事件，订阅未发布或来源数据源是非当前账套。", "EventServiceImpl_0",
					"isc-kem-core", eventNumber));
		}

		// Keeps each subscription number next to its id so that error entries can name the
		// subscription.
		Map<Long, String> subIdNumbers = objects.stream()
				.collect(Collectors.toMap(it -> it.getLong("id"), it -> it.getString("number")));

		return publishByMulDataSource(eventNumber, subIdNumbers, data);
	}

	private List<EventPubInfo> publishByMulDataSource(String eventNumber, Map<Long, String> subIdNumbers,
			Map<String, Object> data) {
		List<EventPubInfo> eventPubInfoList = new ArrayList<>(subIdNumbers.size());
		for (Entry<Long, String> entry : subIdNumbers.entrySet()) {
			try {
				// Each subscription is published by id, so publish reloads it through the cache
				// and the t_kem_sub filters.
				List<EventPubInfo> lstPubInfo = publish(0L, 0L, entry.getKey(), data);
				eventPubInfoList.addAll(lstPubInfo);
			} catch (KemException e) {
				// Ignore missing event or subscription
				if (KemCommonError.EventNotExists.getCode().equals(e.getErrorCode().getCode())
						|| KemCommonError.NotSubscribed.getCode().equals(e.getErrorCode().getCode())) {
					continue;
				}

				// Any other failure becomes an entry with instance id 0, the subscription and
				// event numbers, and the code "publishByMulDataSource". The loop then continues
				// with the next subscription.
				String msg = String.format("eventNumber:%s, subNumber:%s >>>\r\n %s", eventNumber, entry.getValue(),
						StringUtil.getMessage(e));
				EventPubInfo pubInfo = new EventPubInfo(0, entry.getValue(), eventNumber, msg, "publishByMulDataSource");
				eventPubInfoList.add(pubInfo);
			}
		}
		return eventPubInfoList;
	}

	@Override
	public CustomApiResult<List<EventPubInfo>> publishByEventNumberWithApiResult(String eventNumber, long dataSourceId,
			Map<String, Object> data) {
		try {
			// Wraps the throwing variant so that callers always get a result object.
			List<EventPubInfo> eventPubInfoList = publishByEventNumber(eventNumber, dataSourceId, data);
			return CustomApiResult.success(eventPubInfoList);
		} catch (Exception ex) {
			return getExceptionEventPubInfoApiResult(ex, eventNumber);
		}
	}

	@Override
	public List<EventPubInfo> publishCronEvent(long subId, String subNumber, String cronExpress,
			Map<String, Object> data, boolean isPub) {
		// The instance ID is also used as the queue element ID.
		long subInstanceId = ID.genLongId();

		// Calculate next scheduling time
		Date scheduleTime = KemCronJobUtil.getNextScheduleTime(cronExpress);

		// event data
		JsonHashMap jsonEventData = new JsonHashMap();
		// Null data leaves only the two cron keys in the event data.
		if (data != null) {
			for (Entry<String, Object> entry : data.entrySet()) {
				jsonEventData.put(entry.getKey(), entry.getValue());
			}
		}

		// These two keys are written after the copy, so they replace any caller keys with the same
		// names.
		jsonEventData.put("scheduleTime", scheduleTime);
		jsonEventData.put("cronExpress", cronExpress);

		// The event gets id -1, data source -1 and type Pool; it is built here and not read from
		// kem_event.
		Event event = new Event(-1, "KemCronEvent", -1, EventType.Pool, jsonEventData);

		SubscribeInfo subInfo = new SubscribeInfo(subInstanceId, subId, subNumber, event, scheduleTime);

		// Scheduling subscription data
		CronEvent cronEventData = new CronEvent(subId, subNumber, cronExpress, scheduleTime, isPub, subInfo);

		// Publish the scheduling data to the cron queue
		String queueName = "KemCronEvent";
		// queue element desc
		String remark = event.getEventNumber() + ":" + scheduleTime.toString();
		// Queues on the fixed KemCronEvent queue, due at scheduleTime. The element id is the
		// instance id, and the remark is the event number plus the schedule time.
		KemQueueFactory.getQueue(queueName).publish(subInstanceId, queueName, KemQueueType.Cron,
				KemQueuePriority.Normal, scheduleTime, 1, cronEventData, subId, subInstanceId, remark);

		List<EventPubInfo> eventPubInfoList = new ArrayList<>();
		// The single result entry carries the instance id and subscription number but no event
		// number.
		eventPubInfoList.add(new EventPubInfo(subInstanceId, subNumber, "", "", ""));
		return eventPubInfoList;
	}

	@Override
	public void clearCache() {
		// After this, the next publish for any key re-reads t_kem_sub.
		LocalCacheUtil.clear(CACHE_TYPE_SUBLIST);
	}

	/**
	 * Get subscription data and distribute data
	 * 
	 * @param eventId
	 * @param dataSourceId
	 * @param subId
	 * @param data
	 */
	private List<EventPubInfo> publish(long eventId, long dataSourceId, long subId, Map<String, Object> data) {
		List<EventPubInfo> eventPubInfoList = new ArrayList<>(1);

		Set<SubscribeModel> subList;
		// 1.Get the list of subscriptions
		if (subId != 0) {
			subList = getSubListBySubId(subId);
		} else {
			subList = getSubListByEvent(eventId, dataSourceId);
		}
		// 2.Distribution messages
		if (subList == null || subList.size() <= 0) {
			String errMsg = "";
			if (subId != 0) {
				errMsg = String.format("Cannot find the Subscription Data, subId:%s.", subId);
			} else {
				// Pass through eventId、dataSourceId cannot find the subscription
				Event event = getEvent(eventId, dataSourceId, null);
				String eventNumber = event != null ? event.getEventNumber() : "";
				errMsg = String.format("Cannot find the Subscription Data, eventNumber:%s, dataSourceId:%s.",
						eventNumber, dataSourceId);
			}
			// Cannot find the subscription
			throw new KemException(KemCommonError.NotSubscribed, errMsg);
		}

		// A license check that throws stops the loop. Elements already enqueued for earlier
		// subscriptions stay queued, but their result entries are lost.
		for (SubscribeModel item : subList) {
			// Check License
			checkLicense(item.getSrcSubType());

			// The instance ID is also used as the queue element ID.
			long subInstanceId = ID.genLongId();

			// Get event triggering time 默认立即执行
			Date date = new Date();
			long subEventDataSourceId = item.getEventDataSourceId();
			// The event is loaded with the subscription's own event id and data source, which is
			// what makes publishing by subId work. Each subscription gets its own copy of the
			// data.
			Event event = getEvent(item.getEventId(), subEventDataSourceId, data);

			if (event != null) {
				// Scheduling subscription data
				SubscribeInfo subInfo = new SubscribeInfo(subInstanceId, item.getSubId(), item.getSubNumber(), event,
						date);

				// Distribution queue and consumption
				// queue element desc
				String remark = event.getEventNumber() + ":" + event.getEventType();
				// The queue is chosen by event number. The element id equals the instance id, and
				// the element is due immediately at normal priority.
				KemQueueFactory.getQueue(event.getEventNumber()).publish(subInstanceId, event.getEventNumber(),
						KemQueueType.Event, KemQueuePriority.Normal, date, 1, subInfo, item.getSubId(), subInstanceId,
						remark);

				eventPubInfoList
						.add(new EventPubInfo(subInstanceId, item.getSubNumber(), event.getEventNumber(), "", ""));
			} else {
				// A disabled or missing event gives an EventNotExists entry with id 0 instead of
				// an exception.
				String msg = String.format("Cannot found the event, eventId:%s, dataSourceId:%s. ", item.getEventId(),
						subEventDataSourceId);
				EventPubInfo pubInfo = new EventPubInfo(0, "", "", msg, KemCommonError.EventNotExists.getCode());
				eventPubInfoList.add(pubInfo);
			}
		}

		return eventPubInfoList;
	}

	private void checkKemDataLength(Map<String, Object> data) {
		// Size is the character length of the JSON text. For example, with a limit of 10, the JSON
		// {"a":"12345"} has length 13, and 13 > 10 throws TooLarge. A null JSON string counts as
		// 0.
		String value = JacksonUtil.writeValueAsString(data);
		long objectSize = value == null ? 0 : value.length();
		int maxSize = ConfigHelper.getKemMaxBodySize();
		if (objectSize > maxSize) {
			String msg = String.format(
					"The event data size is too long. Only %s bytes are allowed, but the current event data size is %s bytes.",
					maxSize, objectSize);
			throw new KemException(KemCommonError.TooLarge, msg);
		}
	}

	private List<EventPubInfo> getExceptionEventPubInfo(Exception ex, String eventNumber) {
		List<EventPubInfo> eventPubInfoList = new ArrayList<>(1);
		String errorCode = "";
		// A KDException keeps its own error code; any other exception gets CommonError.
		if (ex instanceof KDException) {
			errorCode = ((KDException) ex).getErrorCode().getCode();
		} else {
			errorCode = KemCommonError.CommonError.getCode();
		}
		eventPubInfoList.add(new EventPubInfo(0L, "", eventNumber, LogHandler.getExMsg(ex), errorCode));
		return eventPubInfoList;
	}

	private CustomApiResult<List<EventPubInfo>> getExceptionEventPubInfoApiResult(Exception ex, String eventNumber) {
		List<EventPubInfo> eventPubInfoList = getExceptionEventPubInfo(ex, eventNumber);
		String errCode = "";
		String errMsg = "";
		// getExceptionEventPubInfo always returns exactly one entry, so this branch always runs.
		if (eventPubInfoList.size() >= 1) {
			errCode = eventPubInfoList.get(0).getSubErrCode();
			errMsg = eventPubInfoList.get(0).getMsg();
		}
		// Failure result
		CustomApiResult<List<EventPubInfo>> result = new CustomApiResult<>();
		result.setData(eventPubInfoList);
		result.setErrorCode(errCode);
		result.setMessage(errMsg);
		// The data still holds the error entry, so callers see both the failed status and the
		// detail.
		result.setStatus(false);
		return result;
	}

	private void checkLicense(String srcSubType) {
		// Delegates the check to KemLicenseUtil, keyed by the subscription's source type.
		KemLicenseUtil.checkGrayLicense(srcSubType);
	}

	/*
	 * ----------------------------------------------------------------------------
	 * ------- Get event
	 */

	/**
	 * Get event
	 *
	 * @param eventNumber
	 * @param dataSourceId
	 * @param eventData
	 *            : There is not a fixed value for the event data
	 * @return
	 */
	public static Event getEvent(String eventNumber, long dataSourceId, Map<String, Object> eventData) {
		// All three lookups require enable '1' and load from cache. The data source id is attached
		// to the Event without being checked against the event record.
		QFilter[] filters = { new QFilter("number", "=", eventNumber), new QFilter("enable", "=", "1") };
		DynamicObject data = BusinessDataServiceHelper.loadSingleFromCache(KEM_EVENT_ENTITY, filters);
		if (data == null) {
			return null;
		}
		return getEventFromDynamicObject(data, dataSourceId, eventData);
	}

	/**
	 * Get event
	 *
	 * @param eventId
	 * @param dataSourceId
	 * @param eventData
	 *            : There is not a fixed value for the event data
	 * @return
	 */
	public static Event getEvent(long eventId, long dataSourceId, Map<String, Object> eventData) {
		QFilter[] filters = { new QFilter("id", "=", eventId), new QFilter("enable", "=", "1") };
		DynamicObject data = BusinessDataServiceHelper.loadSingleFromCache(KEM_EVENT_ENTITY, filters);
		if (data == null) {
			return null;
		}
		return getEventFromDynamicObject(data, dataSourceId, eventData);
	}

	/**
	 * Get event (uuid)
	 *
	 * @param eventUUId
	 * @param dataSourceId
	 * @param eventData
	 *            : There is not a fixed value for the event data
	 * @return
	 */
	public static Event getEventByUUID(String eventUUId, long dataSourceId, Map<String, Object> eventData) {
		QFilter[] filters = { new QFilter("eventuuid", "=", eventUUId), new QFilter("enable", "=", "1") };
		DynamicObject data = BusinessDataServiceHelper.loadSingleFromCache(KEM_EVENT_ENTITY, filters);
		if (data == null) {
			return null;
		}
		return getEventFromDynamicObject(data, dataSourceId, eventData);
	}

	private static Event getEventFromDynamicObject(DynamicObject data, long dataSourceId,
			Map<String, Object> eventData) {
		// Id, number and type come from the event record, while the data source comes from the
		// argument. The data entries are copied into a new JsonHashMap, so later changes to the
		// caller's map do not reach the Event.
		long eventId = data.getLong("id");
		String eventNumber = data.getString("number");
		int type = data.getInt("eventType");
		EventType eventType = EventType.getEventType(type);

		JsonHashMap jsonEventData = new JsonHashMap();
		if (eventData != null) {
			for (Entry<String, Object> entry : eventData.entrySet()) {
				jsonEventData.put(entry.getKey(), entry.getValue());
			}
		}

		return new Event(eventId, eventNumber, dataSourceId, eventType, jsonEventData);
	}

	/*
	 * ----------------------------------------------------------------------------
	 * ------- Get subscription
	 */

	/**
	 * Get list of subscription data
	 *
	 * @param eventId
	 * @param dataSourceId
	 * @return
	 */
	private Set<SubscribeModel> getSubListByEvent(long eventId, long dataSourceId) {
		// A zero subId stands for "not given", which selects the event-plus-data-source key and
		// query.
		return this.getSubFromDbOrCache(eventId, dataSourceId, 0);
	}

	private Set<SubscribeModel> getSubListBySubId(long subId) {
		return this.getSubFromDbOrCache(0, 0, subId);
	}

	/**
	 * Cache settings
	 * 
	 * @param eventId
	 * @param dataSourceId
	 * @param subId
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private Set<SubscribeModel> getSubFromDbOrCache(long eventId, long dataSourceId, long subId) {
		String cacheKey;
		// The key is the subId alone, or otherwise "eventId-dataSourceId"; for example, event 101
		// with data source 7 gives "101-7".
		if (subId != 0) {
			cacheKey = String.valueOf(subId);
		} else {
			cacheKey = String.valueOf(eventId) + "-" + String.valueOf(dataSourceId);
		}

		Set<SubscribeModel> data = (Set<SubscribeModel>) LocalCacheUtil.getCacheByKey(CACHE_TYPE_SUBLIST, cacheKey);

		// On a cache miss the database result is stored even when it is empty.
		if (data == null) {
			data = getSubFromDb(eventId, dataSourceId, subId);
			LocalCacheUtil.setCacheByKey(CACHE_TYPE_SUBLIST, cacheKey, data);
		}

		return data;
	}

	private Set<SubscribeModel> getSubFromDb(long eventId, long dataSourceId, long subId) {
		Object[] params;
		String sql;
		// Both queries return only rows with fenable '1' and fstatus 'B'.
		if (subId != 0) {
			params = new Object[] { subId };
			sql = "select fid,fnumber,feventid,feventDataSourceId,fsrcsubtype from t_kem_sub " + " where fid=? "
					+ "and fenable='1' and fstatus='B' ";
		} else {
			params = new Object[] { eventId, dataSourceId };
			sql = "select fid,fnumber,feventid,feventDataSourceId,fsrcsubtype from t_kem_sub "
					+ " where feventId=? and feventDataSourceId=? "
					+ "and fenable='1' and fstatus='B' ";
		}

		Set<SubscribeModel> subList = new HashSet<>(2);
		// try-with-resources closes the DataSet even if building a SubscribeModel throws.
		try (DataSet dataSet = DB.queryDataSet("kem.sub", ConfigConstant.DB_ROUTE, sql, params)) {
			for (Row row : dataSet) {
				Long dbSubId = row.getLong("fid");
				Long dbEventId = row.getLong("feventid");
				String dbSubNumber = row.getString("fnumber");
				Long dbEventDataSourceId = row.getLong("feventDataSourceId");
				String dbSrcSubType = row.getString("fsrcsubtype");
				SubscribeModel subModel = new SubscribeModel(dbSubId, dbSubNumber, dbEventId, dbEventDataSourceId,
						dbSrcSubType);
				subList.add(subModel);
			}
		}
		return subList;
	}
}
