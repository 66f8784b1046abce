package com.pridavo.sdk.common.storage;

import java.util.List;
import java.util.Map;

public interface Database {

    void execute(String sql, Object... args);

    /**
     * begin starts a transaction; commit keeps its changes, and close ends it without them.
     */
    void begin();

    void commit();

    void close();

    long insert(String table, Object... args);

    List<Map<String, Object>> query(String sql, Object... args);

    Map<String, Object> queryOne(String sql, Object... args);
}
