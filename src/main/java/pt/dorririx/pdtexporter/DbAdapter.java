/*
 * Keeps scans and counting sessions in a local SQLite file through one shared writable connection.
 * getInstance builds and opens the single adapter, and every other method relies on that open
 * connection in mDb. A session is a contagens row that IniciaContagem opens and TerminaContagem
 * closes. InsertScan writes only while a session is open: it stamps the scan with that session's
 * warehouse and the current time, then raises the session's read count. Pending scans are listed
 * by getScans and removed one by one by deleteScan after upload, matched on all four column
 * values.
 */
package pt.dorririx.pdtexporter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DbAdapter {

    private static final String DATABASE_NAME = "pdtscanner.db";

    private static final String TABLE_SCANS = "scans";
    private static final String KEY_BARCODE = "barcode";
    private static final String KEY_DATA = "data";
    private static final String KEY_QTD = "qtd";
    private static final String KEY_ARMAZEM = "armazem";

    private static final String KEY_ID = "id";
    private static final String TABLE_CONTAGENS = "contagens";
    private static final String KEY_ABERTO = "aberto";
    private static final String KEY_QTD_LEITURAS = "qtd_leituras";

    /**
     * The scans table has no key column, so a row is known only by its four values. deleteScan
     * depends on this.
     */
    private static final String CREATE_SCANS =
            "create table " + TABLE_SCANS + " " +
            "(" +
            KEY_BARCODE + " text, " +
            KEY_QTD + " double, " +
            KEY_DATA + " text, " +
                    KEY_ARMAZEM + " int" +
            ")";

    /**
     * aberto is 1 while a session is open and 0 once it is closed. Closed rows stay in the table,
     * and their ids keep rising because of AUTOINCREMENT.
     */
    private static final String CREATE_CONTAGENS =
            "create table " + TABLE_CONTAGENS + " " +
            "(" +
            KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            KEY_ARMAZEM + " int, " +
            KEY_ABERTO + " int, " +
            KEY_QTD_LEITURAS + " int" +
            ")";

    private static final int DATABASE_VERSION = 1;

    private final Context mCtx;

    /**
     * One adapter is shared by the activity and its sync thread.
     */
    private static DbAdapter mInstance= null;

    /**
     * Synchronized, so two threads calling at once still build only one adapter. The first context
     * passed is kept, and contexts passed later are ignored.
     */
    public static synchronized DbAdapter getInstance(Context context){
        // Se não houver uma instância deste objeto então é criada.
        if(mInstance == null){
            mInstance = new DbAdapter(context).open();
        }
        return mInstance;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_SCANS);
            db.execSQL(CREATE_CONTAGENS);
        }

        /**
         * SQLiteOpenHelper calls this only when DATABASE_VERSION is higher than the version stored
         * in the file.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    public DbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * getWritableDatabase creates the file and runs onCreate on first use. This must run before
     * any other method, since they all use mDb.
     */
    public DbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }


    public void clearScans() {
        mDb.delete(TABLE_SCANS, null, null);
    }

    /**
     * The pattern gives a two-digit day, two-digit month, four-digit year and 24-hour time to the
     * second. The text is stored as is, and deleteScan later matches it exactly.
     */
    public static String FormattedDateTime(){
        String dateformat = "dd-MM-yyyy HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(dateformat, Locale.getDefault());
         return sdf.format(new Date());
    }

    /**
     * When no session is open, nothing is stored and nothing signals it. The warehouse comes from
     * the open session, not from info.
     */
    public void InsertScan(TScan info) {

        TContagem contagem = getCurrentContagem();
        if(contagem!=null) {

            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_BARCODE, info.barcode);
            initialValues.put(KEY_ARMAZEM, contagem.armazem);
            initialValues.put(KEY_DATA, FormattedDateTime());
            initialValues.put(KEY_QTD, info.qtd);

            mDb.insert(TABLE_SCANS, null, initialValues);
            IncQtdLeituras(contagem);

        }
    }

    public void deleteScan(TScan scan){
        // Every row equal in all four values is removed, so two identical scans made within the
        // same second go together. The quantity is bound as its String.valueOf text, for example
        // 2.5 becomes "2.5".
        mDb.delete(TABLE_SCANS,  KEY_BARCODE + "=? AND " + KEY_QTD + "=? AND " + KEY_DATA + "=? AND " + KEY_ARMAZEM + "=?", new String[]{scan.getBarcode(), String.valueOf(scan.getQtd()), scan.getData(), String.valueOf(scan.getArmazem())});
    }


    /**
     * Returns the first row with aberto=1, or null when there is none. A new object is built on
     * each call, so its fields do not follow later updates.
     */
    public TContagem getCurrentContagem()
    {
        Cursor cur = mDb.rawQuery("SELECT * FROM " + TABLE_CONTAGENS + " WHERE " + KEY_ABERTO + "=1" + " LIMIT 1", null);
        if((cur != null) && cur.moveToFirst()) {
            TContagem contagem = new TContagem();
            contagem.id = cur.getInt(cur.getColumnIndex(KEY_ID));
            contagem.aberto = cur.getInt(cur.getColumnIndex(KEY_ABERTO));
            contagem.armazem = cur.getInt(cur.getColumnIndex(KEY_ARMAZEM));
            contagem.qtd_leituras = cur.getInt(cur.getColumnIndex(KEY_QTD_LEITURAS));
            cur.close();
            return contagem;

        }
        cur.close();
        return null;
    }


    /**
     * Does nothing while a session is already open, so this path never opens a second one.
     */
    public void IniciaContagem(int armazem){
        if(getCurrentContagem() == null) {
            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_ARMAZEM, armazem);
            initialValues.put(KEY_QTD_LEITURAS, 0);
            initialValues.put(KEY_ABERTO, 1);
            mDb.insert(TABLE_CONTAGENS, null, initialValues);
        }
    }

    /**
     * Closes the session by its id, setting aberto to 0. After this, InsertScan stores nothing
     * until a new session is opened.
     */
    public void TerminaContagem(){
        TContagem contagem = getCurrentContagem();
        if(getCurrentContagem() != null)
        {
            ContentValues args = new ContentValues();
            args.put(KEY_ABERTO, 0);
            mDb.update(TABLE_CONTAGENS, args, KEY_ID + "=" + contagem.id, null);
        }
    }


    /**
     * Re-reads the open session and writes its qtd_leituras plus one to the row whose id is
     * contagem.id. For example, a count of 4 becomes 5.
     */
    public void IncQtdLeituras(TContagem contagem) {
        if(getCurrentContagem() != null)
        {
            ContentValues args = new ContentValues();
            args.put(KEY_QTD_LEITURAS, getCurrentContagem().qtd_leituras + 1);
            mDb.update(TABLE_CONTAGENS, args, KEY_ID + "=" + contagem.id, null);
        }
    }



    /**
     * Reads every row in query order. An empty table gives an empty list, not null.
     */
    public ArrayList<TScan> getScans() {
        ArrayList<TScan> scans = new ArrayList<>();

        Cursor cur =  mDb.rawQuery("SELECT * FROM " + TABLE_SCANS, null);
        if (cur.moveToFirst())
        {
            do {
                TScan scan = new TScan();
                scan.setBarcode(cur.getString(cur.getColumnIndex(KEY_BARCODE)));
                scan.setArmazem(cur.getInt(cur.getColumnIndex(KEY_ARMAZEM)));
                scan.setData(cur.getString(cur.getColumnIndex(KEY_DATA)));
                scan.setQtd(cur.getDouble(cur.getColumnIndex(KEY_QTD)));
                scans.add(scan);

            } while (cur.moveToNext());
        }
        cur.close();

        return scans;
    }


    public boolean hasItemsToSync() {

        // LIMIT 1 is used because only the presence of a row matters.
        Cursor cur = mDb.rawQuery("SELECT * FROM " + TABLE_SCANS + " LIMIT 1", null);
        if((cur != null) && cur.moveToFirst()) {
            cur.close();
            return true;
        }
        if (cur != null)
            cur.close();
        return false;

    }
}
