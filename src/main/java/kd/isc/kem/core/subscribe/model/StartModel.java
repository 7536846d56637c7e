package kd.isc.kem.core.subscribe.model;

import java.io.Serializable;

/**
 * 触发事件-运行时
 */
public class StartModel implements Serializable {
}
