package kd.isc.kem.core.subscribe.model;

import java.io.Serializable;

/**
 * 调用目标-运行时
 */
public class TargetModel implements Serializable {
}
