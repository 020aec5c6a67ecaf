/*
 * Maps a device type id string to a device kind, using one resolver per enum constant. Most
 * constants accept a fixed set of ids, and resolve returns the first constant, in declaration
 * order, whose resolver accepts the id. Two constants share THIRD_PARTY_DTID and are told apart at
 * run time by GroverUtils.isGroverInstalled, so resolving that id queries the account manager. An
 * id that no constant claims yields Optional.absent().
 */
package com.amazon.avod.identity;

import android.content.Context;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;

/**
 * Declaration order matters to resolve: if an id were ever listed under two plain constants, the
 * earlier one would win.
 */
public enum Device {
	/**
	 * Android TV.
	 */
	ThirdParty_AndroidTV("A3EFHJ9BGBJ8L2"),
	
	/**
	 * Third Party (3P) device.
	 */
	ThirdParty(new StandaloneThirdPartyResolver()),
	
	/**
	 * Third Party (3P) Grover pre-install device.
	 */
	
	ThirdParty_GroverPreInstall(new GroverThirdPartyResolver()),
	
	/**
	 * Third Party Positano device.
	 */
	ThirdParty_Positano("A2Z1NVLU6LCAUO"),

	/**
	 * Roku.
	 */
	Roku("A3VN4E5F7BBC7S"),

	/**
	 * PlayStation 3.
	 */
	PS3("A28RQHJKHM2A2W"),

	/**
	 * PlayStation 4.
	 */
	PS4("AFOQV1TK6EU6O"),

	/**
	 * Samsung TVs.
	 */
	Samsung_TV("A1IJNVP3L4AY8B"),

	/**
	 * First Party DTIDs
	 */
	FirstPartyDTIDS(ImmutableSet.of("A2E50Q8IVZ79QG", "A17PYKRA4ES6YB", "AFRP7VQQ7US69", "A2VZ790DVVI91K", "A2IK56KYGDHUVQ",
			"A1EXS4KWCX7GYC", "ANSTXZRNSPRXT", "A1KF4O3GA2MPZU", "A2XEBUI9EJ55OK", "A7YWW3KUHA54O",
			"A3DOA4P2WFIK9D", "ABJRG3JXAY5JL", "AI00TLC8V1PCT", "A2YWQEZX3UC3J1", "AM08S97P8ESGT",
			"A234HDVPYTUVNS", "AJ3B6LDE2HP5J", "A2GZIBBOG0DCV4", "A3MEKX9EL7SW8T", "A1GXILNJBV9CU7",
			"ANHPQG9GCMO4A", "A2CBAN119017AE", "A3FO6QR7E7PFQX", "A27OOP63XLO9TI", "A2EOVT31LL6KPV",
			"A1FNA83TYYU3QK", "A3JB7490MR9K86", "A2TIAYXTNQWU3T", "ADP5BND5THPTX", "A1H8RTR0E3Y362", "AUNIXHOL9EVMI", "AZKAGPPWORIRY",
			"A324X3KDTS7NYA", "A390CW53E1P0G4", "A2D0X18EHNKEOJ", "A3JN21B5ZOWUAN", "A1TG8VNKP4DSQR", 
			"A2XZMRZUFPEDN4", "A2LJ4A527WOX9J", "A2RJLFEH0UEKI9", "AE5DW8GVLP9NX", "AIE8AMJ60B7OK",
			"A3ZKCWKG4097P", "A2H1I0AR67NWAC", "A3QXXOBP9MU5LY", "A25521KS9QCAMD", "AGQHFIWNI20PO",
			"A27XSKZJJPVQA4", "A1LCAPNEM1C36Z", "A31POKKHZJR1J4", "AOLDXB6WYN0UM", "A3SSWQ04XYPXBH",
			"A1BSQJM6E77NJE", "A2TX61L00VISA5", "AO4A5QLO9663Q", "A15MU3EQ4XZ3Y5", "A3IWJ2DYJQRA3T",
			"A1Q878J3NE8P81", "AAJB0R7QJO84W", "A2M1CHUCI6RHN8", "A6IUL9CVJZXRR", "A1FYY15VCM5WG1",
			"A1G2XVSR1VA5DI", "A1S15DUFSI8AUG", "ALYWZPYF4JAIT", "A2M4YX06LWP8WI", "A2O85NMVNLPKVN",
			"A3L0T0VL9A921N", "A1J16TEDOYCZTN", "A1Q7QCGNMXAKYW", "A38EHHIB10L47V", "A3R9S4ZZECZ6YL",
			"A1C66CX2XD756O", "A1ZB65LA390I4K", "AVU7CPPF2ZRAS", "A2E0SNTXJVT7WK", "ADVBD696BHNV5",
			"A12GXV8XMS007S", "A2LWARUGJLBYEW", "A2GFL5ZMWNE0PX", "AKPGW064GI9HE", "A3HF4YRA2L7XGC",
			"AGHZIK8D6X7QR", "A1F8D55J0FWDTN", "A1P7E7V3FCZKU6", "A1NL4BVLQ4L3N3", "A10A33FOX2NUBK",
			"AWZZ5CVHX2CD", "A4ZP7ZC4PI6TO", "A1Z88NGR2BK6A2", "A2MDL5WTJIU8SZ", "AP4RS91ZQ0OOI",
			"AFF5OAL5E3DIU", "A8460TGQE1FL7", "A3SUJTTQGF9GNF", "A346DYAAR4WSNS",
			"A93SQJNJQLDSS", "A2JKHJ0PX4J3L3", "A2WJI2JG7UW2O1","ARJHEDRXLP6DM","A1AGU0A4YA5RF9",
			"A2WV8TTM37P2CB", "AN630UQPG2CA4", "A30OJ8LMIAF6GP", "A8MCGN45KMHDH", "A33S43L213VSHQ", "A2NYIDFQSJW39B"));
	
