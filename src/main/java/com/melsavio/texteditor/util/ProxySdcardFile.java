/*
 * Keeps a static list of directory trees the app holds persisted read/write grants for. It maps
 * paths on the removable storage volume to DocumentFile entries inside those trees.
 * initPersistedUriPermissions runs first: it records the external volume path, loads the
 * DocumentsContract class that callMethodGetTreeDocumentId needs, and fills the list from the
 * resolver's persisted grants. addUriPermisstion adds a newly picked tree and takes a grant for
 * it, and releasePersisitableUriPermission empties the list and releases the grants it finds.
 * getAccordingDF then searches the list for a path's entry.
 */
package com.melsavio.texteditor.util;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import com.melsavio.texteditor.activity.FileBrowser;
import com.melsavio.texteditor.activity.TextEditorApplication;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ProxySdcardFile {
    private static String sClassNameForDocumentContract = "android.provider.DocumentsContract";
    /**
     * Set by initPersistedUriPermissions. Until then callMethodGetTreeDocumentId fails inside its
     * try and returns null, so addUriPermisstion stores nothing.
     */
    private static Class<?> sClassDocumentContract = null;
    /**
     * Shared by every static method here. Entries are appended and only removed all at once, by
     * releasePersisitableUriPermission.
     */
    static List<UriHolder> sListUriPermissions = new ArrayList<>();
    /**
     * Resolved when the class is first initialized, so the application instance must already exist
     * by then.
     */
    private static ContentResolver sCRInstance = TextEditorApplication.getInstance().getContentResolver();
    /**
     * Null until initStorages finds a volume outside FileBrowser.SD_CARD_PATH. While it is null,
     * no path counts as external.
     */
    public static String EXTERNAL_SDCARD = null;

    /**
     * One granted tree. mUuid and mPath are the parts of its tree document id before and after the
     * first colon, and mDir is the tree root as a DocumentFile.
     */
    public static class UriHolder {
        public String mUuid;
        public String mPath;
        public Uri mUri;
        DocumentFile mDir;
    }

    private static void initStorages() {
        ArrayList<String> listSdcards = FileUtils.getInternalAndExternalStoragePath(TextEditorApplication.getInstance());
        for (String path : listSdcards) {
            // Each path not under the internal root overwrites the field, so when there are
            // several, the last one listed wins.
            if (!path.startsWith(FileBrowser.SD_CARD_PATH)) {
                EXTERNAL_SDCARD = path;
            }
        }
    }

    //获取有权限访问的目录列表
    public static void initPersistedUriPermissions() {
        try {
            initStorages();

            sClassDocumentContract = Class.forName(sClassNameForDocumentContract);

            // The reflective call returns null on failure, which ends the method the same way as
            // an empty list.
            List<?> uriPermissionList = (List<?>) ObjectHelper.invokeMethod(sCRInstance, "getPersistedUriPermissions");
            if (uriPermissionList == null || uriPermissionList.size() == 0) {
                return;
            }

            for (Object obj : uriPermissionList) {
                Uri uri = (Uri) ObjectHelper.invokeMethod(obj, "getUri");

                if (uri != null) {
                    UriHolder uh = new UriHolder();
                    uh.mUri = uri;

                    String treeId = callMethodGetTreeDocumentId(uri);
                    if (!TextUtils.isEmpty(treeId)) {
                        // For the id "ABCD:Docs", the uuid is "ABCD" and the path is "Docs". An id
                        // with no colon, or one starting with a colon, leaves both unset, yet the
                        // holder is still added with only mUri.
                        int offset = treeId.indexOf(":");
                        if (offset > 0) {
                            uh.mUuid = treeId.substring(0, offset);
                            uh.mPath = treeId.substring(offset + 1);
                            uh.mDir = DocumentFile.fromTreeUri(TextEditorApplication.getInstance(), uri);
                        }
                    }

                    sListUriPermissions.add(uh);
                }
            }
        } catch (Exception ignored) {
        }
    }

    public static void addUriPermisstion(Uri treeUri) {
        if (treeUri == null) {
            return;
        }

        String treeId = callMethodGetTreeDocumentId(treeUri);
        if (TextUtils.isEmpty(treeId)) {
            return;
        }

        int offset = treeId.indexOf(":");
        // Unlike the startup load, an id without a uuid part is rejected before anything is
        // stored.
        if (offset <= 0) {
            return;
        }

        UriHolder uh = new UriHolder();
        uh.mUri = treeUri;
        uh.mUuid = treeId.substring(0, offset);
        uh.mPath = treeId.substring(offset + 1);
        uh.mDir = DocumentFile.fromTreeUri(TextEditorApplication.getInstance(), treeUri);
        // After storing the holder, asks the resolver by reflection to persist both read and write
        // access to the tree.
        sListUriPermissions.add(uh);
        //takePersistableUriPermission
        ObjectHelper.invokeMethod(sCRInstance, "takePersistableUriPermission", new Class[]{Uri.class, int.class}, new Object[]{treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION});
    }

    //release granted persistable permission
    public static void releasePersisitableUriPermission() {
        // The in-memory list is cleared first, even when the resolver then reports no grants.
        sListUriPermissions.clear();
        List<?> uriPermissionList = (List<?>) ObjectHelper.invokeMethod(sCRInstance, "getPersistedUriPermissions");
        if (uriPermissionList == null || uriPermissionList.size() == 0) {
            return;
        }

        for (Object obj : uriPermissionList) {
            Uri uri = (Uri) ObjectHelper.invokeMethod(obj, "getUri");

            if (uri != null) {
                ObjectHelper.invokeMethod(sCRInstance, "releasePersistableUriPermission", new Class[]{Uri.class, int.class}, new Object[]{uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION});
                
            }
        }
    }

    /**
     * Any failure gives null, including the class not yet being loaded or a uri that is not a tree
     * uri.
     */
    public static String callMethodGetTreeDocumentId(Uri uri) {
        String treeId = null;
        try {
            Method method = sClassDocumentContract.getMethod("getTreeDocumentId", Uri.class);
            treeId = (String) method.invoke(null, uri);
        } catch (Exception ignored) {
        }

        return treeId;
    }

    public static boolean isExternalSDCardFile(String path) {
        // A plain string-prefix test against the recorded external volume path.
        return !TextUtils.isEmpty(path) && !TextUtils.isEmpty(EXTERNAL_SDCARD) && path.startsWith(EXTERNAL_SDCARD);
    }

    public static DocumentFile getAccordingDF(String fileFullPath) {
        // Only paths on the external volume are looked up. The first tree whose walk finds the
        // path wins.
        if (isExternalSDCardFile(fileFullPath)) {
            for (UriHolder tmp : sListUriPermissions) {
                DocumentFile df = getAccordingDFile(tmp.mDir, fileFullPath);
                if (df != null) {
                    return df;
                }
            }
        }

        return null;
    }

    /**
     * Finds the picked directory's name inside the full path, then walks the remaining segments
     * one child at a time. It returns the entry of the last segment.
     * For "/storage/X/Docs/a/b.txt" with dir "Docs", the segments are "", "a" and "b.txt".
     */
    private static DocumentFile getAccordingDFile(DocumentFile pickedDir, String fileFullPath) {
        if (pickedDir == null || TextUtils.isEmpty(fileFullPath)) {
            return null;
        }

        final String pickedDirName = pickedDir.getName();
        if (TextUtils.isEmpty(pickedDirName) || TextUtils.isEmpty(fileFullPath)) {
            return null;
        }

        if (!fileFullPath.contains(pickedDirName)) {
            return null;
        }

        File orgFile = new File(fileFullPath);
        // Matches the first occurrence of the directory name anywhere in the string, not a whole
        // path segment.
        int index = fileFullPath.indexOf(pickedDirName);
        String subPath = fileFullPath.substring(index + pickedDirName.length());
        // Empty segments, such as the leading one, are skipped below. level still counts them, so
        // it can be compared with paths.length.
        String[] paths = subPath.split(File.separator);

        DocumentFile file = pickedDir;
        if (!TextUtils.isEmpty(subPath)) {
            int level = 0;
            for (String directoryName : paths) {
                level++;

                if (TextUtils.isEmpty(directoryName)) {
                    continue;
                }

                boolean isTheDirectory = false;

                // The children are listed once per segment. If a segment has no child of that
                // name, the walk ends with null.
                for (DocumentFile dfs : file.listFiles()) {
                    if (directoryName.equals(dfs.getName())) {
                        isTheDirectory = true;
                        file = dfs;
                        // The last segment's entry is the result, not a folder of the same name
                        // on the way.
                        if (level == paths.length && file.getName().equals(orgFile.getName())) {
                            return file;
                        }
                        break;
                    }
                }

                if (isTheDirectory) {
                    continue;
                }

                return null;
            }
        }

        // Reached when the path ends exactly at the picked directory, which is then the result.
        return file;
    }

}
