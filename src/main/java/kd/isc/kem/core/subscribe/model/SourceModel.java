package kd.isc.kem.core.subscribe.model;

import java.io.Serializable;

/**
 * 获取数据-运行时
 */
public class SourceModel implements Serializable {
}
