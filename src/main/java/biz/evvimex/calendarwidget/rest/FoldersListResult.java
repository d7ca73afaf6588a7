/*
 * Gson wrapper for the folder-list response; its "folder" array holds the root entries.
 */
package biz.evvimex.calendarwidget.rest;

import biz.evvimex.calendarwidget.models.FolderModel;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FoldersListResult {

    @SerializedName("folder")
    public ArrayList<FolderModel> result;
}
