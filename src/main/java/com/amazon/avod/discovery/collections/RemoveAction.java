package com.amazon.avod.discovery.collections;

import com.amazon.atv.discovery.ChangeAction;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The action that removes a title from the collection it is shown in (for example the watchlist);
 * it is the "remove" change action the service sent with the collection.
 */
public class RemoveAction {
    private final ChangeAction mChangeAction;

    public RemoveAction(@Nonnull final ChangeAction changeAction) {
        mChangeAction = Preconditions.checkNotNull(changeAction, "changeAction");
    }

    /**
     * @return the service's action: the API to call and its parameters
     */
    @Nonnull
    public ChangeAction getChangeAction() {
        return mChangeAction;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("api", mChangeAction.api).toString();
    }
}
