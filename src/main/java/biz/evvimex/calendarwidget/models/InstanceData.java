/*
 * Maps one instance of an appointment from JSON, with the start time under "s" and a date string
 * under "ridZ".
 */
package biz.evvimex.calendarwidget.models;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class InstanceData {
    @SerializedName("s")
    public long startTime;

    @SerializedName("ridZ")
    public String utcDate;

    @NonNull
    @Override
    public String toString() {
        return "startTime: " + startTime + ", utcDate: " + utcDate;
    }
}
