package com.amazon.avod.cache;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * Reads models that were persisted with Java serialization, falling back to another retriever
 * when no usable serialized model is available.
 * <br><br>
 * The serialized models reside at the location given by
 * {@link DiskCache#getSerializedModelFile(String)}.
 * @param <T> The class of the parameter to retrieve.
 */
public class SerializedModelDiskRetriever<T extends Serializable> implements DiskRetriever<T> {
    /**
     * The buffer is four times the default, 4 * 8192 = 32768 bytes, to cut down reads on large
     * model files.
     */
    private static final int DEFAULT_BUFFER_SIZE = 8192;
    private static final int BUFFER_SIZE = DEFAULT_BUFFER_SIZE * 4;

    private final DiskRetriever<T> mFallbackRetriever;
    private final DiskCache mDiskCache;

    /**
     * Creates a new serialized model disk retriever which uses the default disk cache.
     * 
     * @param fallbackRetriever The retriever to use as a fallback if a previously serialized model is not available.
     */
    public SerializedModelDiskRetriever(@Nonnull final DiskRetriever<T> fallbackRetriever) {
        this(fallbackRetriever, CacheComponent.getInstance().getDefaultDiskCache());
    }

    /**
     * Creates a new serialized model disk retriever.
     * @param fallbackRetriever The retriever to use as a fallback if a previously serialized model is not available.
     * @param diskCache The disk cache to use to locate the model file on disk.
     */
    public SerializedModelDiskRetriever(@Nonnull final DiskRetriever<T> fallbackRetriever, 
            @Nonnull final DiskCache diskCache) {
        mFallbackRetriever = Preconditions.checkNotNull(fallbackRetriever, "fallbackRetriever");
        mDiskCache = Preconditions.checkNotNull(diskCache, "diskCache");
    }
    
    @Override
    public T get( @Nonnull final File response ) throws Exception {
        ObjectInputStream serializedModelInputStream = null;
        
        // The serialized file is located by the name of the response file only, not its full path.
        final File serializedModelFile = mDiskCache.getSerializedModelFile(response.getName());
        
        // If the file is missing, this skips straight to the fallback retriever.
        if ( serializedModelFile.exists() )
        {
            try 
            {
                final FileInputStream fileInputStream = new FileInputStream(serializedModelFile );
                
                final BufferedInputStream bis = new BufferedInputStream( fileInputStream, BUFFER_SIZE );
                
                try
                {
                    serializedModelInputStream = new ObjectInputStream(bis);
                }
                catch ( final IOException e )
                {
                    fileInputStream.close();
                    throw e;
                }
                
                // The cast is not checked here. A stored object of the wrong type only fails
                // later, where the caller uses it as T.
                final T model = (T) serializedModelInputStream.readObject();
                
                // A file that deserializes to null is treated like an unreadable one and falls
                // through to the fallback.
                if (model != null) {
                    DLog.logf("Successfully de-serialized model: %s", model.getClass().getSimpleName());
                    return model;
                } 
                
                DLog.logf("Successfully de-serialized model, but it was null. Using fallback retriever for %s",
                        DLog.maskString(serializedModelFile));
            } 
            catch ( final IOException | ClassNotFoundException ex ) 
            {
                // I/O and missing-class errors are logged and swallowed, so a corrupt or outdated
                // file never fails the call; the fallback retriever is used instead.
                DLog.warnf("Serialized model file exists but could be de-serialized for %s",
                        DLog.maskString( serializedModelFile ) );
            }
            finally 
            {
                // Null when the file did not exist or the ObjectInputStream was never built.
                // Closing it also closes the wrapped buffered and file streams.
                if (serializedModelInputStream != null)
                {
                    try 
                    {
                        serializedModelInputStream.close();
                    } 
                    catch ( final IOException e ) 
                    {
                        //Ignore
                    }
                }
            }
        }
        
        // Reached on every path that did not return a model: no file, a null object, or a read
        // failure.
        return mFallbackRetriever.get( response );
    }
}
