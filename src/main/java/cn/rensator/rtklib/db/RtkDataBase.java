/*
 * The Room database file rtk_info.db holds RtkInfo rows. It is built once per process on the first
 * getInstance call and reached through getRtkDao.
 */
package cn.rensator.rtklib.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities = {RtkInfo.class}, version = 1, exportSchema = false)
public abstract class RtkDataBase extends RoomDatabase {

    private static volatile RtkDataBase instance;

    public static RtkDataBase getInstance(Context context) {
        // Double-checked locking: volatile makes the built instance visible to other threads, and
        // the application context keeps an activity from being held.
        if (instance == null) {
            synchronized (RtkDataBase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), RtkDataBase.class, "rtk_info.db").build();
                }
            }
        }
        return instance;
    }

    public abstract RtkDao getRtkDao();
}
