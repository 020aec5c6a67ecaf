/*
 * Base for restriction state machines whose states are RestrictionState.StateType and whose
 * triggers are RestrictionTrigger.Type. The methods start, onPinCheckSuccess and onPinCheckFailure
 * each pass one trigger to doTrigger, leaving the transitions to subclasses. The class also keeps
 * an optional data model, which is absent until it is set.
 */
package com.amazon.avod.contentrestriction;

import com.amazon.avod.core.ContentRestrictionDataModel;
import com.amazon.avod.fsm.BlockingStateMachine;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public abstract class ContentRestrictionStateMachine extends BlockingStateMachine<
        RestrictionState.StateType,
        RestrictionTrigger.Type
> {

    /**
     * Callbacks for the four outcomes of a PIN check. This class itself does not invoke them.
     */
    public interface OnPinCheckListener {
        void onFailure();
        void onPinEntryRequired();
        void onSuccessWithCheck();
        void onSuccessWithoutCheck();
    }

    private Optional<ContentRestrictionDataModel> mContentRestrictionDataModelOptional = Optional.absent();

    public final Optional<ContentRestrictionDataModel> getContentRestrictionDataModelOptional() {
        return mContentRestrictionDataModelOptional;
    }

    public final void onPinCheckFailure() {
        doTrigger(RestrictionTrigger.onPinFailure());
    }

    public final void onPinCheckSuccess() {
        doTrigger(RestrictionTrigger.onPinSuccess());
    }

    /**
     * Null is rejected by checkNotNull. A later call replaces the earlier model.
     */
    public final void setContentRestrictionDataModel(@Nonnull final ContentRestrictionDataModel contentRestrictionDataModel) {
        mContentRestrictionDataModelOptional = Optional.of(Preconditions.checkNotNull(
                contentRestrictionDataModel,
                "contentRestrictionDataModel"
        ));
    }

    public final void start() {
        doTrigger(RestrictionTrigger.start());
    }
}
