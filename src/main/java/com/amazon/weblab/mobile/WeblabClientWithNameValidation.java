/*
 * Wraps a WeblabClientBase and screens weblab names against an uppercase, digit and underscore
 * pattern capped at 100 characters. At construction, names that fail are dropped from the
 * attributes handed to the inner client and recorded in a concurrent map as unlocked; addWeblab
 * does the same for later names. Calls about recorded invalid names are answered locally:
 * getWeblab returns a stub whose triggers yield a failed future, and lock, unlock and
 * isWeblabLocked work on the map. Most other calls pass straight to the inner client. In a
 * debuggable app an invalid name throws; otherwise it is logged as an error metric.
 */
package com.amazon.weblab.mobile;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.amazon.weblab.mobile.metrics.MobileWeblabMetricTask;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.MobileWeblabTriggerResult;
import com.amazon.weblab.mobile.settings.IMobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.IMobileWeblabRuntimeConfiguration;
import com.amazon.weblab.mobile.settings.MobileWeblabClientAttributes;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Pattern;

/**
 * This is a wrapper around the normal weblab client to provide better experience when registering WebLabs with invalid name.
 * It validates the weblab format, and if the weblab is not name valid, it doesn't update from repository, and triggering will be no op.
 */
final class WeblabClientWithNameValidation implements IMobileWeblabClient {

    /** Invalid weblabs mapped to their locked treatment, or NO_WEBLAB_LOCK when not locked. */  
    private ConcurrentHashMap<String, String> mInvalidWeblabsAndTheirLock = new ConcurrentHashMap<String, String> ();
    /**
     * Compared with equals in getInvalidWeblabTreatment and isWeblabLocked to tell an unlocked
     * invalid weblab from a locked one.
     */
    private static final String NO_WEBLAB_LOCK = "";
    /**
     * Read once from the Context at construction; decides whether an invalid name throws or only
     * logs a metric.
     */
    private final boolean mIsDebuggable;
    /**
     * Holds every registered weblab, valid or not, since addWeblab registers into it too; unlocked
     * invalid weblabs take their treatment from here.
     */
    private final MobileWeblabClientAttributes mInitialAttributes;
    // Weblab Names should comprise of Uppercase Alphabets and numbers separated by "_" and ending with a number.
    private static final Pattern WEBLAB_NAME_PATTERN = Pattern.compile("^([A-Z0-9]+_)+[0-9]+$");
    protected final IMobileWeblabClient mClient;
    
    /**
     * Session, marketplace, directedId and configuration are not checked here and pass straight to
     * WeblabClientBase.
     */
    WeblabClientWithNameValidation(MobileWeblabClientAttributes attributes, IMobileWeblabRuntimeConfiguration configuration,
            String session, String marketplace, String directedId, Context context) {
        
        if (attributes == null) {
            throw new IllegalArgumentException("Client attributes is null");
        }
        
        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        }
        
        mInitialAttributes = attributes;
        // Both this flag and mInitialAttributes must be set before filtering, because the name
        // checks read them; in a debuggable app an invalid registered name makes this constructor
        // throw.
        mIsDebuggable = isDebuggable(context);
        MobileWeblabClientAttributes mFilteredAttributes = createFilteredAttributes(filterInvalidFormatWeblabsAndAddInInvalidList(), attributes);

