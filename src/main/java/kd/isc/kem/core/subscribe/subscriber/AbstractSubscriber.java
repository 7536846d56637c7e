/*
 * Fixes the processing pipeline that subclasses run and leaves three model factories to them.
 * configure starts from a new SourceModel, logs, applies the filter, logs again, then resolves
 * targets and, when any are present, executes, logs and ends each one. retryTarget builds only the
 * target part from a TargetRetryModel and the auto-retry flag, with no filter or pre-target logs.
 * The hooks are passed as method references that take a SubscriberContext.
 */
package kd.isc.kem.core.subscribe.subscriber;

import kd.isc.kem.core.subscribe.builder.SubscriberBuilder;
import kd.isc.kem.core.subscribe.model.FilterModel;
import kd.isc.kem.core.subscribe.model.LogModel;
import kd.isc.kem.core.subscribe.model.SourceModel;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;
import kd.isc.kem.core.subscribe.model.SubscriberContext;
import kd.isc.kem.core.subscribe.model.TargetModel;
import kd.isc.kem.core.subscribe.model.TargetRetryModel;

/**
 * 抽象订阅者
 */
public abstract class AbstractSubscriber extends SubscriberBuilder {


    public AbstractSubscriber(SubscribeInfo info) {
        super(info);
    }

    @Override
    public void configure() {
        // Both log steps pass true for isRecordInput, so the log models before and after the
        // filter are built with input recording on.
        start().source(context -> new SourceModel())
            .log(this::createLogModel, true)
            .filter(this::createFilterModel)
            .log(this::createLogModel, true)
            .targets(this::createTargetModel)
            .ifPresent(targets -> targets
                .forEach().execute().log().endTarget());
    }

    @Override
    public void retryTarget(TargetRetryModel model, boolean isAutoRetry) {
        start().source(context -> new SourceModel())
            .retryTargets(this::createTargetModel, model, isAutoRetry)
            .ifPresent(targets -> targets
                .forEach().execute().log().endTarget()
            );
    }


    /**
     * 完善的定制所需的 log 机制
     *
     * @return {@link LogModel}  事件构建日志
     */
    abstract LogModel createLogModel(SubscriberContext context, boolean isRecordInput);


    /**
     * 完善的定制所需的 filter 机制
     *
     * @return {@link FilterModel} filter 构建机制
     */
    abstract FilterModel createFilterModel(SubscriberContext context);


    /**
     * 完善的定制所需的 target 机制
     *
     * @return {@link TargetModel} target 构建机制
     */
    abstract TargetModel createTargetModel(SubscriberContext context);


}
