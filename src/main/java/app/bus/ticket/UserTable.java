/*
 * Stores UserInfo records in a single SQLite table with _id, userName, userID, userMobile,
 * userGetTktNum and userMail columns, in that order. The constructor passes the CREATE statement
 * to DatabaseOpener and keeps the returned database for every later call. All reads go through
 * readUser, which maps a cursor row by column position. User ids are upper-cased when written,
 * read and searched, so lookups ignore the case a caller uses.
 */
package app.bus.ticket;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

public class UserTable {

    private SQLiteDatabase db;
    private static final String tableName = "twbusUserTable";

    public UserTable(Context context) {
        // CREATE TABLE if not exists leaves an existing table untouched, so editing these columns
        // does not change a table already on the device.
        String createSQL = "CREATE TABLE if not exists " + this.tableName
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT"
                + ", userName TEXT"
                + ", userID TEXT"
                + ", userMobile TEXT"
                + ", userGetTktNum TEXT"
                + ", userMail TEXT )";

        this.db = DatabaseOpener.openDatabase(context, createSQL, tableName);
    }

    /**
     * Returns true only when a row with this _id existed and was removed.
     */
    public boolean deleteById(long rowId) {
        String where = BaseColumns._ID + "=" + rowId;
        return this.db.delete(tableName, where, null) > 0;
    }

    /**
     * Returns null when no row has this _id.
     */
    public UserInfo findById(long rowId) {
        String where = BaseColumns._ID + "=" + rowId;
        Cursor result = this.db.query(tableName, null, where, null, null,
                null, null, null);

        UserInfo userinfo = null;
        if (result.moveToFirst() == true)
            userinfo = readUser(result);

        result.close();
        return userinfo;
    }

    public List findAll() {
        List<UserInfo> userList = new ArrayList<UserInfo>();

        Cursor result = this.db.query(tableName, null, null, null, null,
                null, null, null);

        while (result.moveToNext() == true) {
        	UserInfo userInfo = readUser(result);
            userList.add(userInfo);
        }

        result.close();
        return userList;
    }


    /**
     * Returns the row's _id only when exactly one row matches; no match or several matches give
     * -1. userID must be non-null, since it is upper-cased before the query.
     */
    public long findRowIdByUserId(String userID) {

    	String where = "userID = ?";
        Cursor result = this.db.query(tableName, null, where,
                new String[] { userID.toUpperCase() }, null, null, null);
        ArrayList list = new ArrayList();

        while (result.moveToNext() == true) {
        	UserInfo part = readUser(result);
            list.add(part);
        }

        long rowId = -1;
        if (list.size() == 1) {
        	UserInfo userinfo = (UserInfo) list.get(0);
            rowId = userinfo.getRowId();
        }
        result.close();
        return rowId;
    }



    /**
     * Reads columns by index, so it relies on the column order the constructor creates; the userID
     * column is expected to be non-null.
     */
    public UserInfo readUser(Cursor cursor) {
        UserInfo user = new UserInfo();
        user.setRowId(cursor.getLong(0));
        user.setUserName(cursor.getString(1));
        user.setUserId(cursor.getString(2).toUpperCase());
        user.setUserMobile(cursor.getString(3));
        user.setTicketNumber(cursor.getString(4));
        user.setUserMail(cursor.getString(5));
        return user;
    }


    /**
     * Sets the new _id on the given object and returns that same object; SQLiteDatabase.insert
     * returns -1 when the row cannot be added.
     */
    public UserInfo insert(UserInfo userinfo) {
        ContentValues values = new ContentValues();
        values.put("userName", userinfo.getUserName());
        values.put("userID", userinfo.getUserId().toUpperCase());
        values.put("userMobile",userinfo.getUserMobile());
        values.put("userGetTktNum", userinfo.getTicketNumber());
        values.put("userMail", userinfo.getUserMail());

        long id = this.db.insert(tableName, null, values);
        userinfo.setRowId(id);
        return userinfo;
    }


    /**
     * Overwrites all five data columns, nulls included, for the row whose _id equals rowId;
     * returns false when no such row exists.
     */
    public boolean update(UserInfo userinfo) {
        ContentValues values = new ContentValues();
        values.put("userName", userinfo.getUserName());
        values.put("userID", userinfo.getUserId().toUpperCase());
        values.put("userMobile",userinfo.getUserMobile());
        values.put("userGetTktNum", userinfo.getTicketNumber());
        values.put("userMail", userinfo.getUserMail());

        String where = BaseColumns._ID + "=" + userinfo.getRowId();
        return this.db.update(tableName, values, where, null) > 0;
    }

}
