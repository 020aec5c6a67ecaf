package com.amazon.avod.media.download.plugin.action;

import com.amazon.avod.media.download.plugin.ContentFetcherPluginContext;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Convenience class for common functionality for a ContentFetcherPluginAction.
 */
@NotThreadSafe
public abstract class ContentFetcherPluginActionBase implements ContentFetcherPluginAction {
    
    /**
     * Stays null until init runs, so getPluginContext returns null before then.
     */
    private ContentFetcherPluginContext mPluginContext;
    /**
     * Null marks the end of the action chain; hasNext reports false in that case.
     */
    private ContentFetcherPluginAction mNextAction;
    
    /**
     * Factory method for a failed ContentPluginActionResult. 
     * 
     * @param resultData The data to include with the result.
     * @return the failed ContentActionResult
     */
    public static ContentPluginActionResult createFailedResult(final String resultData) {
        return new ContentPluginActionResult(ContentPluginActionResult.ResultStatus.Failure, resultData);      
    }
    
    /**
     * Factory method for a successful ContentPluginActionResult. 
     * 
     * @param resultData The data to include with the result.
     * @return the successful ContentActionResult
     */
    public static ContentPluginActionResult createSuccessfulResult(final String resultData) {
        return new ContentPluginActionResult(ContentPluginActionResult.ResultStatus.Success, resultData);      
    }

    /**
     * @return the {@link ContentFetcherPluginContext} associated with the current action.
     */
    public ContentFetcherPluginContext getPluginContext() {
        return mPluginContext;
    }
    
    @Override
    public boolean hasNext() {
        return mNextAction != null;
    }

    /**
     * Must run before any download helper in subclasses, since they call
     * getPluginContext().getTitleId() and would throw NullPointerException otherwise.
     */
    public void init(final ContentFetcherPluginContext fetcherContext) {
        mPluginContext = fetcherContext;
    }
    
    @Override
    public ContentFetcherPluginAction next() {
        return mNextAction;
    }
    
    /**
     * Sets the next/follow-up action to be executed  after the current action finishes successfully. 
     * 
     * @param contentFetcherPluginAction the next action to be executed
     */
    protected final void setNextAction(final ContentFetcherPluginAction contentFetcherPluginAction) {
        mNextAction = contentFetcherPluginAction;
    }

}
