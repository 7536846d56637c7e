package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.EntityStore;

/**
 * Stand-in for the platform's operation service: "save" inserts or updates the objects and their
 * entries (assigning ids), "submit" sets status B, "unsubmit" sets status A, "delete" removes them.
 * A failure is reported in the result, not thrown.
 */
public class OperationServiceHelper {

    private static final Log log = LogFactory.getLog(OperationServiceHelper.class);

    public static OperationResult executeOperate(String operation, String entity, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        try {
            if ("save".equals(operation)) {
                for (DynamicObject obj : objects) {
                    result.getSuccessPkIds().add(EntityStore.save(obj));
                }
                result.setSuccess(true);
                return result;
            }
            Object[] pks = new Object[objects.length];
            for (int i = 0; i < objects.length; i++) {
                pks[i] = objects[i].getPkValue();
            }
            return executeOperate(operation, entity, pks, option);
        } catch (RuntimeException e) {
            return fail(result, operation, entity, e);
        }
    }

    public static OperationResult executeOperate(String operation, String entity, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        try {
            String status;
            if ("submit".equals(operation)) {
                status = "B";
            } else if ("unsubmit".equals(operation)) {
                status = "A";
            } else if ("delete".equals(operation)) {
                status = null;
            } else {
                // Unlike the platform, which runs an entity's configured operation with its
                // validations and plugins, this stub changes the store directly for save, submit,
                // unsubmit and delete, and for any other operation name it only sets this message
                // on the result.
                result.setMessage("unsupported operation: " + operation);
                return result;
            }
            for (Object pk : pks) {
                int n = status == null ? EntityStore.delete(entity, new Object[]{pk})
                        : EntityStore.setStatus(entity, new Object[]{pk}, status);
                if (n > 0) {
                    result.getSuccessPkIds().add(pk);
                } else {
                    result.setMessage(entity + " " + pk + " not found");
                }
            }
            result.setSuccess(result.getMessage() == null);
            return result;
        } catch (RuntimeException e) {
            return fail(result, operation, entity, e);
        }
    }

    private static OperationResult fail(OperationResult result, String operation, String entity, RuntimeException e) {
        log.error(operation + " of " + entity + " failed", e);
        result.setSuccess(false);
        result.setMessage(e.getMessage());
        return result;
    }
}
