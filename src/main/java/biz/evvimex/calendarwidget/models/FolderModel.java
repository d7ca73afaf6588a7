/*
 * Holds one folder parsed by Gson from the folder-list response, with child folders and linked
 * folders nested as lists of the same type; GetFoldersRequest fills folderColor, and
 * FetchAppointmentsRequest searches only folders that isChecked accepts.
 */
package biz.evvimex.calendarwidget.models;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FolderModel {
    public String id;
    public String name;
    @SerializedName("folder")
    public ArrayList<FolderModel> folders;
    @SerializedName("link")
    public ArrayList<FolderModel> links;
    @SerializedName("f")
    public String flags;

    public int rid;
    public String zid;

    //colors
    public String rgb;
    public String folderColor;
    public int color;

    /**
     * True only when the flag string is non-empty and contains a '#'; null or empty flags count as
     * unchecked.
     */
    public boolean isChecked() {
        return !TextUtils.isEmpty(flags) && flags.contains("#");
    }

    @NonNull
    @Override
    public String toString() {
        return "id: " + id + "name: " + name + "folders: " + folders + "links: " + links + "flags: " + flags + 
                "rid: " + rid + "zid: " + zid + "rgb: " + rgb + "folderColor: " + folderColor + "owner: " + owner + "color: " + color;
    }

    public String owner;
}
