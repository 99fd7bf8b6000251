/*
 * Stores and queries the app's local records over the DBOpenHelper database, through one
 * process-wide instance that opens the database once in its constructor. The records cover
 * download tracking, download-manager entries, message ids, a game library (product) and the
 * user's own games (mygame), mostly keyed by package name or by a download file id. Every data
 * method first checks db.isOpen(). After releaseDB closes the handle, those methods do nothing and
 * return empty lists, zero, an empty string, null, false or fresh model objects. Several
 * single-record lookups loop over all matches and keep the last row read.
 */
package com.calbedor.game.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.calbedor.game.modle.DownLoadManagerInfo;
import com.calbedor.game.modle.DownLoadStauts;
import com.calbedor.game.modle.GameDetail;
import com.calbedor.game.modle.Messager;
import com.calbedor.game.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ProductService {

    private DBOpenHelper dbOpenHelper;

    /**
     * This one handle is opened in the constructor and shared by every method. releaseDB closes
     * it, and nothing in this class opens it again.
     */
    private SQLiteDatabase db = null;

    /**
     * Holds the shared instance; it stays null until getInstance is first called.
     */
    private static ProductService instance = null;

    private ProductService(Context context) {
        this.dbOpenHelper = new DBOpenHelper(context);
        // getReadableDatabase normally returns a writable handle, and the insert, update and
        // delete methods all write through this same handle.
        this.db = this.dbOpenHelper.getReadableDatabase();
    }

    /**
     * Builds the instance on the first call from the application context, so a passed Activity is
     * not kept. Later calls ignore their argument and return the same object.
     */
    public static ProductService getInstance(Context context) {

        if (instance == null) {
            instance = new ProductService(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Never creates the instance, so callers get null until getInstance has run at least once.
     */
    public static ProductService getInstanceIfExsit() {
        return instance;
    }

    /**
     * Inserts without checking for an existing filenameid, so saving the same id twice leaves two
     * rows. The update and delete methods below then act on both rows.
     */
    public void saveDownloadManager(DownLoadManagerInfo info) {
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("filenameid", info.getFilenameid());
            values.put("url", info.getUrl());
            values.put("itemName", info.getItemName());
            values.put("package_name", info.getPackage_name());
            // The nullColumnHack column only matters for empty values, and here four keys are
            // always put.
            db.insert("product_downloadMananger", "filenameid", values);
        }
    }

    public void updateDownloadManager(DownLoadManagerInfo info) {
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("url", info.getUrl());
            values.put("itemName", info.getItemName());
            values.put("package_name", info.getPackage_name());
            // Matches on filenameid bound as text, for example 42 becomes "42". The column's
            // integer affinity converts that text back to a number for the comparison. The
            // filenameid value itself is never changed.
            db.update("product_downloadMananger", values, "filenameid=?", new String[]{info.getFilenameid() + ""});
        }

    }

    public void deleDownloadManager(long fileId) {
        if (db.isOpen()) {

            db.delete("product_downloadMananger", "filenameid=?", new String[]{fileId + ""});
        }
    }

    /**
     * Returns a new object even when nothing matches, so callers get empty fields rather than
     * null. filenameid is not copied into the result.
     */
    public DownLoadManagerInfo findDownloadManager(long nameid) {
        DownLoadManagerInfo info = new DownLoadManagerInfo();
        if (db.isOpen()) {
            Cursor cursor = db.query("product_downloadMananger", null, "filenameid=?", new String[]{nameid + ""}, null, null, null);
            // When several rows share the id, each pass overwrites the fields, so the last row
            // read wins.
            while (cursor.moveToNext()) {
                String url = cursor.getString(cursor.getColumnIndex("url"));
                String itemName = cursor.getString(cursor.getColumnIndex("itemName"));
                String package_name = cursor.getString(cursor.getColumnIndex("package_name"));
                info.setUrl(url);
                info.setItemName(itemName);
                info.setPackage_name(package_name);
            }
            cursor.close();
        }
        return info;
    }

    /**
     * packageName + "" turns a null argument into the text "null" instead of failing.
     */
    public List<DownLoadManagerInfo> findDownloadManagerInfo(String packageName) {

        List<DownLoadManagerInfo> infos = new ArrayList<DownLoadManagerInfo>();
        if (db.isOpen()) {
            Cursor cursor = db.query("product_downloadMananger", null, "package_name=?", new String[]{packageName + ""}, null, null, null);
            while (cursor.moveToNext()) {
                DownLoadManagerInfo info = new DownLoadManagerInfo();
                String url = cursor.getString(cursor.getColumnIndex("url"));
                String itemName = cursor.getString(cursor.getColumnIndex("itemName"));
                String package_name = cursor.getString(cursor.getColumnIndex("package_name"));
                Long filenameid = cursor.getLong(cursor.getColumnIndex("filenameid"));
                info.setUrl(url);
                info.setFilenameid(filenameid);
                info.setItemName(itemName);
                info.setPackage_name(package_name);
                infos.add(info);
            }
            cursor.close();
        }

        return infos;

    }

    public void saveMessage(Messager messager) {
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("pid", messager.getPid());
            // The value from getDate is stored in dataInter, which deleteMessage compares
            // numerically.
            values.put("dataInter", messager.getDate());
            db.insert("messager", "pid", values);
        }
    }

    /**
     * Removes messages whose dataInter is strictly below the argument. For example, date 100
     * removes a row holding 99 but keeps one holding 100. The bound text is converted to a number
     * by the column's integer affinity.
     */
    public void deleteMessage(Integer date) {

        if (db.isOpen()) {
            db.delete("messager", "dataInter<?", new String[]{date + ""});
        }
    }

    /**
     * Returns the pid of every message row, skipping null or empty pids and keeping duplicates.
     */
    public List<String> findMessger() {

        List<String> messgerList = new ArrayList<String>();
        if (db.isOpen()) {
            Cursor cursor = db.query("messager", null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                String pid = cursor.getString(cursor.getColumnIndex("pid"));
                if (pid != null && !"".equals(pid)) {
                    messgerList.add(pid);
                }
            }
            cursor.close();
        }
        return messgerList;
    }

    /**
     * Inserts a download row with no check for an existing row of the same package. The
     * package-keyed update methods then change every such row.
     */
    public void save(DownLoadStauts d) {
        if (db.isOpen()) {

            ContentValues values = new ContentValues();
            values.put("url", d.getUrl());
            values.put("package_name", d.getPackage_name());
            values.put("status", d.getStatus());
            values.put("postion", d.getPostion());
            values.put("filenameid", d.getFilenameid());
            values.put("filePath", d.getFilePath());
            db.insert("download", null, values);
        }
    }

    /**
     * Closes the shared handle. getInstance keeps returning this instance with the closed handle,
     * so later data calls all take their isOpen-false path.
     */
    public void releaseDB() {
        if (db != null) {
            db.close();
        }
    }

    public void deleteDownload(long fileId) {
        if (db.isOpen()) {
            db.delete("download", "filenameid=?", new String[]{fileId + ""});
        }
    }

    public void deleteDownloadPackage(String packageName) {
        if (db.isOpen()) {
            // Removes every download row for the package, whatever its filenameid.
            db.delete("download", "package_name=?", new String[]{packageName});
        }
    }

    /**
     * Rewrites status, filenameid and postion on every download row for the package. url and
     * filePath keep their saved values, and no row is inserted when none matches.
     */
    public void update(DownLoadStauts d) {
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("status", d.getStatus());
            values.put("filenameid", d.getFilenameid());
            values.put("postion", d.getPostion());
            db.update("download", values, "package_name=?",
                    new String[]{d.getPackage_name()});
        }
    }

    /**
     * Returns the last positive filenameid among the package's download rows, so a row holding 0
     * never replaces an earlier valid id. It returns 0 when no row qualifies.
     */
    public long findNameId(String packageName) {
        long downloadID = 0;
        if (db.isOpen()) {
            Cursor cursor = db.query("download", null, "package_name=?", new String[]{packageName}, null, null, null);
            while (cursor.moveToNext()) {
                long downloadfileid = cursor.getLong(cursor.getColumnIndex("filenameid"));
                if (downloadfileid > 0) {
                    downloadID = downloadfileid;
                }
            }
            cursor.close();
        }
        return downloadID;
    }

    /**
     * Returns a fresh object even with no match, filled only with filenameid and status from the
     * last matching row. An exception is printed and the partly filled object is still returned,
     * while finally closes the cursor on every path.
     */
    public DownLoadStauts findDownloadStatus(String packageName) {
        DownLoadStauts downloadStauts = new DownLoadStauts();
        Cursor cursor = null;
        try {
            if (db.isOpen()) {
                cursor = db.query("download", null, "package_name=?", new String[]{packageName}, null, null, null);
                while (cursor.moveToNext()) {
                    long filenameid = cursor.getLong(cursor.getColumnIndex("filenameid"));
                    // status is declared as text, and getInt converts stored text such as "2" into
                    // 2.
                    int status = cursor.getInt(cursor.getColumnIndex("status"));
                    downloadStauts.setFilenameid(filenameid);
                    downloadStauts.setStatus(status);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return downloadStauts;
    }

    /**
     * Copies only package name, filenameid and filePath into each result, not status or url. Rows
     * whose package name StringUtils.isEmpty rejects are skipped.
     */
    public ArrayList<DownLoadStauts> find(String status) {

        ArrayList<DownLoadStauts> downLoadStautsList = new ArrayList<DownLoadStauts>();
        if (db.isOpen()) {
            // The status column has text affinity, so a number stored through save is kept as
            // text, and a bound string such as "2" matches it.
            Cursor cursor = db.query("download", null, "status=?", new String[]{status}, null, null, null);
            while (cursor.moveToNext()) {
                String packagerName = cursor.getString(cursor.getColumnIndex("package_name"));
                long filenameid = cursor.getLong(cursor.getColumnIndex("filenameid"));
                String filePath = cursor.getString(cursor.getColumnIndex("filePath"));
                if (!StringUtils.isEmpty(packagerName)) {
                    DownLoadStauts downLoadStauts = new DownLoadStauts();
                    downLoadStauts.setPackage_name(packagerName);
                    downLoadStauts.setFilenameid(filenameid);
                    downLoadStauts.setFilePath(filePath);
                    downLoadStautsList.add(downLoadStauts);
                }
            }
            cursor.close();
        }
        return downLoadStautsList;
    }

    /**
     * Uses the same status filter as find but returns only non-empty package names, keeping
     * duplicates.
     */
    public ArrayList<String> findPackageName(String status) {

        ArrayList<String> packageNames = new ArrayList<String>();
        if (db.isOpen()) {
            Cursor cursor = db.query("download", null, "status=?", new String[]{status}, null, null, null);
            while (cursor.moveToNext()) {
                String packagerName = cursor.getString(cursor.getColumnIndex("package_name"));
                if (packagerName != null && !"".equals(packagerName)) {
                    packageNames.add(packagerName);
                }
            }
            cursor.close();
        }
        return packageNames;
    }

    /**
     * Takes the id as text and returns "" when nothing matches. Otherwise it returns the package
     * name of the last matching row, which is null if that column was stored as NULL.
     */
    public String findPackageNameById(String nameId) {
        String packageName = "";
        Cursor cursor = null;
        try {
            if (db.isOpen()) {
                cursor = db.query("download", null, "filenameid=?", new String[]{nameId}, null, null, null);
                while (cursor.moveToNext()) {
                    packageName = cursor.getString(cursor.getColumnIndex("package_name"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return packageName;
    }

    public void deleteGameLib() {
        if (db.isOpen()) {
            // Empties the whole product table; mygame, download and message rows are untouched.
            db.delete("product", null, null);
        }
    }

    /**
     * Yields one GameDetail per product row, including rows whose package or version is empty;
     * those fields are simply left unset. url is not read here.
     */
    public List<GameDetail> findAllGamesFromdb() {
        List<GameDetail> gameDetails = new ArrayList<GameDetail>();
        if (db.isOpen()) {
            Cursor cursor = db.query("product", null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                GameDetail gameDetail = new GameDetail();
                String packagerName = cursor.getString(cursor.getColumnIndex("package_name"));
                if (!TextUtils.isEmpty(packagerName)) {
                    gameDetail.setPackagerName(packagerName);
                }
                String version = cursor.getString(cursor.getColumnIndex("version"));
                if (!TextUtils.isEmpty(version)) {
                    gameDetail.setVerison(version);
                }
                gameDetails.add(gameDetail);
            }
            cursor.close();
        }
        return gameDetails;
    }


    /**
     * Counts product rows by querying all of them and reading the cursor count. On an exception
     * the error is logged and 0 is returned.
     */
    public int getKnownGameCount() {
        if (db.isOpen()) {
            Cursor cursor = null;
            try {
                cursor = db.query("product", null, null, null, null, null, null);
                // The finally block still closes the cursor after this return has computed its
                // value.
                return cursor.getCount();
            } catch (Exception e) {
                Log.e("calbedor", e.getMessage(), e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return 0;
    }

    /**
     * Reads the product table and returns null when no row has the package. Otherwise the
     * GameDetail comes from the last matching row, with each field set only when it is non-empty.
     */
    public GameDetail findMyGameFromdb(String packageName) {
        GameDetail gameDetail = null;
        if (db.isOpen()) {
            Cursor cursor = db.query("product", null, "package_name=?", new String[]{packageName}, null, null, null);
            while (cursor.moveToNext()) {
                gameDetail = new GameDetail();

                String packagerName = cursor.getString(cursor.getColumnIndex("package_name"));
                if (!(packagerName == null || "".equals(packagerName))) {
                    gameDetail.setPackagerName(packagerName);
                }
                String version = cursor.getString(cursor.getColumnIndex("version"));
                if (!(version == null || "".equals(version))) {
                    gameDetail.setVerison(version);
                }
                String url = cursor.getString(cursor.getColumnIndex("url"));
                if (!(url == null || "".equals(url))) {
                    gameDetail.setUrl(url);
                }
            }
            cursor.close();
        }
        return gameDetail;
    }

    public List<String> findAllGamePackageName() {
        List<String> packages = new ArrayList<String>();
        if (db.isOpen()) {
            Cursor cursor = db.query("product", null, null, null, null, null, null);
            while (cursor.moveToNext()) {

                String packagerName = cursor.getString(cursor.getColumnIndex("package_name"));
                if (!TextUtils.isEmpty(packagerName)) {
                    packages.add(packagerName);
                }
            }
            cursor.close();
        }
        return packages;
    }

    /**
     * Returns true when at least one product row has the package. Any query exception returns
     * false, and finally still closes the cursor before that return.
     */
    public boolean isExistInProductDB(String packageName) {
        boolean exist = false;
        Cursor cursor = null;
        try {
            if (db.isOpen()) {
                cursor = db.query("product", null, "package_name=?", new String[]{packageName}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    exist = true;
                }
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exist;
    }

    /**
     * Performs the same product lookup as isExistInProductDB but without a try block, so a failing
     * query reaches the caller.
     */
    public boolean isExistFromGameLib(String packageName) {
        boolean isExist = false;
        if (db.isOpen()) {
            Cursor cursor = db.query("product", null, "package_name=?", new String[]{packageName}, null, null, null);
            if (cursor.moveToNext()) {
                isExist = true;
            }
            cursor.close();
        }
        return isExist;
    }

    /**
     * Inserts unconditionally, so calling it for a package already stored leaves two product rows.
     */
    public void saveAllGamesFromLibrary(GameDetail gameDetail) {

        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("version", gameDetail.getVerison());
            values.put("package_name", gameDetail.getPackagerName());
            values.put("url", gameDetail.getUrl());
            db.insert("product", null, values);
        }

    }

    /**
     * Only changes existing rows: version and url are rewritten, the package name is not, and
     * nothing is added when the package is absent.
     */
    public void updateAllGamesFromLibrary(GameDetail gameDetail) {
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("version", gameDetail.getVerison());
            values.put("url", gameDetail.getUrl());
            db.update("product", values, "package_name=?", new String[]{gameDetail.getPackagerName()});
        }
    }

    /**
     * Rewrites version, url and status on every mygame row of the package, and inserts nothing
     * when none exists.
     */
    public void updateMyGame(GameDetail gameDetail) {
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("version", gameDetail.getVerison());
            values.put("url", gameDetail.getUrl());
            values.put("status", gameDetail.getStatus());
            db.update("mygame", values, "package_name=?", new String[]{gameDetail.getPackagerName()});
        }
    }

    /**
     * Inserts a mygame row with no duplicate check; isExistInMyGame then reports the resulting row
     * count.
     */
    public void saveMyGame(GameDetail gameDetail) {
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("version", gameDetail.getVerison());
            values.put("package_name", gameDetail.getPackagerName());
            values.put("url", gameDetail.getUrl());
            values.put("status", gameDetail.getStatus());
            db.insert("mygame", null, values);
        }
    }

    /**
     * Returns the number of matching rows rather than a boolean. 0 means absent, and a value above
     * 1 means the package was saved more than once.
     */
    public long isExistInMyGame(String packageName) {
        long size = 0;
        if (db.isOpen()) {

            Cursor cursor = db.query("mygame", null, "package_name=?", new String[]{packageName}, null, null, null);
            if (cursor != null)
                size = cursor.getCount();
            if (cursor != null)
                cursor.close();
        }
        return size;
    }

    public void deleteFromMyGame(String packagerName) {
        if (db.isOpen()) {
            db.delete("mygame", "package_name=?", new String[]{packagerName});
        }
    }

    public void updateFromMyGame(String packageName) {

        // a null package name matches no row, so there is nothing to update
        if (db.isOpen() && packageName != null) {
            ContentValues cv = new ContentValues();
            // The integer 0 is stored as the text "0" under the column's text affinity, so
            // findAllMyGame("0") matches these rows.
            cv.put("status", 0);
            this.db.update("mygame", cv, "package_name=?", new String[]{packageName});
        }
    }

    /**
     * Reads only the status column, index 0 of the projection, from the first matching row. A
     * stored "1" comes back as 1, and a missing package gives 0, the same as a reset one.
     */
    public int getStatusFromMyGame(String packageName) {
        int status = 0;
        if (db.isOpen()) {
            Cursor cursor = db.query("mygame", new String[]{"status"}, "package_name=?", new String[]{packageName}, null, null, null);
            if (cursor.moveToNext()) {
                status = cursor.getInt(0);
            }
            cursor.close();
        }
        return status;
    }

    /**
     * A null or empty status lists every mygame package. Otherwise only rows whose status text
     * equals the argument are listed, for example "0" after updateFromMyGame. Empty package names
     * are skipped and duplicates kept.
     */
    public List<String> findAllMyGame(String status) {
        List<String> packageNames = new ArrayList<String>();
        if (db.isOpen()) {
            Cursor cursor = null;
            if (TextUtils.isEmpty(status)) {
                cursor = db.query("mygame", null, null, null, null, null, null);
            } else {
                cursor = db.query("mygame", null, "status=?", new String[]{status}, null, null, null);
            }

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String packageName = cursor.getString(cursor.getColumnIndex("package_name"));
                    if (!TextUtils.isEmpty(packageName)) {
                        packageNames.add(packageName);
                    }
                }
                cursor.close();
            }
        }
        return packageNames;
    }


    /**
     * Counts every mygame row regardless of status, so a package saved twice counts twice.
     */
    public int getMyGameCount() {
        int count = 0;
        if (db.isOpen()) {
            Cursor cursor = db.query("mygame", null, null, null, null, null, null);
            if (cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Sets status on every download row for the package, leaving filenameid and postion unchanged,
     * unlike update which also rewrites them.
     */
    public void updateDownloadStatus(String packageName, String status) {
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("status", status);
            db.update("download", values, "package_name=?", new String[]{packageName});
        }
    }
}
