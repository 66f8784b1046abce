// Stand-in for MMKV's handler interface (com.tencent.mmkv, served only as an AAR): the callbacks the SDK implements.
package com.tencent.mmkv;

public interface MMKVHandler {

    boolean wantLogRedirecting();

    void mmkvLog(MMKVLogLevel level, String file, int line, String function, String message);

    MMKVRecoverStrategic onMMKVCRCCheckFail(String mmapId);

    MMKVRecoverStrategic onMMKVFileLengthError(String mmapId);
}
