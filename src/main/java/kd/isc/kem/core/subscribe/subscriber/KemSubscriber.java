/*
 * Concrete subscriber for the pipeline fixed in AbstractSubscriber. Each hook ignores the context
 * and returns a new default model: a LogModel carrying the requested input-recording flag, a
 * default FilterModel and a default TargetModel.
 */
package kd.isc.kem.core.subscribe.subscriber;

import kd.isc.kem.core.subscribe.model.FilterModel;
import kd.isc.kem.core.subscribe.model.LogModel;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;
import kd.isc.kem.core.subscribe.model.SubscriberContext;
import kd.isc.kem.core.subscribe.model.TargetModel;

public class KemSubscriber extends AbstractSubscriber {


    public KemSubscriber(SubscribeInfo info) {
        super(info);
    }

    @Override
    LogModel createLogModel(SubscriberContext context, boolean isRecordInput) {
        //目前直接采用默认的 Model即可
        return new LogModel(isRecordInput);
    }

    @Override
    public FilterModel createFilterModel(SubscriberContext context) {
        //目前直接采用默认的 Model即可
        return new FilterModel();
    }

    @Override
    public TargetModel createTargetModel(SubscriberContext context) {
        //目前直接采用默认的 Model即可
        return new TargetModel();
    }
}
