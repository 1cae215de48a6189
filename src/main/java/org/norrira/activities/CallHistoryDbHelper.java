/*
 * Keeps a call history in a SQLite table with one row per name and number pair, holding the
 * number, name, a date-time text and a url. saveCall replaces any earlier row for the same pair,
 * deleteCall removes it, and getCallHistory reads every row back as Credentials objects. A schema
 * version change drops the table and also resets app preferences before the table is created
 * again.
 */
package org.norrira.activities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.norrira.navigation.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class CallHistoryDbHelper extends SQLiteOpenHelper {
    /**
     * Kept so that onUpgrade can build AppPreferences.
     */
    Context context;
    public CallHistoryDbHelper(Context context)
    {
        // These are the database file name and schema version. Raising the version above the
        // installed one runs onUpgrade, which discards all saved history.
        super(context,"duke",null,4);
        this.context = context;
    }
    /**
     * A row is identified by name and number.
     */
    public void saveCall(Credentials credentials)
    {
        SQLiteDatabase database = getWritableDatabase();
        SQLiteDatabase db=getReadableDatabase();
        String query="SELECT * FROM CallHistory WHERE name=? AND number=?";
        Cursor cursor=db.rawQuery(query,new String[] {credentials.getName(),credentials.getNumber()});
        // Only the row count is used, and the cursor is closed before any write.
        boolean exists=(cursor.getCount()>0);
        cursor.close();
        if(exists)
        {   String queryString="DELETE FROM CallHistory WHERE name=? AND number=?";
            // Deleting and then inserting gives the pair a fresh id1 and replaces its date and url
            // with the new call's values.
            database.execSQL(queryString,new String[] {credentials.getName(),credentials.getNumber()});
            ContentValues values=new ContentValues();
            values.put("name",credentials.getName());
            values.put("number",credentials.getNumber());
            values.put("dateandtime",credentials.getDateAndTime());
            values.put("url",credentials.getUrl());
            database.insert("CallHistory",null,values);
            database.close();
        }
        else
        {
            ContentValues values=new ContentValues();
            values.put("name",credentials.getName());
            values.put("number",credentials.getNumber());
            values.put("dateandtime",credentials.getDateAndTime());
            values.put("url",credentials.getUrl());
            database.insert("CallHistory",null,values);
            database.close();
        }

    }
    public void deleteCall(Credentials credentials)
    {
        SQLiteDatabase database = getWritableDatabase();
        String queryString="DELETE FROM CallHistory WHERE name=? AND number=?";
        // Removes every row matching both name and number, and leaves the database open.
        database.execSQL(queryString,new String[] {credentials.getName(),credentials.getNumber()});

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because id1 is an INTEGER PRIMARY KEY, SQLite assigns it when an insert leaves it out.
        // dateandtime is stored as TEXT.
        String query1="CREATE TABLE CallHistory(id1 INTEGER PRIMARY KEY,number TEXT,url TEXT,dateandtime" +
                " TEXT,name TEXT);";
        db.execSQL(query1);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String query4="DROP TABLE IF EXISTS CallHistory";
        db.execSQL(query4);
        // As well as dropping history, an upgrade resets the switch defaults and sets SIP
        // registration to "false".
        AppPreferences appPreferences=new AppPreferences(context);
        appPreferences.resetSwitchDefaults();
        appPreferences.setSipRegister("false");
        Log.e("update","update invoked");
        onCreate(db);
    }
    public List<Credentials>getCallHistory()
    {
        List <Credentials> callHistoryList=new ArrayList<>();
        try
        {
            SQLiteDatabase database=getWritableDatabase();
            // dateandtime is TEXT, so DESC orders the rows by string comparison.
            String queryString="SELECT * FROM CallHistory ORDER BY dateandtime DESC;";
            Cursor cursor = database.rawQuery(queryString, null);
            if(cursor.moveToFirst()) {
                do {
                    Credentials credentials = new Credentials();
                    credentials.setName(cursor.getString(cursor.getColumnIndex("name")));
                    credentials.setNumber(cursor.getString(cursor.getColumnIndex("number")));
                    credentials.setDateAndTime(cursor.getString(cursor.getColumnIndex("dateandtime")));
                    credentials.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                    callHistoryList.add(credentials);
                } while (cursor.moveToNext());
            }
            cursor.close();
            database.close();

        }
        catch(Exception e)
        {
            // A failure is only printed, and the method then returns whatever rows were read so
            // far, possibly none.
            e.printStackTrace();
        }
        return callHistoryList;



    }
}
