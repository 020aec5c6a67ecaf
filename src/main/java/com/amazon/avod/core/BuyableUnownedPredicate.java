package com.amazon.avod.core;

import com.google.common.base.Predicate;

/**
 * A predicate that selects {@link TitleOffer} instances that are unowned, buyable entities.
 */
class BuyableUnownedPredicate implements Predicate<TitleOffer> {
    final TitleOffers offers;

    BuyableUnownedPredicate(final TitleOffers offers) {
        this.offers = offers;
    }

    @Override
    public boolean apply(final TitleOffer input) {
        /* Exclude Amazon and third party subscriptions and implied owned offers */
        if (input.isBuyable() && !input.isSubscription() && !input.isThirdPartySubscription() && !input.isImpliedOwned()) {
            return true;
        }
        return false;
    }
}
