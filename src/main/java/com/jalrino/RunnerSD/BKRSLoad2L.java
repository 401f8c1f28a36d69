/*
 * Backs up the app's running data in one of two ways. It either copies profiles from the "Profile"
 * preferences and three sport tables into backup tables in the same SQLite database, or uploads
 * them to a server in stages over HTTPS. For the upload, each build method writes one page of rows
 * into the shared sbData buffer after a fixed header whose first character is the action code.
 * upload then sends it on a background thread and passes the server's status into iReturn through
 * the main-thread handler. Nothing waits on that thread: the spinner's repeat callback polls
 * iReturn on each turn, a status of 9 calls the next build method chosen by stage (profiles, sport
 * records, GPS points, notes), and 10 leads to finishSync, which stores the server's counts and
 * times.
 */
package com.jalrino.RunnerSD;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * SimpleDateFormat is built here with the default locale for the stored backup times, which is
 * what the lint suppression covers.
 */
@SuppressLint("SimpleDateFormat")
public class BKRSLoad2L extends BaseActivity {

    /**
     * Source of the profile entries, whose keys end in an index from 0 to btyProfileSize-1, and of
     * the server settings; also where backup times and counts are written.
     */
    SharedPreferences sContents;

    /**
     * The cursor and helper are shared across build methods so that a table read can resume on the
     * next page after the server answers 9; each stage reopens the cursor on its first page, and
     * the notes stage closes both when its table runs out.
     */
    Cursor vCursor = null;
    SportDbHelper vDbHelper = null;

    /**
     * Spinner rotation whose repeat callback drives the whole sequence by polling iReturn.
     */
    private RotateAnimation anim;
    LinearLayout mainLayout;
    /**
     * Request body: a header made of the action code, the decoded key and key2, followed by the
     * current page. Build methods cut it back to headerLength before each page, and retries resend
     * it unchanged.
     */
    StringBuilder sbData;

    /**
     * iReturn is the status polled by the animation: 0 means pending, 9 and 10 come from the
     * server to advance, 1 is success and negatives are failures. maxPlainRecords is the row count
     * above which a page is deflated, and headerLength marks where page data starts in sbData.
     */
    int iReturn = 0,retryCount = 0, maxPlainRecords = 10, process=1, needCompessDataSize = 0,headerLength;
    /**
     * Rows sent per table in this pass (profiles, sport records, GPS points, notes); when
     * overwriting, finishSync compares them with the server's counts.
     */
    int iTotalPK,iTotalH,iTotalR,iTotalC;

    /**
     * Counts returned in the second response line, in the same table order. iBackupType comes from
     * the extras, where 1 selects the local copy instead of the upload.
     */
    int iCopyPK,iCopyH,iCopyR,iCopyC,iBackupType;

    /**
     * Server times in seconds; finishSync multiplies them by 1000 before formatting.
     */
    long lastAutoBuTime1,lastAutoBuTime2;

    /**
     * Created on the main thread, so runnables posted from the upload thread write iReturn on the
     * same thread the animation callback reads it from.
     */
    final Handler mainHandler = new Handler();

    /**
     * strTok comes from the extras and is cleared on login failure or a disabled account; strKey,
     * delimiter, key2 and url are loaded from preferences in buildBkPFData.
     */
    String  strLog,strKey,delimiter,key2,url,strTok,strErrMsg="";
    int intpxOfDIP;
    /**
     * intBKPage is the 1-based page of the table being read and is set back to 1 when its cursor
     * runs out; each page holds up to 5000 rows.
     */
    int intBKPage=1,intBKPageSize=5000;

    Button btnRetry;
    private ImageView imgInProcess,imgConfirm,imgFail;
    TextView txtBKStatus,txtBKLog;
    boolean blnLGStatus;
    boolean blnOverwriteAll;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The views are built and the spinner started before any work begins, so even the
        // synchronous local copy is reported through the first repeat callback.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bkrestore_act1);