    /**
     * Shared by ThirdParty and ThirdParty_GroverPreInstall; exactly one of them matches, depending
     * on whether GroverUtils reports Grover as installed.
     */
    public static final String THIRD_PARTY_DTID = "A43PXU4ZN2AL1";
	
	/**
	 * Matches when the id is in its set and resolveDevice agrees. The base resolveDevice always
	 * agrees, so plain constants match on the id alone.
	 */
	private static class DeviceResolver {

		private final ImmutableSet<String> mDeviceTypeIds;

		public DeviceResolver(@Nonnull final ImmutableSet<String> deviceTypeIds) {
			mDeviceTypeIds = Preconditions.checkNotNull(deviceTypeIds, "deviceTypeIds");
		}

		@Nonnull
		private ImmutableSet<String> getDeviceTypeIds() {
			return mDeviceTypeIds;
		}

		/**
		 * The set test runs first and && short-circuits, so the context-dependent check only runs
		 * for ids this resolver already claims.
		 */
		public boolean isDevice(@Nonnull final Context context, @Nonnull final String deviceTypeId) {
			return mDeviceTypeIds.contains(deviceTypeId) && resolveDevice(context);
		}
		
		protected boolean resolveDevice(@Nonnull final Context context) {
			return true;
		}
	}
	
	/**
	 * Fixes the id set to the single third-party id, leaving subclasses to decide only through
	 * resolveDevice.
	 */
	private static abstract class ThirdPartyResolver extends DeviceResolver {
		public ThirdPartyResolver() {
			super(ImmutableSet.of(THIRD_PARTY_DTID));
		}	
	}

	private static class StandaloneThirdPartyResolver extends ThirdPartyResolver {
		
		/**
		 * Matches the third-party id only when Grover is absent, the mirror of
		 * GroverThirdPartyResolver, so the two never both match.
		 */
		protected boolean resolveDevice(@Nonnull final Context context) {
			return !GroverUtils.isGroverInstalled(context);
		}
	}

	private static class GroverThirdPartyResolver extends ThirdPartyResolver {
		
		protected boolean resolveDevice(@Nonnull final Context context) {
			return GroverUtils.isGroverInstalled(context);
		}
	}


	private final DeviceResolver mDeviceResolver;
	
	Device(final DeviceResolver deviceResolver) {
		mDeviceResolver = deviceResolver;
	}

	/**
	 * Single-id constants pass through here via the String constructor and get a base
	 * DeviceResolver with no run-time check.
	 */
	Device(final ImmutableSet<String> deviceTypeIds) {
		this(new DeviceResolver(deviceTypeIds));
	}

	Device(final String deviceTypeId) {
		this(ImmutableSet.of(deviceTypeId));
	}

	@Nonnull
	public static Optional<Device> resolve(@Nonnull final Context context, @Nonnull final String deviceTypeId) {
		// Returns on the first match, so every constant after it is skipped; an unknown or empty
		// id falls through all values to absent.
		for (final Device device : Device.values()) {
			if (device.isDevice(context, deviceTypeId)) {
				return Optional.of(device);
			}
		}
		return Optional.absent();
	}
	
	/**
	 * For the two third-party constants this returns the same one-element set, so the id alone
	 * cannot tell them apart.
	 */
	@Nonnull
	public ImmutableSet<String> getDeviceTypeIds() {
		return mDeviceResolver.getDeviceTypeIds();
	}
	
	boolean isDevice(@Nonnull final Context context, @Nonnull final String deviceTypeId) {
		return mDeviceResolver.isDevice(context, deviceTypeId);
	}

}
