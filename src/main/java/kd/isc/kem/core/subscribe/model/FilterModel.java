package kd.isc.kem.core.subscribe.model;

import java.io.Serializable;

/**
 * 过滤条件-运行时
 */
public class FilterModel implements Serializable {
}
