/*
 * Owns the SQLite schema for sport data. It holds three working tables, SP308R, SPS303 and SPS3N,
 * plus two backup sets of four tables each, one suffixed "BK" and one "BKT", which
 * LegacyDataMigrator copies from. onCreate builds the current schema in one go. onUpgrade walks an
 * older database forward step by step, so it ends with the same tables and column order. The
 * progress and notes backups match their working tables column for column, because the migrator
 * copies them with SELECT *.
 */
package com.jalrino.RunnerSD;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SportDbHelper extends SQLiteOpenHelper {
    /**
     * No cursor factory is passed. Raising version makes SQLiteOpenHelper call onUpgrade with the
     * stored version.
     */
    public SportDbHelper(Context context, String dbname, int version) {
        super(context, dbname, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Unlike the backup record tables, SP308R has sportRecordID and names its text column
        // notes instead of spname.
        db.execSQL(String.format("create table %s(_id integer primary key, sportRecordID integer, sportType integer, strMaxHD text, strMaxSPD text, flMSpeed real, flTDist real, flMHeight real, totTime integer, oldLat real, oldLon real, calories real, notes text)", "SP308R"));
        db.execSQL("create table SPS303(_id integer primary key, sportPK integer, flSpeed real, flNSpeed real, flMSpeed real, flTDist real, flHeight real, flNHeight real, flMHeight real, oldLat real, oldLon real, calories real, arc integer DEFAULT 1, direction integer)");
        db.execSQL("create table SPS3N(_id integer primary key, notes text, arc integer DEFAULT 1)");
        db.execSQL("create table SP308NDBRBK(_id integer primary key, notes text, arc integer DEFAULT 1)");
        db.execSQL("create table SP308PGSRBK(_id integer primary key, sportPK integer, flSpeed real, flNSpeed real, flMSpeed real, flTDist real, flHeight real, flNHeight real, flMHeight real, oldLat real, oldLon real, calories real, arc integer DEFAULT 1, direction integer)");
        db.execSQL("create table SP308IRBK(_id integer primary key, sportType integer, strMaxHD text, strMaxSPD text, flMSpeed real, flTDist real, flMHeight real, totTime integer, oldLat real, oldLon real, calories real, spname text)");
        db.execSQL("create table Sp308PFtBK(_id integer primary key, pfName text, sportType integer, cr_date text, pfLastRec text, pfTD real, pfMXS real, pfMXSDate text, pfMXH real, pfMXHD text, pfTSec integer, lat real, lon real, tgf real, tgc integer)");
        db.execSQL("create table SP308NDBRBKT(_id integer primary key, notes text, arc integer DEFAULT 1)");
        db.execSQL("create table SP308PGSRBKT(_id integer primary key, sportPK integer, flSpeed real, flNSpeed real, flMSpeed real, flTDist real, flHeight real, flNHeight real, flMHeight real, oldLat real, oldLon real, calories real, arc integer DEFAULT 1, direction integer)");
        db.execSQL("create table SP308IRBKT(_id integer primary key, sportType integer, strMaxHD text, strMaxSPD text, flMSpeed real, flTDist real, flMHeight real, totTime integer, oldLat real, oldLon real, calories real, spname text)");
        db.execSQL("create table Sp308PFtBKT(_id integer primary key, pfName text, sportType integer, cr_date text, pfLastRec text, pfTD real, pfMXS real, pfMXSDate text, pfMXH real, pfMXHD text, pfTSec integer, lat real, lon real, tgf real, tgc integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql;

        // Versions 1 and 2 lack SPS303 and SPS3N, so those tables are created here with arc.
        // Version 3 has them without arc, so the column is added. Version 4 and later skip the
        // switch, and direction is added further down for all of these.
        switch (oldVersion) {
            case 1:
            case 2:
                sql = "create table SPS303(_id integer primary key, sportPK integer, flSpeed real, flNSpeed real, flMSpeed real, flTDist real, flHeight real, flNHeight real, flMHeight real, oldLat real, oldLon real, calories real, arc integer DEFAULT 1)";
                db.execSQL(sql);
                sql = "create table SPS3N(_id integer primary key, notes text, arc integer DEFAULT 1)";
                db.execSQL(sql);
                break;
            case 3:
                // 添加列指令
                String alterTableQuery = "ALTER TABLE SPS303 ADD COLUMN arc INTEGER DEFAULT 1";
                db.execSQL(alterTableQuery);

                String additionalQuery = "ALTER TABLE SPS3N ADD COLUMN arc INTEGER DEFAULT 1";
                db.execSQL(additionalQuery);
                break;
        }

        // The threshold blocks are cumulative: an old database runs every block above its version.
        // Example: version 3 adds arc, creates both backup sets, adds tgf and tgc, then adds
        // direction; version 6 runs only the last two blocks.
        if (oldVersion < 5) {
            // The progress and profile backups start without direction, tgf and tgc. The later
            // blocks append those columns, giving the same column order as onCreate.
            db.execSQL("create table SP308NDBRBK(_id integer primary key, notes text, arc integer DEFAULT 1)");
            db.execSQL("create table SP308PGSRBK(_id integer primary key, sportPK integer, flSpeed real, flNSpeed real, flMSpeed real, flTDist real, flHeight real, flNHeight real, flMHeight real, oldLat real, oldLon real, calories real, arc integer DEFAULT 1)");
            db.execSQL("create table SP308IRBK(_id integer primary key, sportType integer, strMaxHD text, strMaxSPD text, flMSpeed real, flTDist real, flMHeight real, totTime integer, oldLat real, oldLon real, calories real, spname text)");
            db.execSQL("create table Sp308PFtBK(_id integer primary key, pfName text, sportType integer, cr_date text, pfLastRec text, pfTD real, pfMXS real, pfMXSDate text, pfMXH real, pfMXHD text, pfTSec integer, lat real, lon real)");
        }

        if (oldVersion < 6) {
            // Same layouts as the BK set above, for the "T" backups.
            db.execSQL("create table SP308NDBRBKT(_id integer primary key, notes text, arc integer DEFAULT 1)");
            db.execSQL("create table SP308PGSRBKT(_id integer primary key, sportPK integer, flSpeed real, flNSpeed real, flMSpeed real, flTDist real, flHeight real, flNHeight real, flMHeight real, oldLat real, oldLon real, calories real, arc integer DEFAULT 1)");
            db.execSQL("create table SP308IRBKT(_id integer primary key, sportType integer, strMaxHD text, strMaxSPD text, flMSpeed real, flTDist real, flMHeight real, totTime integer, oldLat real, oldLon real, calories real, spname text)");
            db.execSQL("create table Sp308PFtBKT(_id integer primary key, pfName text, sportType integer, cr_date text, pfLastRec text, pfTD real, pfMXS real, pfMXSDate text, pfMXH real, pfMXHD text, pfTSec integer, lat real, lon real)");
        }

        if (oldVersion < 7) {
            db.execSQL("ALTER TABLE Sp308PFtBKT ADD COLUMN tgf real;");
            db.execSQL("ALTER TABLE Sp308PFtBKT ADD COLUMN tgc INTEGER;");
            db.execSQL("ALTER TABLE Sp308PFtBK ADD COLUMN tgf real;");
            db.execSQL("ALTER TABLE Sp308PFtBK ADD COLUMN tgc INTEGER;");
        }

        if (oldVersion < 8) {
            // ALTER TABLE appends at the end, so direction follows arc as it does in onCreate.
            // This keeps SELECT * copies between SPS303 and its backups aligned.
            db.execSQL("ALTER TABLE SP308PGSRBKT ADD COLUMN direction INTEGER;");
            db.execSQL("ALTER TABLE SP308PGSRBK ADD COLUMN direction INTEGER;");
            db.execSQL("ALTER TABLE SPS303 ADD COLUMN direction INTEGER;");
        }
    }
}
