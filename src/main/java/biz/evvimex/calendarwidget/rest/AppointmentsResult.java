/*
 * Gson wrapper for the search response, whose "appt" array becomes the appointment list.
 */
package biz.evvimex.calendarwidget.rest;

import biz.evvimex.calendarwidget.models.Appointment;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AppointmentsResult {
    @SerializedName("appt")
    public ArrayList<Appointment> appointments;
}
