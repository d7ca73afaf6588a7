/*
 * Resolves a folder's display colour as a hex string. getFolderColorById flattens the folders with
 * their nested children and returns the stored colour of a folder matching the id. getColor
 * derives a colour from a folder's own fields, using the index-aligned lists COLOR_CODES and
 * RGB_CODES.
 */
package biz.evvimex.calendarwidget.utils;

import android.text.TextUtils;

import biz.evvimex.calendarwidget.models.FolderModel;

import java.util.ArrayList;
import java.util.Arrays;

public class FolderUtils {
    /**
     * Index into RGB_CODES used when a folder has neither rgb nor a non-zero color.
     */
    public static int DEFAULT_FOLDER_COLOR = 1;

    /**
     * Indexed in step with RGB_CODES. Entry 0 is null because getColor treats a color of 0 as
     * unset.
     */
    public static ArrayList<String> COLOR_CODES = new ArrayList<>(
            Arrays.asList(
                    null,
                    "BLUE",
                    "CYAN",
                    "GREEN",
                    "PURPLE",
                    "RED",
                    "YELLOW",
                    "PINK",
                    "GRAY",
                    "LIME"));

    public static ArrayList<String> RGB_CODES = new ArrayList<>(
            Arrays.asList(
                    "#999999",
                    "#42a5f6", //Blue
                    "#00BCD4",
                    "#66bb6a", //Green
                    "#5B69C3", //Purple
                    "#F1524A", //Red
                    "#ef6c00", //Orange
                    "#E91E63",
                    "#999999",
                    "#ffa500"
                    ));

    public static String getFolderColorById(String folderId, ArrayList<FolderModel> folders) {
        ArrayList<FolderModel> foldersData = new ArrayList<>();
        foldersData.addAll(folders);
        foldersData.addAll(getChildFolders(folders));
        // Returned when the id or the folder list is empty, or when nothing matches.
        String color = "#000099";
        if (!TextUtils.isEmpty(folderId) && !foldersData.isEmpty()) {
            // The scan does not stop at a match, so the last matching folder in the flattened list
            // wins.
            for (FolderModel folder : foldersData) {
                // For an id like "abc:12", a folder with a non-zero rid must have zid "abc" and
                // rid 12, while a folder with rid 0 compares its whole id instead. A non-numeric
                // part after the colon makes parseInt throw.
                if (folderId.contains(":")) {
                    String zId = folderId.split(":")[0];
                    int rId = Integer.parseInt(folderId.split(":")[1]);
                    if (folder.rid != 0) {
                        if (folder.zid.equals(zId) && folder.rid == rId) {
                            color = folder.folderColor;
                        }
                    } else if (folder.id.equals(folderId)) {
                        color = folder.folderColor;
                    }
                } else if (folder.id.equals(folderId)) {
                    color = folder.folderColor;
                }
            }
        }
        return color;
    }

    /**
     * Gathers the children of folders that have a non-empty child list and recurses on them for
     * deeper levels. The deeper results come before the children in the returned list.
     */
    private static ArrayList<FolderModel> getChildFolders(ArrayList<FolderModel> folders) {
        ArrayList<FolderModel> result = new ArrayList<>();
        ArrayList<FolderModel> bookmarks = new ArrayList<>();
        ArrayList<FolderModel> scopedFolders = new ArrayList<>();
        ArrayList<FolderModel> foldersWithChildren = new ArrayList<>();
        for (FolderModel folder : folders) {
            if (folder.folders != null && folder.folders.size() > 0) {
                foldersWithChildren.add(folder);
            }
        }
        for (FolderModel folder : foldersWithChildren) {
            scopedFolders.addAll(new ArrayList<>(scopedFolders));
            scopedFolders.addAll(folder.folders);
            bookmarks = getChildFolders(scopedFolders);
        }
        result.addAll(bookmarks);
        result.addAll(scopedFolders);
        return result;
    }

    public static String getColor(FolderModel folder) {
        if (!TextUtils.isEmpty(folder.rgb)) {
            return folder.rgb;
        } else if (folder.color != 0) {
            // Example: color 3 is below the list size of 10, so RGB_CODES.get(3) returns
            // "#66bb6a".
            int indexOfColorCode = folder.color < FolderUtils.COLOR_CODES.size() ? folder.color : -1;

            if (indexOfColorCode >= 0) {
                return FolderUtils.RGB_CODES.get(indexOfColorCode);
            } else {
                // Only values above 9 get here; they are out of range and throw.
                return FolderUtils.COLOR_CODES.get(folder.color).toLowerCase();
            }
        } else if (!TextUtils.isEmpty(folder.owner)) {
            // Without rgb or color, the result is entry 1 of RGB_CODES, "#42a5f6", whether or not
            // an owner is set.
            return RGB_CODES.get(DEFAULT_FOLDER_COLOR);
        } else {
            return RGB_CODES.get(DEFAULT_FOLDER_COLOR);
        }
    }

}
