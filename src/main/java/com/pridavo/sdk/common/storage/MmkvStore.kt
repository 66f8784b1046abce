/*
 * Stores typed key-value pairs in one MMKV instance shared across processes, and keeps each
 * store's keys apart with a "fl_<name>#" prefix. Every read and write first runs any pending
 * import from the store's SharedPreferences file. An import becomes pending when MMKV reports a
 * CRC or file-length error and discards its data. Writes can also be mirrored into that
 * SharedPreferences file on a background executor, so the file holds copies of mirrored keys for
 * such an import. init must run while an activity is tracked, before getStore or any
 * SharedPreferences access.
 */
package com.pridavo.sdk.common.storage

import android.content.Context
import android.content.SharedPreferences
import com.getkeepsafe.relinker.ReLinker
import com.pridavo.sdk.common.ActivityTracker
import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.executor.Dispatcher
import com.pridavo.sdk.common.util.isDebuggable
import com.tencent.mmkv.MMKV
import com.tencent.mmkv.MMKVHandler
import com.tencent.mmkv.MMKVLogLevel
import com.tencent.mmkv.MMKVRecoverStrategic

class MmkvStore(name: String) {

    /**
     * Also the SharedPreferences file name; a store named "dft" uses MMKV keys like
     * "fl_dft#token".
     */
    private val prefix = "fl_$name"

    // SharedPreferences file used for migration and for mirrored writes
    private val prefsLazy = lazy {
        openPrefs(this)
    }

    fun getPrefs(): SharedPreferences = prefsLazy.value

    private fun ensureMigrated() {
        if (needsMigration) {
            // Double-checked under a class-wide lock, since all stores share one MMKV instance and
            // one flag; if the import throws, the flag stays set and the next call retries.
            synchronized(MmkvStore::class) {
                if (needsMigration) {
                    try {
                        mmkv.importFromSharedPreferences(getPrefs())
                        needsMigration = false
                    } catch (e: Throwable) {
                        ErrorReporter.reportException(e)
                    }
                }
            }
        }
    }

    fun containsKey(key: String): Boolean {
        ensureMigrated()
        return mmkv.containsKey("$prefix#$key")
    }

    fun putString(k: String, v: String, syncToPrefs: Boolean = false) {
        ensureMigrated()
        val fullKey = "$prefix#$k"
        mmkv.encode(fullKey, v)
        // The mirror write runs later on the executor, so SharedPreferences can briefly lag MMKV;
        // the getters read only MMKV.
        if (syncToPrefs) {
            executor.post {
                persistString(this, fullKey, v)
            }
        }
    }

    fun putBool(k: String, v: Boolean, syncToPrefs: Boolean = false) {
        ensureMigrated()
        val fullKey = "$prefix#$k"
        mmkv.encode(fullKey, v)
        if (syncToPrefs) {
            executor.post {
                persistBool(this, fullKey, v)
            }
        }
    }

    fun putInt(k: String, v: Int, syncToPrefs: Boolean = false) {
        ensureMigrated()
        val fullKey = "$prefix#$k"
        mmkv.encode(fullKey, v)
        if (syncToPrefs) {
            executor.post {
                persistInt(this, fullKey, v)
            }
        }
    }

    fun putLong(k: String, v: Long, syncToPrefs: Boolean = false) {
        ensureMigrated()
        val fullKey = "$prefix#$k"
        mmkv.encode(fullKey, v)
        if (syncToPrefs) {
            executor.post {
                persistLong(this, fullKey, v)
            }
        }
    }

    /**
     * A missing key gives MMKV's default for the type rather than an error.
     */
    fun getInt(k: String) = run { ensureMigrated(); mmkv.decodeInt("$prefix#$k") }

    fun getLong(k: String) = run { ensureMigrated(); mmkv.decodeLong("$prefix#$k") }

    fun getBool(k: String) = run { ensureMigrated(); mmkv.decodeBool("$prefix#$k") }

    fun getString(k: String) = run { ensureMigrated(); mmkv.decodeString("$prefix#$k") }

    fun remove(k: String) { ensureMigrated(); mmkv.removeValueForKey("$prefix#$k") }

    fun removeKeys(vararg k: String) {
        ensureMigrated()
        mmkv.removeValuesForKeys(k.map { "$prefix#$it" }.toTypedArray())
    }

    private val executor = Dispatcher.getOrCreateExecutor()

    companion object{

        private val mmkvLazy = lazy { createMmkv() }
        private val mmkv: MMKV
            get() = mmkvLazy.value
        private fun createMmkv(): MMKV{
            // Multi-process mode lets other processes of the app read and write the same default
            // file.
            val kv = MMKV.defaultMMKV(MMKV.MULTI_PROCESS_MODE, null)
            kv.enableAutoKeyExpire(0)
            return kv
        }

        @Volatile
        private var needsMigration = false

        // Throws if init has not run yet.
        fun getStore() = defaultInstance!!

        @Volatile
        private var defaultInstance: MmkvStore? = null

        private fun openPrefs(store: MmkvStore): SharedPreferences {
            val activity = ActivityTracker.activity!!
            val prefs = activity.getSharedPreferences(store.prefix, Context.MODE_PRIVATE)
            return prefs
        }

        fun persistString(store: MmkvStore, key: String, value: String){
            // commit writes to disk synchronously, on the executor thread rather than the
            // caller's.
            store.getPrefs().edit().putString(key, value).commit()
        }

        fun persistBool(store: MmkvStore, key: String, value: Boolean){
            store.getPrefs().edit().putBoolean(key, value).commit()
        }

        fun persistInt(store: MmkvStore, key: String, value: Int){
            store.getPrefs().edit().putInt(key, value).commit()
        }

        fun persistLong(store: MmkvStore, key: String, value: Long){
            store.getPrefs().edit().putLong(key, value).commit()
        }

        fun init() {
            val activity = ActivityTracker.activity!!
            // MMKV's native library is loaded through ReLinker; logging is at warning level in
            // non-debuggable builds and at debug level otherwise.
            MMKV.initialize(activity, ::loadNativeLibrary,if(!isDebuggable()) MMKVLogLevel.LevelWarning else MMKVLogLevel.LevelDebug)
            MMKV.registerHandler(MmkvHandler())
            defaultInstance = MmkvStore("dft")
        }

        fun loadNativeLibrary(name:String){
            ReLinker.loadLibrary(ActivityTracker.activity, name)
        }

        private class MmkvHandler : MMKVHandler {
            override fun wantLogRedirecting(): Boolean {
                return false
            }

            override fun mmkvLog(level: MMKVLogLevel?, file: String?, line: Int, function: String?, message: String?) {
            }

            override fun onMMKVCRCCheckFail(mmapId: String): MMKVRecoverStrategic {
                ErrorReporter.reportException(Exception("mmkv_onMMKVCRCCheckFail-$mmapId"))
                needsMigration = true
                // After the report, MMKV drops the damaged data, and the next access through any
                // store reimports from that store's SharedPreferences.
                return MMKVRecoverStrategic.OnErrorDiscard
            }

            override fun onMMKVFileLengthError(mmapId: String): MMKVRecoverStrategic {
                ErrorReporter.reportException(Exception("mmkv_onMMKVFileLengthError-$mmapId"))
                needsMigration = true
                return MMKVRecoverStrategic.OnErrorDiscard
            }

        }
    }
}
