package kd.isc.kem.core.subscribe.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.id.ID;
import kd.isc.kem.KemTestSupport;
import kd.isc.kem.common.constants.Retry;
import kd.isc.kem.common.util.KHashMap;
import kd.isc.kem.core.event.EventServiceImpl;
import kd.isc.kem.core.subscribe.SubscriberManager;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;

class TargetHandleTest {

    @Test
    void script() {
        Map<String, Object> log = run("SC1", "script", "{\"targetType\":\"script\",\"script\":\"return $data.a * 2\"}", KHashMap.create().set("a", 21));
        System.out.println(log);
        assertEquals("1", log.get("fstatus"));
    }

    private static Map<String, Object> run(String number, String type, String config, Map<String, Object> data) {
        long ds = KemTestSupport.dataSource("DS_" + number, "self", 0);
        long ev = KemTestSupport.event("EV_" + number, 1, ds);
        long sub = KemTestSupport.subscription("SUB_" + number, ev, ds, Retry.NO_RETRY.getCode());
        KemTestSupport.target(sub, 1, type, config);
        long inst = ID.genLongId();
        SubscriberManager.execute(new SubscribeInfo(inst, sub, "SUB_" + number, EventServiceImpl.getEvent(ev, ds, data), new Date()));
        return KemTestSupport.rows("select fstatus,finput_tag,foutput_tag,fmessage from t_kem_nodelog where flogid=? and fnodetype='4'", inst).get(0);
    }
}
