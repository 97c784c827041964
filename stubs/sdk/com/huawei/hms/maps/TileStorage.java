// Stand-in for the HMS Core SDK (not served): where map tiles are stored.
package com.huawei.hms.maps;

public interface TileStorage {
    interface Listener {
        void onVersion(String dataVersion, String updateTime);

        void onEmpty();

        void onData(byte[] data);
    }

    interface Backend {
        boolean getDataVersion(String dbPath, String tableName, Listener listener);

        boolean getTile(String dbPath, String tableName, String key, Listener listener);

        int createDatabase(String path);

        int deleteTiles(String dbPath, String tableNames, String keys);

        int putDataVersion(String dbPath, String tileDBName, String dataVersion, String updateTime);

        int putTile(String dbPath, String tableName, String key, byte[] data);

        int deleteDatabase(String path);

        int putVmpVersion(String dbPath, String vmpTileVersion);

        String getVmpVersion(String dbPath);
    }
}
