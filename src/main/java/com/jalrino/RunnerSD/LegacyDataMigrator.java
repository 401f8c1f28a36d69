/*
 * Restores data from one of two backup table sets in SportDbHelper's database, with all the work
 * done inside the constructor. Rows of the backup profile table are written into the loader's
 * SharedPreferences under keys numbered by row order, and those edits are committed. Then, in one
 * transaction, the working tables SP308R, SPS303 and SPS3N are emptied and refilled from the
 * matching backup tables. The outcome is left in loader.state: 1 on success, or -2 with an error
 * text in loader.pendingText. Preferences are committed before the transaction begins, so a later
 * SQL failure rolls back only the table changes.
 */
package com.jalrino.RunnerSD;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class LegacyDataMigrator {
    /**
     * Kept as fields so the finally block can close the cursor and end the transaction whichever
     * step failed.
     */
    SQLiteDatabase database = null;
    Cursor cursor = null;

    SharedPreferences.Editor prefsEditor;
    /**
     * Supplies prefs and dbHelper, and receives state and pendingText.
     */
    BKRSLoad3L loader = null;
    /**
     * Columns of the current profile row, overwritten on each pass of the loop.
     */
    long recordId;
    String profileName;
    int sportType;
    String createdDate;
    String lastRecordDate;
    float totalDistance;
    float maxSpeed;
    String maxSpeedDate;
    float maxHeight;
    String maxHeightDate;
    int totalSeconds;
    String latitude;
    String longitude;

    float targetGoalFactor;
    int targetGoalCount;

    /**
     * Set just before each INSERT runs, so after a throw it holds the statement that failed.
     */
    String lastSql;//最後SQL內容

    public LegacyDataMigrator(BKRSLoad3L loadL, boolean fromServer) {
        String SP308PF;
        String SP308R;
        String SP308LAP;
        String SP308N;

        // fromServer picks the table set ending in "T"; otherwise the set without it.
        // SportDbHelper creates both.
        if (fromServer) {
            SP308PF = "Sp308PFtBKT";
            SP308R = "SP308IRBKT";
            SP308LAP = "SP308PGSRBKT";
            SP308N = "SP308NDBRBKT";
        } else {
            SP308PF = "Sp308PFtBK";
            SP308R = "SP308IRBK";
            SP308LAP = "SP308PGSRBK";
            SP308N = "SP308NDBRBK";
        }

        loader = loadL;
        int profileCount = 0;
        prefsEditor = loadL.prefs.edit();

        // The positional reads below rely on the column order of the backup profile table, with
        // _id at index 0 through tgc at index 14.
        String sql = String.format("select * from %s;", SP308PF);
        try {
            database = loader.dbHelper.getReadableDatabase();
            cursor = database.rawQuery(sql, null);

            while (cursor.moveToNext()) {
                recordId = cursor.getLong(0);
                profileName = cursor.getString(1);
                sportType = cursor.getInt(2);
                createdDate = cursor.getString(3);
                lastRecordDate = cursor.getString(4);
                totalDistance = cursor.getFloat(5);
                maxSpeed = cursor.getFloat(6);
                maxSpeedDate = cursor.getString(7);
                maxHeight = cursor.getFloat(8);
                maxHeightDate = cursor.getString(9);
                totalSeconds = cursor.getInt(10);
                latitude = cursor.getString(11);
                longitude = cursor.getString(12);
                targetGoalFactor = cursor.getFloat(13);
                targetGoalCount = cursor.getInt(14);

                // Sport types 0, 1 and 2 get a colour; any other type stores 0.
                int profileColor = 0;
                switch (sportType) {
                    case 0:
                        profileColor = ColorPalette.accentColor;
                        break;
                    case 1:
                        profileColor = -6629712;
                        break;
                    case 2:
                        profileColor = -9530369;
                        break;
                }
                // The suffix is the row's position in the cursor, not its _id: the first row
                // writes "pfNam0" and the second "pfNam1". The _id goes under "spopkprf".
                prefsEditor.putString("pfNam" + profileCount, profileName);
                prefsEditor.putInt("pfColor" + profileCount, profileColor);
                prefsEditor.putInt("pfType" + profileCount, sportType);
                prefsEditor.putString("pfCreateD" + profileCount, createdDate);
                prefsEditor.putString("pfLastRec" + profileCount, lastRecordDate);
                prefsEditor.putFloat("pfTD" + profileCount, totalDistance);
                prefsEditor.putFloat("pfMXS" + profileCount, maxSpeed);
                prefsEditor.putString("pfMXSDate" + profileCount, maxSpeedDate);
                prefsEditor.putFloat("pfMXH" + profileCount, maxHeight);
                prefsEditor.putString("pfMXHD" + profileCount, maxHeightDate);
                prefsEditor.putInt("pfTSec" + profileCount, totalSeconds);
                prefsEditor.putString("latitude" + profileCount, latitude);
                prefsEditor.putString("longitude" + profileCount, longitude);
                prefsEditor.putFloat("tgf" + profileCount, targetGoalFactor);
                prefsEditor.putInt("tgc" + profileCount, targetGoalCount);
                prefsEditor.putLong("spopkprf" + profileCount, recordId);

                profileCount++;
            }
            cursor.close();//先把游標關閉
            cursor = null;

            prefsEditor.putInt("btyThe", 1);
            // Equals the number of rows read; an empty table stores 0.
            prefsEditor.putInt("btyProfileSize", profileCount); //個人資料數量
            prefsEditor.commit();
            prefsEditor = null;
            loader.prefs = null;
            database.beginTransaction();
            // Clearing first makes the copy replace rows rather than merge them. Because this runs
            // inside the transaction, a failed insert brings the old rows back.
            database.execSQL("DELETE FROM SP308R;");//先剪掉舊的資料
            database.execSQL("DELETE FROM SPS303;");//先剪掉舊的資料
            database.execSQL("DELETE FROM SPS3N;");//先剪掉舊的資料
            // Named columns are needed because SP308R differs from the backup record table: the
            // backup's spname lands in notes, and sportRecordID is left null.
            sql = "INSERT INTO SP308R ( _id, sportType, strMaxHD, strMaxSPD, flMSpeed, flTDist, flMHeight, totTime, oldLat, oldLon, calories, notes ) " +
                    " SELECT _id, sportType, strMaxHD, strMaxSPD, flMSpeed, flTDist, flMHeight, totTime, oldLat, oldLon, calories, spname FROM "
                    + SP308R + " order by _id;";
            lastSql = sql;
            database.execSQL(sql);

            // SELECT * copies by position, so the backup progress table must keep the same columns
            // in the same order as SPS303.
            sql = "INSERT INTO SPS303 SELECT * " +
                    " FROM " + SP308LAP + " order by _id;";
            lastSql = sql;
            database.execSQL(sql);

            sql = "INSERT INTO SPS3N SELECT * " +
                    " FROM " + SP308N + " ;";
            lastSql = sql;
            database.execSQL(sql);

            database.setTransactionSuccessful();

            loader.state = 1;
        } catch (Exception e) {
            loader.state = -2;
            loader.pendingText = "--E10B--\n" + e.toString();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
            // If setTransactionSuccessful was not reached, ending here rolls back the deletes and
            // inserts.
            if (database != null && database.inTransaction())
                database.endTransaction();
        }
    }

}
