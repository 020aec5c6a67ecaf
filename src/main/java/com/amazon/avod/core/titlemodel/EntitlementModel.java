package com.amazon.avod.core.titlemodel;

/**
 * An EntitlementModel provides information on if the user is entitled to the
 * title and how the title is entitled. Title entitlements can be through one or more
 * mechanisms:
 * <ul>
 *     <li>Watch</li>
 *     <li>Subscriptions</li>
 *     <li>AVOD</li>
 *     <li>FVOD</li>
 *     <li>Third-party subscriptions</li>
 *     <li>Permanent ownership(Use but cannot sell or transfer)</li>
 *     <li>Rental(One-time, limited-use)</li>
 * </ul>
 *
 */
public interface EntitlementModel {
    /**
     * Returning true indicates that the user has only the ability to watch, but streams cannot
     * be acquired for this object.
     * @return true when title is not entitled but is watchable.
     */
    boolean isEntitledToWatch();

    /**
     * Returning true indicates that the user is entitled to play back SD quality streams.
     * @return true when the user is entitled to SD.
     */
    boolean isEntitledToSD();

    /**
     * Returning true indicates that the user is entitled to play back HD quality streams.
     * @return true when the user is entitled to HD.
     */
    boolean isEntitledToHD();

    /**
     * Returning true indicates that the user is entitled to play back UHD quality streams.
     * @return true when the user is entitled to UHD.
     */
    boolean isEntitledToUHD();

    /**
     * Returning true indicates that the user is entitled to play back UHD + HDR quality streams.
     * @return true if the user is entitled to UHD + HDR.
     */
    boolean isEntitledToUHD_HDR();

    /**
     * Returning true if the title is entitled via Avod.
     * @return true when Avod title
     */
    boolean isEntitledViaAVOD();

    /**
     * Returning true if the title is entitled via subscription.
     * @return true when subscription title
     */
    boolean isEntitledViaPrimeSubscription();

    /**
     * Returning true if the title is entitled via a rental.
     * @return true when rental title
     */
    boolean isEntitledViaRental();

    /**
     * Returning true if the title is entitled via ownership.
     * @return true when ownership title
     */
    boolean isEntitledViaPurchase();

    /**
     * Returning true if the title is entitled through an FVOD offer.
     * @return true when FVOD title
     */
    boolean isEntitledViaFVOD();

    /**
     * Returning true if the title is entitled through a third party subscription.
     * @return true when third party subscription title is entitled
     */
    boolean isEntitledViaThirdPartySubscription();
}
