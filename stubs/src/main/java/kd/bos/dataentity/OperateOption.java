package kd.bos.dataentity;

/**
 * Stand-in for the platform's operation options handed to an operation.
 */
public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