        Intent intent = getIntent();
        Bundle bBackupActB=null;
        if (intent !=null)
            bBackupActB = intent.getExtras();
        // Without extras the fields keep their defaults: iBackupType 0 selects the upload path,
        // and blnOverwriteAll false sends action code 1.
        if(bBackupActB !=null){
            strTok = bBackupActB.getString("UNPD1235");
            intpxOfDIP = bBackupActB.getInt("intpxOfDIP");
            iBackupType = bBackupActB.getInt("bkt222");
            blnLGStatus = bBackupActB.getBoolean("lgi222");
            blnOverwriteAll = bBackupActB.getBoolean("cbOver");
        }
        sContents =  getSharedPreferences("Profile", MODE_PRIVATE);
        mainLayout = (LinearLayout)findViewById(R.id.loMain);
        // The back image leaves through goBack, the same way the back key does.
        ImageView btnFinish = (ImageView)findViewById(R.id.btnBack);
        btnFinish.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                goBack();
            }
        });

        sbData = new StringBuilder();
        // strLog accumulates the progress log: each stage appends its label and later "OK" or a
        // failure note.
        strLog = getString(R.string.PF) + " ...... ";
        buildLayout();
        // Type 1 is a local copy whose result is set before onCreate returns; any other value
        // starts the upload chain, whose later steps run from the animation callback.
        if (iBackupType == 1)
            restoreSqlite();
        else
            buildBkPFData();
    }

    /**
     * Copies the profiles from preferences and the rows of SP308R, SPS303 and SPS3N into the
     * matching backup tables in one transaction. Sets iReturn to 1 on success, or to -2 with
     * strErrMsg on any exception.
     */
    private void restoreSqlite(){
        SQLiteOpenHelper mySqliteDbHelper = null;
        SQLiteDatabase sqLiteDatabase=null;
        // Profile count; with 0 the loop inserts nothing, but the three table copies still run.
        int iCopyPFSize = sContents.getInt("btyProfileSize", 0);
        long spGsnPK;
        SharedPreferences.Editor sPEditor = sContents.edit();
        SQLiteStatement insertStmtPFtBK;
        // INSERT OR IGNORE skips a row that would break a uniqueness constraint instead of failing
        // the transaction, so when not overwriting, an already present row is kept.
        String insertProfileSql = "INSERT OR IGNORE INTO Sp308PFtBK values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        String pfName,pfCreateDate,pfLastRecord,pfMXSDate,pfMXHDate,latitude,longitude;
        float pfTotalDist,pfMXS,pfMXH,tgf;
        int pfTotalSec,pftype,tgc;
        double d_latitude = 0.0, d_longitude = 0.0;
        try{
            mySqliteDbHelper = new SportDbHelper(this,"SP30859.db3", 8);
            sqLiteDatabase = mySqliteDbHelper.getReadableDatabase();
            // All deletes and inserts share one transaction; endTransaction in finally rolls them
            // back unless setTransactionSuccessful was reached.
            sqLiteDatabase.beginTransaction();
            // Overwrite empties all four backup tables first, so the copy replaces the old backup
            // rather than merging with it.
            if (blnOverwriteAll){
                sqLiteDatabase.execSQL("DELETE FROM Sp308PFtBK;");
                sqLiteDatabase.execSQL("DELETE FROM SP308IRBK;");
                sqLiteDatabase.execSQL("DELETE FROM SP308PGSRBK;");
                sqLiteDatabase.execSQL("DELETE FROM SP308NDBRBK;");
            }

            // Compiled once and rebound for each profile; every one of the 15 parameters is bound
            // again on each pass, so no value carries over from the previous row.
            insertStmtPFtBK = sqLiteDatabase.compileStatement(insertProfileSql);
            for (int iter=0; iter<iCopyPFSize; iter++){
                // A missing key falls back to a default, e.g. the current time as the primary key
                // and "[------]" as the name.
                spGsnPK = sContents.getLong("spopkprf"+iter,System.currentTimeMillis());
                pfName = sContents.getString ("pfNam"+iter,"[------]");
                pftype = sContents.getInt("pfType"+iter,0);
                pfCreateDate = sContents.getString ("pfCreateD"+iter,"--");
                pfLastRecord = sContents.getString ("pfLastRec"+iter,"--");
                pfTotalDist = sContents.getFloat ("pfTD"+iter,0f);
                pfMXS = sContents.getFloat ("pfMXS"+iter,0f);
                pfMXSDate = sContents.getString ("pfMXSDate"+iter,", (---)");
                pfMXH = sContents.getFloat ("pfMXH"+iter,0f);
                pfMXHDate = sContents.getString ("pfMXHD"+iter,", (---)");
                pfTotalSec = sContents.getInt("pfTSec"+iter,0);

                latitude = sContents.getString("latitude"+iter,"0.0");
                longitude = sContents.getString("longitude"+iter,"0.0");
                tgf = sContents.getFloat("tgf"+iter,0f);
                tgc = sContents.getInt("tgc"+iter,0);
                // 解析失敗時沿用上一筆的座標
                try{
                    d_latitude = Double.parseDouble(latitude);
                    d_longitude = Double.parseDouble(longitude);
                }catch ( Exception e ){
                }

                insertStmtPFtBK.bindLong(1, spGsnPK);
                insertStmtPFtBK.bindString(2, pfName);
                insertStmtPFtBK.bindLong(3, pftype);
                insertStmtPFtBK.bindString(4, pfCreateDate);
                insertStmtPFtBK.bindString(5, pfLastRecord);
                insertStmtPFtBK.bindDouble(6, pfTotalDist);
                insertStmtPFtBK.bindDouble(7, pfMXS);
                insertStmtPFtBK.bindString(8, pfMXSDate);
                insertStmtPFtBK.bindDouble(9, pfMXH);
                insertStmtPFtBK.bindString(10, pfMXHDate);
                insertStmtPFtBK.bindLong(11, pfTotalSec);
                insertStmtPFtBK.bindDouble(12, d_latitude);
                insertStmtPFtBK.bindDouble(13, d_longitude);
                insertStmtPFtBK.bindDouble(14, tgf);
                insertStmtPFtBK.bindLong(15, tgc);

                insertStmtPFtBK.execute();
            }//for

            // Copies the 12 listed sport-record columns. The two copies after it take every
            // column, so each backup table must match its source's column count and order.
            sqLiteDatabase.execSQL("INSERT OR IGNORE INTO SP308IRBK SELECT _id, sportType, strMaxHD, strMaxSPD, flMSpeed, flTDist, flMHeight, totTime, oldLat, oldLon, calories, notes FROM SP308R order by _id;");
            sqLiteDatabase.execSQL("INSERT OR IGNORE INTO SP308PGSRBK SELECT *  FROM SPS303 order by _id;");
            sqLiteDatabase.execSQL("INSERT OR IGNORE INTO SP308NDBRBK SELECT *  FROM SPS3N ;");

            sqLiteDatabase.setTransactionSuccessful();
            // Set only after the transaction is marked successful; the animation callback shows
            // success when it reads 1.
            iReturn = 1;
            Calendar c = Calendar.getInstance();
            // Stores the local backup time under lbkd20.
            sPEditor.putString("lbkd20", new SimpleDateFormat("MMM dd  yyyy, HH:mm").format(c.getTime()));
            sPEditor.commit();
        }catch (Exception e){
            // Any failure sets -2, which the callback shows as failure with suffix S:2.
            strErrMsg="--E9B--\n" + e.toString();
            iReturn = -2;
        }finally{
            // The null checks cover a failure while creating the helper or opening the database.
            if (sqLiteDatabase != null)
                sqLiteDatabase.endTransaction();
            if (mySqliteDbHelper != null)
                mySqliteDbHelper.close();
        }
    }

    /**
     * Builds the header and the profile page, then uploads it. Sets -1 without uploading when the
     * decoded key is empty or there are no profiles.
     */
    private void buildBkPFData(){
        float pftd,md,mh,tgf;
        int pfTSec,pftype,tgc;
        String pfName,pfCrtDate,pfLastrec,pfMxSDt,pfMxHDt,lat,lgt, oldLatitude,oldLongitude;
        long pfGsnPK;

        iTotalPK = sContents.getInt("btyProfileSize",0);
        strKey = sContents.getString("UNPD1240","");
        delimiter =  sContents.getString("fc46Vv","fc46Vv");
        key2 =  sContents.getString("fc4___AA_VGF","fc4___AA_VGF");
        url = sContents.getString("FEHOIEhhfdfe","https://runner.example");

        // Header action code 0 asks for an overwrite and 1 for a merge; stage briefly carries this
        // digit into the header before taking its real value.
        if (blnOverwriteAll)
            stage = 0;
        else
            stage = 1;
        String decodedKey = deBase64(delimiter);
        // Returning -1 here leaves stage at 0 or 1, so the callback shows the final failure
        // without any retry.
        if (decodedKey.equals("")){
            iReturn = -1;
            return;
        }
        // 標頭：動作碼 + 解碼後的金鑰 + key2
        sbData.append(String.valueOf(stage)).append(decodedKey).append(key2);
        // From here on stage tracks progress: 1 before the profile upload, 2 once profiles are
        // sent, then 3, 4, 5 or 6 as later tables finish.
        stage = 1;
        // Everything before this index is kept for later pages; the notes stage also relies on the
        // header ending with key2.
        headerLength = sbData.length();
        // Each profile becomes 15 fields joined by '*' and ended by '^', in the same order the
        // local copy binds them.
        for (int iter=0; iter<iTotalPK; iter++){
            pfGsnPK = sContents.getLong("spopkprf"+iter,System.currentTimeMillis());
            pftype = sContents.getInt("pfType"+iter,0);
            pftd = sContents.getFloat("pfTD"+iter,0f);
            md = sContents.getFloat("pfMXS"+iter,0f);
            mh = sContents.getFloat("pfMXH"+iter,0f);
            pfTSec = sContents.getInt("pfTSec"+iter,0);
            lat = sContents.getString("latitude"+iter,"0.0");
            lgt = sContents.getString("longitude"+iter,"0.0");
            pfName = sContents.getString("pfNam"+iter,"[------]");
            pfCrtDate = sContents.getString("pfCreateD"+iter,"--");
            pfLastrec = sContents.getString("pfLastRec"+iter,"--");
            pfMxSDt = sContents.getString("pfMXSDate"+iter,", (---)");
            pfMxHDt = sContents.getString("pfMXHD"+iter,", (---)");
            tgf = sContents.getFloat("tgf"+iter,0f);
            tgc = sContents.getInt("tgc"+iter,0);
            // 移除分隔符號
            pfName = pfName.replace('*','_');
            pfName = pfName.replace('^',' ');

            // Latitude and longitude are sent as the stored strings, without the parse that the
            // local copy does.
            oldLatitude = lat;
            oldLongitude = lgt;

            sbData.append(pfGsnPK).append("*").append(pfName).append("*").append(pftype).
                    append("*").append(pfCrtDate).append("*").append(pfLastrec).
                    append("*").append(pftd).append("*").append(md).append("*").
                    append(pfMxSDt).append("*").append(mh).append("*").
                    append(pfMxHDt).append("*").append(pfTSec).append("*").
                    append(oldLatitude).append("*").append(oldLongitude).append("*").
                            append(tgf).append("*").append(tgc).append("^");
        }
        // Drops the last '^' so the body ends with a field, e.g. two profiles give
        // "...*tgc1^...*tgc2". With no profiles, -1 is set while stage is 1, which the callback
        // treats as final.
        if (iTotalPK > 0){
            stage = 2;
            sbData.setLength(sbData.length()-1);
            // More than maxPlainRecords (10) records are sent deflated to the compressed endpoint.
            if (iTotalPK > maxPlainRecords){
                upload(true);
            }
            else{
                upload(false);
            }
        }
        else
            iReturn = -1;
    }

    /**
     * Progress through the upload chain; the callback reads it on status 9 to pick the next build
     * method and on -1 to decide whether retries are allowed.
     */
    int stage=0;
    /**
     * Sends one page of up to 5000 SP308R rows with action code 2, reusing the cursor across
     * calls. For 12000 rows, calls 1 and 2 each send 5000 and leave stage at 2, so the next 9
     * calls this method again; call 3 sends 2000, reaches the end, sets stage 3 and resets
     * intBKPage to 1.
     */
    private void buildBkSportRecord(){
        String strpK;
        // Pages after the first are labelled with their number, e.g. the second call logs the
        // archive label followed by 2.
        if (intBKPage==1)
            strpK = getString(R.string.archive);
        else
            strpK = getString(R.string.archive)+intBKPage;

        strpK = strpK+ " ...... ";
        strLog =  strLog + strpK;
        txtBKLog.setText(strLog);
        // Discards the previous page while keeping the header.
        sbData.setLength(headerLength);
        long  recordPK;
        String strMaxHeightDate, strMaxSpeedDate,strNotes;
        float fMHeight, fMSpeed, fDist, fTotalCal;
        double d_oldLatitude = 0.0, d_oldLongitude = 0.0;
        int iCount = 0, iTotalTime = 0, sportType;
        // Only the first page sets the action code and runs the query; later pages continue on the
        // open cursor.
        if (intBKPage==1){

            sbData.setCharAt(0, '2');               // change action code to 2
            iTotalH = 0;
            try{
                if (vDbHelper== null)
                    vDbHelper = new SportDbHelper(this,"SP30859.db3", 8);
                SQLiteDatabase myDb = vDbHelper.getReadableDatabase();
                vCursor=myDb.rawQuery("SELECT _id, sportType, strMaxHD, strMaxSPD, flMSpeed, flTDist, flMHeight, totTime, oldLat, oldLon, calories, notes FROM SP308R order by _id",null);
            }catch (Exception e){
               // If the query fails, vCursor stays null and the else at the end also sets -1.
               iReturn=-1;
            }
        }
        if (vCursor != null) {
            // Incremented before reading, so the next call sees a page number above 1 unless this
            // call reaches the end of the table.
            intBKPage++;
            while (true){
                try {
                    // A full page stops here with stage unchanged, so the next status 9 reads the
                    // following page.
                    if (iCount >= intBKPageSize)
                        break;
                    // End of table: stage moves on and the page counter resets for the next table.
                    if (!vCursor.moveToNext()) {
                        stage =3;
                        intBKPage=1;
                        break;
                    }
                    recordPK = vCursor.getLong(0);
                    sportType = vCursor.getInt(1);
                    strMaxHeightDate = vCursor.getString(2);
                    strMaxSpeedDate = vCursor.getString(3);
                    fMSpeed = vCursor.getFloat(4);
                    fDist = vCursor.getFloat(5);
                    fMHeight = vCursor.getFloat(6);
                    iTotalTime = vCursor.getInt(7);
                    d_oldLatitude = vCursor.getDouble(8);
                    d_oldLongitude = vCursor.getDouble(9);
                    fTotalCal = vCursor.getFloat(10);
                    strNotes = vCursor.getString(11);
                    // '*' and '^' separate fields and records, so they are replaced in the notes
                    // text.
                    strNotes = strNotes.replace('*','_');
                    strNotes = strNotes.replace('^',' ');
                    sbData.append(recordPK).append("*")
                            .append(sportType).append("*")
                            .append(strMaxHeightDate).append("*")
                            .append(strMaxSpeedDate).append("*")
                            .append(fMSpeed).append("*")
                            .append(fDist).append("*")
                            .append(fMHeight).append("*")
                            .append(iTotalTime).append("*")
                            .append(d_oldLatitude).append("*")
                            .append(d_oldLongitude).append("*")
                            .append(fTotalCal).append("*")
                            .append(strNotes).append("^");
                    iTotalH++;
                    iCount++;
                } catch (Exception e){
                    break;
                }
            }//while
             // Exactly 5000 rows give an empty second page: iCount is 0 and stage is already 3, so
             // setting 9 without a request lets the callback move straight to the GPS stage.
             if (iCount > 0){
                 sbData.setLength(sbData.length()-1);
                 // More than 10 rows are sent deflated to the compressed endpoint; 10 or fewer go
                 // as plain text.
                 if (iCount > maxPlainRecords){
                     upload(true);
                 }
                 else{
                     upload(false);
                 }
            }
            else
                iReturn=9;
        }
        else
            iReturn = -1;
    } //end of buildBkSportRecord

    /**
     * Same paging as the sport records, over SPS303 with action code 3 and 14 fields per point;
     * reaching the end of the table sets stage 4.
     */
    private void buildBkGPSData(){
        String strpK;
        if (intBKPage==1)
            strpK = getString(R.string.pgRecord);
        else
            strpK = getString(R.string.pgRecord)+intBKPage;
        strpK = strpK+ " ...... ";
        strLog =  strLog + strpK;
        txtBKLog.setText(strLog);

        sbData.setLength(headerLength);
        if (intBKPage==1){
            sbData.setCharAt(0, '3');
            iTotalR = 0;
            // The sport-record cursor is closed before the point query replaces it.
            if (vCursor!=null){
                vCursor.close();
                vCursor = null;
            }
            try{
                if (vDbHelper== null)
                    vDbHelper = new SportDbHelper(this,"SP30859.db3", 8);
                SQLiteDatabase myDb = vDbHelper.getReadableDatabase();
                // The second column links each point to its sport record and is sent as the second
                // field.
                vCursor=myDb.rawQuery("SELECT _id, sportPK, flSpeed, flNSpeed, flMSpeed, flTDist, flHeight, flNHeight, flMHeight, oldLat, oldLon, calories, arc, direction  FROM SPS303 order by _id",null);
            }
            catch (Exception e){
                iReturn=-1;
            }
        }

        if (vCursor != null){
            intBKPage++;
            int iHC = 0, directs;
            int arcs;
            float fSpeed, fNSpeed, fMSpeed,fDist,fHeight, fNHeight, fMHeight,fCal;
            long pointPK, recordPK;
            double latitude,longitude;

            while (true) {
                try {
                    // A full page of 5000 leaves stage at 3, so status 9 calls this method again.
                    if (iHC >= intBKPageSize)
                        break;
                    if (!vCursor.moveToNext()) {
                        stage=4;
                        intBKPage=1;
                        break;
                    }
                    pointPK = vCursor.getLong(0);
                    recordPK = vCursor.getLong(1);
                    fSpeed = vCursor.getFloat(2);
                    fNSpeed = vCursor.getFloat(3);
                    fMSpeed = vCursor.getFloat(4);
                    fDist = vCursor.getFloat(5);
                    fHeight = vCursor.getFloat(6);
                    fNHeight = vCursor.getFloat(7);
                    fMHeight = vCursor.getFloat(8);
                    latitude = vCursor.getDouble(9);
                    longitude = vCursor.getDouble(10);
                    fCal = vCursor.getFloat(11);
                    arcs  = vCursor.getInt(12);
                    directs = vCursor.getInt(13);
                    sbData.append(pointPK).append("*").
                            append(recordPK).append("*").
                            append(fSpeed).append("*").
                            append(fNSpeed).append("*").
                            append(fMSpeed).append("*").
                            append(fDist).append("*").
                            append(fHeight).append("*").
                            append(fNHeight).append("*").
                            append(fMHeight).append("*").
                            append(latitude).append("*").
                            append(longitude).append("*").
                            append(fCal).append("*").
                            append(arcs).append("*").
                            append(directs).append("^");
                    iTotalR++;
                    iHC++;

                } catch (Exception e) {
                    break;
                }
            }
            // An empty page sets 9 without a request, as in the sport-record stage.
            if (iHC > 0)
            {
                sbData.setLength(sbData.length()-1);
                if (iHC > maxPlainRecords){
                    upload(true);
                }
                else{
                    upload(false);
                }
            }
            else
                iReturn=9;
        }
        else
            iReturn = -1;
    }

    /**
     * Sends SPS3N notes with action code 4, using six-character markers instead of '*' and '^', so
     * the note text is left as is. At the end of the table the code becomes 5; a page that finds
     * no rows sends action code 6 with the header alone.
     */
    private void buildBkSportIRecord(){
        String strpK;
        if (intBKPage==1)
            strpK = getString(R.string.notesr);
        else
            strpK = getString(R.string.notesr)+intBKPage;

        strpK = strpK +" ...... ";
        strLog =  strLog + strpK;
        txtBKLog.setText(strLog);

        // Both markers are six characters long, which the trailing cut of 6 below depends on.
        String fieldMark = "_-QVWX", recordMark = "-_UKEW";
            sbData.setLength(headerLength);
            if (intBKPage==1){
                sbData.setCharAt(0, '4');
                iTotalC = 0;
                if (vCursor!=null){
                    vCursor.close();
                    vCursor = null;
                }
                try{
                    if (vDbHelper==null)
                        vDbHelper = new SportDbHelper(this,"SP30859.db3", 8);
                    SQLiteDatabase myDb = vDbHelper.getReadableDatabase();
                    vCursor=myDb.rawQuery("SELECT _id, notes, arc  FROM SPS3N",null);
                }catch (Exception e){
                    iReturn=-1;
                }
            }
            // Also reached when the query above failed, in which case -1 is set again before
            // returning.
            if (vCursor==null){
                iReturn = -1;
                return;
            }
            intBKPage++;
            int intCount = 0;
            long rawid;
            String notes;
            int arc;
            try{
                // Page of up to 5000 notes; a full page leaves stage at 4, so status 9 calls this
                // method again.
                for (; intCount < intBKPageSize; intCount++) {
                    if (!vCursor.moveToNext()) {
                        stage=5;
                        // Action code 5 marks the last notes page. The cursor and helper are
                        // closed, and the helper is reset to null so that a later first-page query
                        // creates a new one.
                        sbData.setCharAt(0, '5');
                        vCursor.close();
                        vDbHelper.close();
                        vDbHelper = null;
                        break;
                    }
                    rawid = vCursor.getLong(0);
                    notes = vCursor.getString(1);
                    arc = vCursor.getInt(2);
                    // Each note becomes its id, text and arc separated by fieldMark and followed
                    // by recordMark.
                    sbData.append(rawid).append(fieldMark).append(notes).append(fieldMark).append(arc).append(recordMark);
                    iTotalC++;
                }
            }catch(Exception ex){
            }
            // A page with no rows sends the header alone, with key2 cut from its end, under action
            // code 6. This happens when the notes table is empty, or when its rows exactly filled
            // the previous page, e.g. 5000 notes.
            if (intCount==0){
                strLog =  strLog + "OK\n" + getString(R.string.dtValidate)+ "..........\n";
                txtBKLog.setText(strLog);
                stage=6;
                sbData.setCharAt(0, '6');
                sbData.setLength(sbData.length()-key2.length());
            }
            else
                sbData.setLength(sbData.length()-6);
            // Here the choice to deflate depends on a body length over 1000 characters rather than
            // on the row count.
            if (sbData.length() > 1000){
                upload(true);
            }
            else{
                upload(false);
            }
    } //end of buildBkSportIRecord

    /**
     * Runs one second later on the main thread and sets the final status. With overwrite, success
     * needs each of the four server counts to equal the count sent, otherwise -1; without
     * overwrite it stores the counts and times and sets 1 as they are.
     */
    private void finishSync() {
        mainHandler.postDelayed(new Runnable(){
            @Override
            public void run() {
                try {
                    if (blnOverwriteAll){
                        // E.g. after sending 3 profiles, 120 records, 45000 points and 10 notes,
                        // the server must report exactly 3, 120, 45000 and 10.
                        if ((iCopyPK == iTotalPK) && (iCopyH == iTotalH) && (iCopyR == iTotalR) && (iCopyC == iTotalC)){
                            SharedPreferences.Editor preferencesEditor = sContents.edit();
                            preferencesEditor.putInt("intCPCount", iCopyPK);
                            preferencesEditor.putInt("intCACount", iCopyH);
                            preferencesEditor.putInt("intCRCount", iCopyR);
                            preferencesEditor.putInt("intCNCount", iCopyC);
                            Calendar c = Calendar.getInstance();
                            // Server times are in seconds, so a value of 60 becomes 60000 ms.
                            c.setTimeInMillis(lastAutoBuTime1*1000);
                            preferencesEditor.putString("lbkd21", new SimpleDateFormat("MMM dd  yyyy, HH:mm").format(c.getTime()));
                            c.setTimeInMillis(lastAutoBuTime2*1000);
                            preferencesEditor.putString("lbkd22", new SimpleDateFormat("MMM dd  yyyy, HH:mm").format(c.getTime()));
                            preferencesEditor.commit();
                            iReturn = 1;
                        }
                        else
                            iReturn = -1;    // 伺服器筆數與本機筆數不符
                    }
                    else{
                        SharedPreferences.Editor preferencesEditor = sContents.edit();
                        preferencesEditor.putInt("intCPCount", iCopyPK);
                        preferencesEditor.putInt("intCACount", iCopyH);
                        preferencesEditor.putInt("intCRCount", iCopyR);
                        preferencesEditor.putInt("intCNCount", iCopyC);
                        Calendar c = Calendar.getInstance();
                        c.setTimeInMillis(lastAutoBuTime1*1000);
                        preferencesEditor.putString("lbkd21", new SimpleDateFormat("MMM dd  yyyy, HH:mm").format(c.getTime()));
                        c.setTimeInMillis(lastAutoBuTime2*1000);
                        preferencesEditor.putString("lbkd22", new SimpleDateFormat("MMM dd  yyyy, HH:mm").format(c.getTime()));
                        preferencesEditor.commit();
                        iReturn = 1;
                    }
                } catch (Exception ex) {
                }
            }
        }, 1000);
    }

    /**
     * Posts sbData on a new thread and returns at once; callers learn the result only through
     * iReturn, written later on the main thread.
     */
    private void upload(final boolean compress) {
        // With no network nothing is sent, and -1 goes straight to the retry logic.
        if (!DeviceUtils.isNetworkConnected(this)) {
            Toast.makeText(this, getString(R.string.nonetwork), Toast.LENGTH_SHORT).show();
            iReturn = -1;
            return;
        }
        // sbData is read on this thread while the main thread waits for a status, so the body must
        // not change until iReturn has been set.
        new Thread() {
            HttpsURLConnection conn;
            @Override
            public void run() {
                try {
                    final String strUrl;
                    if (compress)
                        strUrl = "/mobileApps/runnerGPS/bkCV3";
                    else
                        strUrl = "/mobileApps/runnerGPS/bkNV3";
                    URL url2 = new URL(BKRSLoad2L.this.url + strUrl);
                    conn = (HttpsURLConnection) url2.openConnection();
                    conn.setConnectTimeout(180 * 1000);
                    conn.setReadTimeout(30 * 1000);
                    conn.setDoOutput(true);

                    // The deflate path and the plain path differ in their endpoint and in whether
                    // the body is compressed; both send the same request headers.
                    if (compress){
                        conn.setRequestProperty("Content-encoding", "deflate");
                        conn.setRequestProperty("Content-type", "application/octet-stream");
                        conn.setRequestProperty("connection", "close");
                        // Closing the deflater finishes the compressed stream before the response
                        // is read.
                        DeflaterOutputStream dos = new DeflaterOutputStream(conn.getOutputStream());
                        // getBytes here and the writer below both use the platform default
                        // charset.
                        dos.write(sbData.toString().getBytes());
                        dos.flush();
                        dos.close();
                    }else
                    {
                        conn.setRequestProperty("Content-encoding", "deflate");
                        conn.setRequestProperty("Content-type", "application/octet-stream");
                        conn.setRequestProperty("connection", "close");
                        OutputStreamWriter out=new OutputStreamWriter (conn.getOutputStream());
                        out.write(sbData.toString());
                        out.flush();
                        out.close();
                    }

                    // The reply is read as two lines: a status code, then a counts line used when
                    // the status is 10.
                    BufferedReader in1 = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    final String statusLine = in1.readLine();
                    final String countsLine = in1.readLine();
                    in1.close();
                    // Parsing and the iReturn write are posted to the main handler, so they run on
                    // the thread the animation callback uses.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (statusLine != null && !statusLine.equals("")) {
                                    iReturn = Integer.parseInt(statusLine);
                                    // A counts line such as "3-120-45000-10-60-120" fills the four
                                    // counts and two times; any other number of parts leaves them
                                    // unchanged.
                                    if ((iReturn==10) && (countsLine!= null)){
                                        String[] parts = countsLine.split("-");
                                        if (parts.length==6){
                                            iCopyPK = Integer.parseInt(parts[0]);
                                            iCopyH = Integer.parseInt(parts[1]);
                                            iCopyR = Integer.parseInt(parts[2]);
                                            iCopyC = Integer.parseInt(parts[3]);
                                            lastAutoBuTime1 = Long.parseLong(parts[4]);
                                            lastAutoBuTime2 = Long.parseLong(parts[5]);
                                        }
                                    }
                                } else
                                    iReturn = -1;
                            } catch (Exception e) {
                                // A non-numeric status or count throws and becomes -1, even if the
                                // status itself was already parsed as 10.
                                iReturn = -1;
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any failure while connecting, writing or reading is reported as -1 through
                    // the main handler.
                    try{
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    iReturn=-1;
                                } catch (Exception e) {
                                }
                            }
                        });
                    }catch (Exception e1){
                    }
                } finally {
                    // The connection is released whether the request succeeded or failed.
                    if (conn != null){
                        conn.disconnect();
                        conn = null;
                    }
                }
            }
        }.start();
    }

    /**
     * Joins strKey, the given string and strTok, decodes the result with ByteCodec using the
     * Base64.NO_WRAP flag, and reads the bytes as UTF-8; an UnsupportedEncodingException returns
     * an empty string, which the caller treats as failure.
     */
    private String deBase64(String s)
    {
        String key = strKey + s + strTok;
        try {
               byte[] decoded = ByteCodec.decode(key.getBytes("UTF-8"),Base64.NO_WRAP);
               return new String(decoded,"UTF-8");
        }
        catch (UnsupportedEncodingException e) {
              return "";
        }
    }

    /**
     * Closes the shared cursor and helper, then starts BKRS with the token, login flag and pixel
     * value and finishes this screen; the backup type and overwrite flag are not passed back.
     */
    private void goBack(){
        if (vCursor!=null)
            vCursor.close();
        if (vDbHelper != null)
            vDbHelper.close();
        Intent callBKRS = new Intent(getApplicationContext(), BKRS.class);
        callBKRS.putExtra("UNPD1235", strTok);
        callBKRS.putExtra("lgi222", blnLGStatus);
        callBKRS.putExtra("intpxOfDIP", intpxOfDIP);
        startActivity(callBKRS);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first back-key event leaves through goBack; repeat events fall through to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stacks the spinner, result images, status text, log and retry button in one FrameLayout,
     * then starts the rotation whose repeat callback acts on iReturn.
     */
    @SuppressLint("RtlHardcoded")
    private void buildLayout()
    {
        LinearLayout.LayoutParams llpFF = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        FrameLayout flSpinner = new FrameLayout(this);
        flSpinner.setLayoutParams(llpFF);

        imgInProcess = new ImageView(this);
        imgInProcess.setImageResource(R.drawable.progress);
        imgInProcess.setScaleType(ImageView.ScaleType.CENTER);

        imgConfirm = new ImageView(this);
        imgConfirm.setImageResource(R.drawable.confirm_ok);
        imgConfirm.setScaleType(ImageView.ScaleType.CENTER);
        // The result views start hidden; the callback swaps them in for the spinner.
        imgConfirm.setVisibility(View.GONE);

        imgFail = new ImageView(this);
        imgFail.setImageResource(R.drawable.orange_err);
        imgFail.setScaleType(ImageView.ScaleType.CENTER);
        imgFail.setVisibility(View.GONE);

        txtBKStatus = new TextView(this);
        txtBKStatus.setTextSize(25f);
        txtBKStatus.setVisibility(View.GONE);

        txtBKLog = new TextView(this);
        txtBKLog.setTextSize(18f);
        txtBKLog.setTextColor(Color.DKGRAY);
        txtBKLog.setText(strLog);

        btnRetry = new Button(this);
        btnRetry.setText(getString(R.string.retry));
        btnRetry.setTextSize(25f);
        btnRetry.setBackgroundResource(R.drawable.shap_btn_rect_b);
        btnRetry.setTextColor(Color.WHITE);
        btnRetry.setVisibility(View.GONE);
        // A manual retry resends the current body unchanged. After it retryCount is 2, so a
        // further -1 ends with the final failure text.
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                imgInProcess.setVisibility(View.VISIBLE);
                imgFail.setVisibility(View.GONE);
                txtBKStatus.setVisibility(View.GONE);
                txtBKLog.setVisibility(View.VISIBLE);
                btnRetry.setVisibility(View.GONE);
                iReturn = 0;
                imgInProcess.startAnimation(anim);
                // Deflates when the body is over 1000 characters, which can differ from the
                // row-count rule used for the first send.
                if (sbData.length() > 1000){
                    upload(true);
                }
                else{
                    upload(false);
                }
                retryCount++;
            }
        });

        FrameLayout.LayoutParams llpWW = new FrameLayout.LayoutParams
                (FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The retry button sits in the bottom-right corner over the other views.
        llpWW.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        flSpinner.addView(imgInProcess);
        flSpinner.addView(imgConfirm);
        flSpinner.addView(imgFail);
        flSpinner.addView(txtBKStatus);
        flSpinner.addView(txtBKLog);
        flSpinner.addView(btnRetry, llpWW);
        mainLayout.addView(flSpinner);

        // One full turn around the image centre per 750 ms cycle.
        anim =  new RotateAnimation(0, 360,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(750L);
        // 240 repeats after the first turn gives 241 turns of 750 ms, about 180 s. After that no
        // repeat callbacks fire, so a result that arrives later is never acted on. Calling
        // startAnimation again starts a fresh 180 s window, as each accepted step does.
        anim.setRepeatCount(240);
        anim.setInterpolator(new AccelerateInterpolator(0.5f));
        anim.setFillEnabled(true);
        anim.setFillAfter(true);
        imgInProcess.startAnimation(anim);

        anim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation arg0)
            {
            }
            @Override
            public void onAnimationEnd(Animation arg0)
            {
            }
            @Override
            public void onAnimationRepeat(Animation arg0)
            {
                // Zero means still waiting. Each listed code either resets iReturn to 0 or stops
                // the animation, so it is acted on only once.
                if (iReturn!=0)
                {
                    switch(iReturn){
                        // Failure codes -8, -6, -4, -3 and -2 each stop the spinner and swap in
                        // the fail image with a message; -3 and -2 add the suffix S:3 or S:2.
                        case -8:
                            imgInProcess.clearAnimation();
                            imgInProcess.setVisibility(View.GONE);
                            imgFail.setVisibility(View.VISIBLE);
                            txtBKStatus.setVisibility(View.VISIBLE);
                            txtBKStatus.setText(getString(R.string.error));
                            txtBKLog.setVisibility(View.GONE);
                            break;

                        case -6://dissable
                            imgInProcess.clearAnimation();
                            imgInProcess.setVisibility(View.GONE);
                            imgFail.setVisibility(View.VISIBLE);
                            txtBKStatus.setVisibility(View.VISIBLE);
                            txtBKStatus.setText(getString(R.string.accDisableTemp));
                            txtBKLog.setVisibility(View.GONE);
                            // The token is cleared, so goBack passes null back to BKRS.
                            strTok=null;
                            break;

                        // Success 1 comes from restoreSqlite or finishSync.
                        case 1:
                            imgInProcess.clearAnimation();
                            imgInProcess.setVisibility(View.GONE);
                            txtBKStatus.setVisibility(View.VISIBLE);
                            txtBKStatus.setText(getString(R.string.bkSucc));
                            imgConfirm.setVisibility(View.VISIBLE);
                            txtBKLog.setVisibility(View.GONE);
                            break;

                        case -4:    // login fail
                            imgInProcess.clearAnimation();
                            imgInProcess.setVisibility(View.GONE);
                            imgFail.setVisibility(View.VISIBLE);
                            txtBKStatus.setVisibility(View.VISIBLE);
                            txtBKStatus.setText(getString(R.string.lgfail));
                            txtBKLog.setVisibility(View.GONE);
                            // The token is cleared, so goBack passes null back to BKRS.
                            strTok=null;
                            break;

                        case -3:
                            imgInProcess.clearAnimation();
                            imgInProcess.setVisibility(View.GONE);
                            imgFail.setVisibility(View.VISIBLE);
                            txtBKStatus.setVisibility(View.VISIBLE);
                            txtBKStatus.setText(getString(R.string.bkfail) + " S:3");
                            txtBKLog.setVisibility(View.GONE);
                            break;

                        case -2:
                            imgInProcess.clearAnimation();
                            imgInProcess.setVisibility(View.GONE);
                            imgFail.setVisibility(View.VISIBLE);
                            txtBKStatus.setVisibility(View.VISIBLE);
                            txtBKStatus.setText(getString(R.string.bkfail) + " S:2");
                            txtBKLog.setVisibility(View.GONE);
                            break;

                        case -1:
                            imgInProcess.clearAnimation();
                            imgInProcess.setVisibility(View.GONE);
                            imgFail.setVisibility(View.VISIBLE);
                            // 第一次失敗自動重新上傳，第二次顯示重試按鈕
                            if (iBackupType == 1 || stage<=1 || retryCount >=2 ){
                                txtBKStatus.setVisibility(View.VISIBLE);
                                txtBKStatus.setText(getString(R.string.bkfail) + " S:1");
                                txtBKLog.setVisibility(View.GONE);
                                break;
                            }
                            else{
                                // retryCount counts resends of the current page and is reset to 0
                                // on each status 9.
                                if (retryCount==0){
                                    strLog = strLog + getString(R.string.retry) + " ... ";

                                    imgInProcess.setVisibility(View.VISIBLE);
                                    imgFail.setVisibility(View.GONE);
                                    txtBKStatus.setVisibility(View.GONE);
                                    txtBKLog.setVisibility(View.VISIBLE);
                                    btnRetry.setVisibility(View.GONE);
                                    iReturn = 0;
                                    imgInProcess.startAnimation(anim);
                                    if (sbData.length() > 1000){
                                        upload(true);
                                    }
                                    else{
                                        upload(false);
                                    }
                                    retryCount++;
                                }
                                else{
                                    btnRetry.setVisibility(View.VISIBLE);
                                    strLog = strLog + getString(R.string.bkfail) + "\n";
                                    txtBKLog.setText(strLog);
                                }// final retry
                            }
                            break;

                        // The server accepted the page, so stage picks the next build method;
                        // stage 2, 3 or 4 left by a full page calls the same table's method again
                        // for its next page.
                        case 9:
                            iReturn=0;
                            retryCount = 0;
                            imgInProcess.startAnimation(anim);
                            switch(stage){
                                case 2:
                                    strLog = strLog + "OK\n";
                                    txtBKLog.setText(strLog);
                                    buildBkSportRecord();
                                    break;
                                case 3:
                                    strLog = strLog + "OK\n";
                                    txtBKLog.setText(strLog);
                                    buildBkGPSData();
                                    break;
                                case 4:
                                    strLog = strLog + "OK\n";
                                    txtBKLog.setText(strLog);
                                    buildBkSportIRecord();
                                    break;
                            }
                            break;

                        // Status 10 ends the chain: finishSync sets the final status a second
                        // later, and a later repeat shows it.
                        case 10:
                            iReturn =0;
                            imgInProcess.startAnimation(anim);
                            // At stage 5 the log gets the validation or merge line; stage 6
                            // already logged it when building its request.
                            if (stage == 5){
                                if (blnOverwriteAll)
                                    strLog = strLog + "OK\n"+ getString(R.string.dtValidate)+ "..........\n";
                                else
                                    strLog = strLog + "OK\n"+ getString(R.string.mergeData)+ "..........\n";
                                txtBKLog.setText(strLog);
                            }
                            finishSync();
                            break;

                        default:
                            break;
                    }
                }
            }
        });
    } //end of buildLayout
} //end of class
