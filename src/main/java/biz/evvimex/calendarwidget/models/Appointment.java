package biz.evvimex.calendarwidget.models;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Gson fills instances without calling the constructor, so parsed appointments keep date as null
 * and getDate() falls back to instance data.
 */
public class Appointment {
    public String uid;

    @SerializedName("invId")
    public String inviteId;

    // Instance date in yyyyMMdd form, used by getDate() for appointments with instance data.
    public String utcDate;

    // The hash color
    public String colorHash;
    public String name;
    // Explicit date of the appointment; getDate() returns it when set.
    private final Date date;

    @SerializedName("dur")
    public long duration;

    // Indicates whether the appointment spans the entire day.
    public boolean allDay;

    // The folder identifier linked to the appointment.
    @SerializedName("l")
    public String folderId;

    // An array holding data specific to each instance of the appointment, such as start times.
    @SerializedName("inst")
    public ArrayList<InstanceData> instanceData;

    public Appointment(String uid, String color, String name, Date date) {
        this.uid = uid;
        this.colorHash = color;
        this.name = name;
        this.date = date;
    }

    /**
     * Resolves in a fixed order: the explicit date, then utcDate, then the first instance's start,
     * then the current time. Never returns null.
     */
    public Date getDate() {
        if (date != null) {
            return date;
        }

        if (instanceData != null && !instanceData.isEmpty()) {
            if (!TextUtils.isEmpty(utcDate)) {
                // Parsed in the default time zone, so 20240115 becomes local midnight of that day.
                // A bad string falls through to the instance start.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                try {
                    return sdf.parse(this.utcDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // startTime is read as epoch milliseconds.
            return new Date(instanceData.get(0).startTime);
        }

        return new Date();
    }

    /**
     * Never returns null; an appointment without invId yields "".
     */
    public String getId() {
        return inviteId != null ? inviteId : "";
    }

    @NonNull
    @Override
    public String toString() {
        return  "uid: " + uid + ", " +
                "utcDate: " + utcDate + ", " +
                "invId: " + inviteId + ", " +
                "colorHash: " + colorHash + ", " +
                "name: " + name + ", " +
                "date: " + date + ", " +
                "duration: " + duration + ", " +
                "allDay: " + allDay + ", " +
                "folderId: " + folderId + ", " +
                "instanceData: " + instanceData;
    }
}
