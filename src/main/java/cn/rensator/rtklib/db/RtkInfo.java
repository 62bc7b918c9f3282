/*
 * Describes one stored rtk_info row, mapped to columns by Room annotations, and lets it travel
 * between Android components as a Parcelable. Writing and reading the parcel use the same field
 * order: id, type, auto type, config, creation time.
 */
package cn.rensator.rtklib.db;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Rtk information entity class.
 */
@Entity(tableName = "rtk_info")
public class RtkInfo implements Parcelable{
    /**
     * Unique rtk id, use as primary key, auto increment.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "rtk_id")
    public long rtkId;

    @ColumnInfo(name = "rtk_type")
    public String rtkType;

    @ColumnInfo(name = "auto_type")
    public String autoType;

    @ColumnInfo(name = "config_info")
    public String configInfo;

    /**
     * Primitive long, so it defaults to 0 and the column is NOT NULL.
     */
    @ColumnInfo(name = "create_time")
    public long createTime;

    /**
     * Constructor
     */
    public RtkInfo(){

    }


    /**
     * Required by Parcelable; rebuilds objects through the protected parcel constructor.
     */
    public static final Creator<RtkInfo> CREATOR = new Creator<RtkInfo>() {
        @Override
        public RtkInfo createFromParcel(Parcel source) {
            return new RtkInfo(source);
        }

        @Override
        public RtkInfo[] newArray(int size) {
            return new RtkInfo[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing either side alone
     * would shift every later value.
     */
    protected RtkInfo(@NonNull Parcel source){
        this.rtkId = source.readLong();
        this.rtkType = source.readString();
        this.autoType = source.readString();
        this.configInfo = source.readString();
        this.createTime = source.readLong();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeLong(this.rtkId);
        dest.writeString(this.rtkType);
        dest.writeString(this.autoType);
        dest.writeString(this.configInfo);
        dest.writeLong(this.createTime);
    }

}
