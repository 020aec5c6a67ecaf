/*
 * Wraps android.util.Log with a per-tag LogCategory lookup and a lazily created shared instance.
 * The static helpers look up the tag in tagLogTypes, falling back to AllLog, then pass the
 * category, tag and message to a private writer. Each writer calls the matching Log level and
 * returns its Int. configureTag records a category through LoggerFactory, which also creates the
 * singleton on first use.
 */
package com.valvovik.sye.syeClient.logging

import android.util.Log
import com.valvovik.sye.syeClient.util.LogCategories
import com.valvovik.sye.syeClient.util.LogCategories.LogCategory
import java.util.Collections

class Logger2 {

    companion object{
        private val logListeners: MutableList<LogCategories> = Collections.synchronizedList(mutableListOf())

        // Tag-specific log categories
        private val tagLogTypes: MutableMap<String, LogCategory> = Collections.synchronizedMap(mutableMapOf())

        // Singleton instance
        @Volatile
        private var instance: Logger2? = null
        /**
         * Returns null until setInstance or the factory has run; getInstance2 goes through the
         * factory and so never returns null.
         */
        fun getInstance(): Logger2? {
            return instance
        }

        /**
         * Replaces the stored instance with no check, so the factory returns the new one from then
         * on.
         */
        fun setInstance(logger: Logger2) {
            instance = logger
        }

        val factory: LoggerFactory =
            LoggerFactory()

        @JvmStatic
        fun configureTag(tag: String, logType: LogCategory): Logger2{
            return factory.configureTag(tag, logType)
        }


        @JvmStatic
        fun getInstance2(): Logger2{
            return factory.getInstance()
        }

        /**
         * Returns the live map itself, so writes through it change the category every later
         * logging call finds.
         */
        fun getTagLogTypes():MutableMap<String, LogCategory>{
            return tagLogTypes
        }

        @JvmStatic
        fun error(tag:String,  msg:String):Int{
            // For example, after configureTag("Net", X), error("Net", m) resolves X, while
            // error("Other", m) resolves AllLog. debug and verboseLog do the same lookup with ?:.
            val logCategory: LogCategory =
                if (tagLogTypes.containsKey(tag)){
                    tagLogTypes.get(tag)!!
                }else{
                    LogCategory.AllLog
                }

            // The Int from Log.e is returned unchanged.
            return logError(logCategory, tag, msg)
        }

        @JvmStatic
        fun verbose(tag:String, msg:String):Int{
            val logCategory: LogCategory =
            if (tagLogTypes.containsKey(tag)){
                tagLogTypes.get(tag)!!
            }else{
                LogCategory.AllLog
            }

            return logVerbose(logCategory, tag, msg)
        }


        @JvmStatic
        fun warn(tag:String, msg:String):Int{
            val logCategory: LogCategory =
            if (tagLogTypes.containsKey(tag)){
                tagLogTypes.get(tag)!!
            }else{
                LogCategory.AllLog
            }

            return logWarn(logCategory, tag, msg)
        }

        @JvmStatic
        fun debug(tag:String, msg:String):Int = logDebug(tagLogTypes[tag] ?: LogCategory.AllLog, tag, msg)

        /**
         * Behaves the same as verbose: same lookup, same Log.v call.
         */
        @JvmStatic
        fun verboseLog(tag:String, msg:String):Int = logVerbose(tagLogTypes[tag] ?: LogCategory.AllLog, tag, msg)

        @JvmStatic
        fun info(tag:String, msg:String):Int{
            val logCategory: LogCategory =
                if (tagLogTypes.containsKey(tag)){
                    tagLogTypes.get(tag)!!
                }else{
                    LogCategory.AllLog
                }

            return logInfo(logCategory, tag, msg)
        }

        private fun logError(logCategory: LogCategory, tag:String, msg:String):Int{

            synchronized(logListeners){for(logListener in logListeners){
                // listeners are not notified
            }
            }

            // Writes at error level whatever logCategory holds.
            return Log.e(tag, msg)
        }

        private fun logDebug(logCategory: LogCategory, tag:String, msg:String):Int{
            synchronized(logListeners){
                for(logListener in logListeners){
                    // listeners are not notified
                }
            }

            return Log.d(tag, msg)
        }

        fun logVerbose(logCategory: LogCategory, tag:String, msg:String):Int{
            synchronized(logListeners){for(logListener in logListeners){
                // listeners are not notified
            }
            }

            return Log.v(tag, msg)
        }

        fun logWarn(logCategory: LogCategory, tag:String, msg:String):Int{
            synchronized(logListeners){for(logListener in logListeners){
                // listeners are not notified
            }
            }

            return Log.w(tag, msg)
        }


        fun logInfo(logCategory: LogCategory, tag:String, msg:String):Int{
            synchronized(logListeners){for(logListener in logListeners){
                // listeners are not notified
            }
            }

            return Log.i(tag, msg)
        }
    }

    // Per-instance forms of the tag loggers above, for callers holding the instance.
    @JvmName("verboseTo") fun verbose(tag: String, msg: String): Int = Companion.verbose(tag, msg)
    @JvmName("warnTo") fun warn(tag: String, msg: String): Int = Companion.warn(tag, msg)

    class LoggerFactory{

        // This is double-checked locking. The outer check skips the lock once an instance exists.
        // The inner check keeps two racing threads from each creating one. Because instance is
        // @Volatile, a thread that skips the lock still sees the written instance.
        fun getInstance(): Logger2{
            if (Logger2.getInstance() == null ) {
                synchronized(Logger2::class.java) {
                    if (Logger2.getInstance() == null) {
                        setInstance(Logger2())
                    }
                }
            }
            // The field is read again rather than kept in a local, so an instance set meanwhile by
            // setInstance is what gets returned.
            return Logger2.getInstance()!!
        }

        // put overwrites any earlier category for the tag. Returning the singleton, created if
        // needed, lets configureTag double as an accessor.
        fun configureTag(tag: String, logType: LogCategory): Logger2{
            getTagLogTypes().put(tag, logType)
            return getInstance()
        }
    }
}
