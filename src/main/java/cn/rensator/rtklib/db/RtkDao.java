/*
 * Room access to the rtk_info table. Records can be added and deleted, and read as a whole, by
 * type, newest by type, newest overall, or matching both type and config.
 */
package cn.rensator.rtklib.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface RtkDao {

    @Insert
    void addRecord(RtkInfo rtkInfo);

    @Delete
    void deleteRecord(RtkInfo rtkInfo);

    @Query("SELECT * FROM rtk_info")
    List<RtkInfo> loadAll();

    @Query("SELECT * FROM rtk_info WHERE rtk_type = :rtkType")
    List<RtkInfo> loadInfoByType(String rtkType);

    /**
     * Newest means the highest rtk_id; the result is null when no row has that type.
     */
    @Query("SELECT * FROM rtk_info WHERE rtk_type = :rtkType ORDER BY rtk_id DESC LIMIT 1")
    RtkInfo loadRecordByType(String rtkType);

    @Query("SELECT * FROM rtk_info ORDER BY rtk_id DESC LIMIT 1")
    RtkInfo loadLastRecord();

    @Query("SELECT * FROM rtk_info WHERE rtk_type = :rtkType AND config_info = :config")
    List<RtkInfo> loadSameRtkInfo(String rtkType, String config);
}
