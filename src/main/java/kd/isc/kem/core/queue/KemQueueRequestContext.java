package kd.isc.kem.core.queue;

import java.io.Serializable;

/**
 * The publishing user kept with a queue item, stored as JSON in t_kem_queue.fctx.
 */
public class KemQueueRequestContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userId;
    private String userName;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