        // The inner client is given only the names that passed validation.
        mClient = new WeblabClientBase(mFilteredAttributes, configuration, session, marketplace, directedId, context);
    }
    
    /**
     * Copies every attribute except the weblab map, which is replaced by the filtered one; the
     * attributes object passed in is not changed.
     */
    private MobileWeblabClientAttributes createFilteredAttributes(Map<String, String> filteredWeblabs, MobileWeblabClientAttributes attributes) {
    	return new MobileWeblabClientAttributes(attributes.getIdentifier(), attributes.getApplicationName(), 
    			attributes.getApplicationVersion(), attributes.getOSName(), attributes.getOSVersion(), 
    			attributes.getClientAttributes(), attributes.getDomain(), filteredWeblabs);
	}

	/**
	 * In a non-debuggable app, registered weblabs {FOO_1: T1, bad: C} yield {FOO_1: T1}, and bad
	 * is recorded in mInvalidWeblabsAndTheirLock as unlocked.
	 */
	private Map<String, String> filterInvalidFormatWeblabsAndAddInInvalidList() {
    	Map<String, String> filteredWeblabs = new HashMap<String, String>();
       	for (Map.Entry<String, String> e : mInitialAttributes.getWeblabs().entrySet()) {
       		if (isWeblabNameValidAndSetupInvalidWeblabIfNecessary(e.getKey())) {
       			filteredWeblabs.put(e.getKey(), e.getValue());
       		}
    	}
       	
       	return filteredWeblabs;
	}

	/** Gets the invalid weblab treatment. FOR invalid weblabs only. */
    private String getInvalidWeblabTreatment(String weblabName) {
    	String treatment = mInvalidWeblabsAndTheirLock.get(weblabName);
    	
    	// An unlocked entry falls back to the treatment registered in mInitialAttributes, so
    	// unlockWeblab restores the registered value.
    	return treatment.equals(NO_WEBLAB_LOCK) ? mInitialAttributes.getWeblabs().get(weblabName) : treatment;
    }
    
    private boolean isDebuggable(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // FLAG_DEBUGGABLE is one bit of the flags mask, so it is tested with a bitwise AND.
        return (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private boolean isDebuggable() {
        return mIsDebuggable;
    }

    /**
     * Checks if a weblab name is in valid format. {@link #WEBLAB_NAME_PATTERN}
     */
    private boolean isWeblabNameValid(String weblabName) {
        // Validate that the weblab name should be bounded before pattern matching.
        boolean isNameValid = (weblabName.length() <= 100) && (WEBLAB_NAME_PATTERN.matcher(weblabName).matches());
        
        // FOO_BAR_12 passes; foo_12 fails on lowercase; FOO_BAR fails because the name must end in
        // digits after an underscore; 12 alone fails because at least one group ending in an
        // underscore is required.
        if (!isNameValid) {
            // Here the exception replaces both the metric and the false return.
            if (isDebuggable()) {
                throw new IllegalArgumentException(weblabName + " is not valid");
            }
            
            String client = mInitialAttributes.getIdentifier();
            MobileWeblabMetricTask.logErrorMetric("WeblabRegistrationInvalidFormat", "Weblab " + weblabName + " is not valid", client);
        }
        
        return isNameValid;
    }
    
    /**
     * putIfAbsent keeps an existing lock when the same invalid name is registered again.
     */
    private boolean isWeblabNameValidAndSetupInvalidWeblabIfNecessary(String weblabName) {
    	boolean isValid = isWeblabNameValid(weblabName);
    	if (!isValid) {
    	    mInvalidWeblabsAndTheirLock.putIfAbsent(weblabName, NO_WEBLAB_LOCK);
    	}
    	
    	return isValid;
    }

    /*
     * Wrapped method implementations follow. 
     */
    
    @Override
    public void setSessionId(String session) throws IllegalArgumentException {
        mClient.setSessionId(session);
    }

    @Override
    public void setMarketplaceId(String marketplace) throws IllegalArgumentException {
        mClient.setMarketplaceId(marketplace);
    }

    @Override
    public void setSessionAndMarketplaceId(String session, String marketplace) throws IllegalArgumentException {
        mClient.setSessionAndMarketplaceId(session, marketplace);
    }

    @Override
    public void setDirectedId(String directedId) {
        mClient.setDirectedId(directedId);
    }

    @Override
    public String getDirectedId() {
        return mClient.getDirectedId();
    }

    @Override
    public String getMarketplace() {
        return mClient.getMarketplace();
    }

    @Override
    public String getSession() {
        return mClient.getSession();
    }

    @Override
    public Future<Boolean> cleanUpUnregisteredWeblabs() throws RejectedExecutionException {
        return mClient.cleanUpUnregisteredWeblabs();
    }

    @Override
    public IMobileWeblab getWeblab(String weblabName) throws IllegalArgumentException, IllegalStateException {
    	// Recorded invalid names get a local stub, so the inner client is never asked for a name
    	// it was not given.
    	if (mInvalidWeblabsAndTheirLock.containsKey(weblabName)) {
    	    return new IMobileWeblab() {
    		
    	        /** Failed future returned for triggers of a weblab with an invalid name. */
    	        private Future<MobileWeblabTriggerResult> resultFuture = new MobileWeblabFailedImmediateFuture<MobileWeblabTriggerResult>(
    	                new MobileWeblabException("Weblab " + weblabName + " does not have a valid name"));
    		
    	        @Override
    	        public String getName() {
    	            return weblabName;
    	        }
    		
    	        /** No op trigger, returns failed future. */
    	        @Override
    	        public Future<MobileWeblabTriggerResult> recordTrigger() throws RejectedExecutionException {
    	            // The same failed future comes back on every call, and nothing is recorded.
    	            return resultFuture;
    	        }
    		
    	        /** Never triggers, always the same result. */
    	        @Override
    	        public IMobileWeblabTreatmentAndTriggerResult getTreatmentAndRecordTrigger() throws RejectedExecutionException {
    	            // The treatment is read at call time, so a later lockWeblab or unlockWeblab
    	            // changes what an existing stub returns.
    	            return new MobileWeblabTreatmentAndTriggerResult(getInvalidWeblabTreatment(weblabName), resultFuture);
    	        }
    		
    	        @Override
    		public String getTreatmentAssignment() {
    	            return getInvalidWeblabTreatment(weblabName);
    		}
        	};
        }
        
        // Every name not recorded as invalid goes to the inner client, including names never
        // registered.
        return mClient.getWeblab(weblabName);
    }

    @Override
    public void addWeblab(String weblabName, String weblabTreatment) throws IllegalArgumentException, TooManyRegisteredWeblabsException {
        // The name is registered in the unfiltered attributes before validation, so an invalid
        // name is kept there as its fallback treatment; in a debuggable app the validation
        // exception comes after this.
        mInitialAttributes.addWeblab(weblabName, weblabTreatment);
        if (isWeblabNameValidAndSetupInvalidWeblabIfNecessary(weblabName)) {
            mClient.addWeblab(weblabName, weblabTreatment);
        }
    }

    @Override
    public void lockWeblab(String weblabName, String treatment) throws IllegalStateException, IllegalArgumentException {
        // Invalid weblabs are locked only in the local map; the inner client never hears of them.
        if (mInvalidWeblabsAndTheirLock.containsKey(weblabName)) {
            // A null or empty treatment is ignored, leaving any earlier lock in place.
            if (treatment != null && !treatment.isEmpty()) {
                mInvalidWeblabsAndTheirLock.put(weblabName, treatment);
            }
        } else {
            mClient.lockWeblab(weblabName, treatment);
        }
    }

    @Override
    public void unlockWeblab(String weblabName) {
        if (mInvalidWeblabsAndTheirLock.containsKey(weblabName)) {
            // The entry is reset rather than removed, so the name stays recognised as invalid.
            mInvalidWeblabsAndTheirLock.put(weblabName, NO_WEBLAB_LOCK);
        } else {
            mClient.unlockWeblab(weblabName);
        }
    }

    @Override
    public boolean update() throws MobileWeblabException {
        return mClient.update();
    }

    @Override
    public Future<Boolean> updateAsync() throws RejectedExecutionException {
        return mClient.updateAsync();
    }

    @Override
    public IMobileWeblabClientAttributes getIMobileWeblabClientAttributes() {
        // Returns the original attributes, invalid names included, not the filtered copy the inner
        // client holds.
        return mInitialAttributes;
    }

    @Override
    public IMobileWeblabRuntimeConfiguration getIMobileWeblabRuntimeConfiguration() {
        return mClient.getIMobileWeblabRuntimeConfiguration();
    }

    @Override
    public boolean isWeblabLocked(String weblabName) {
        if (mInvalidWeblabsAndTheirLock.containsKey(weblabName)) {
            // Locked means any stored value other than NO_WEBLAB_LOCK.
            return !mInvalidWeblabsAndTheirLock.get(weblabName).equals(NO_WEBLAB_LOCK);
        }
        
        return mClient.isWeblabLocked(weblabName);
    }
}
