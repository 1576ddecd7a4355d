/*
 * Stores booking records in a table whose columns are named in columns but hold the BookingInfo
 * values that saveRecord pairs with them, so a column's name does not describe its content.
 * saveRecord and readRecord must stay in step with that order. The find methods search the two
 * order-id columns, and loadBooking and loadAll turn rows back into records. Each recorder keeps
 * its database open until close.
 */
package app.bus.ticket;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the booked tickets (BookingInfo records) in one SQLite table. A record is found by the
 * order id it was saved with: KingBus keeps it in kingBusOrderId, UBus in uBusOrderId. A second
 * table marks the records a booking flow has recorded (updateRecord) until they are deleted
 * (deleteRecordItems).
 */
public class OrderRecorder {

    private SQLiteDatabase db;
    private static final String tableName = "twbusOrderTable";
    /**
     * The item table holds only a recordId per mark, with no link to the main table enforced.
     */
    private static final String itemTableName = "twbusOrderItemTable";

    // Column order sets readRecord's indexes; _id is index 0. The names are those of the tables
    // already saved on the phone; saveRecord and readRecord pair each with its BookingInfo field.
    private static final String[] columns = {
            "contactName", "origin", "childCount", "seatNumber", "stationName", "departureCity",
            "coachType", "arrivalCity", "mailAddress", "destination", "departureStation", "coachNo",
            "seatCount", "returnDate", "pickupPoint", "departureTime", "travelDate", "arrivalTime",
            "seatLabel", "seatSelectable", "company", "dropoffAddressUnused", "dropoffAddress",
            "pickupAddress", "seatType", "busModel", "phoneNumber", "fareType", "orderId" };

    public OrderRecorder(Context context) {
        // Yields "... (_id INTEGER PRIMARY KEY AUTOINCREMENT, contactName TEXT, ..., seatCount
        // INTEGER, ..., orderId TEXT )"; seatCount is the only INTEGER column, and it holds
        // pickupFlag.
        String createSQL = "CREATE TABLE if not exists " + tableName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT";
        for (String column : columns) {
            createSQL += ", " + column + (column.equals("seatCount") ? " INTEGER" : " TEXT");
        }
        createSQL += " )";
        // DatabaseOpener runs the statement only when the table is missing, so a new entry in
        // columns reaches only tables created afterwards, while readRecord reads by index.
        this.db = DatabaseOpener.openDatabase(context, createSQL, tableName);

        String createItemSQL = "CREATE TABLE if not exists " + itemTableName
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT"
                + ", recordId INTEGER )";
        // Created after the main table on the same handle; "if not exists" lets every construction
        // repeat this without error.
        this.db.execSQL(createItemSQL);
    }

    /**
     * Inserts the record and returns its row id, -1 on failure. The row id is also set on the
     * record.
     */
    public long saveRecord(BookingInfo record) {
        ContentValues values = new ContentValues();
        values.put("contactName", record.getBookerName());
        values.put("origin", record.getBookerId());
        values.put("childCount", record.getBookerMobile());
        values.put("seatNumber", record.getTicketNumber());
        values.put("stationName", record.getStationName());
        values.put("departureCity", record.getDepartDate());
        values.put("coachType", record.getDepartTime());
        values.put("arrivalCity", record.getExpirationDate());
        values.put("mailAddress", record.getExpirationTime());
        values.put("destination", record.getDepartureDateText());
        values.put("departureStation", record.getOutboundRoute());
        values.put("coachNo", record.getPaymentDeadline());
        // pickupFlag goes into the INTEGER column and comes back through getInt in readRecord.
        values.put("seatCount", record.getPickupFlag());
        values.put("returnDate", record.getReturnDate());
        values.put("pickupPoint", record.getReturnRoute());
        values.put("departureTime", record.getReturnTime());
        values.put("travelDate", record.getReturnDateText());
        values.put("arrivalTime", record.getSeatNumbersReturn());
        values.put("seatLabel", record.getSeatTypesReturn());
        values.put("seatSelectable", record.getRoundTrip());
        values.put("company", record.getBusTypeName());
        values.put("dropoffAddressUnused", record.getSeatTypesOutbound());
        values.put("dropoffAddress", record.getSeatNumbersOutbound());
        values.put("pickupAddress", record.getSeatPricesOutbound());
        // The two order ids land in seatType and busModel, the columns that findUBusRecordId and
        // findKingBusRecordId search.
        values.put("seatType", record.getUBusOrderId());
        values.put("busModel", record.getKingBusOrderId());
        values.put("phoneNumber", record.getBrandTag());
        values.put("fareType", record.getTotalFare());
        values.put("orderId", record.getOrderId());

        // insert returns -1 on failure, and that -1 is also set on the record.
        long id = this.db.insert(tableName, null, values);
        record.setRecordId(id);
        return id;
    }

    public long findKingBusRecordId(String orderId) {
        return findRecordId("busModel", orderId);
    }

    public long findUBusRecordId(String orderId) {
        return findRecordId("seatType", orderId);
    }

    /**
     * The newest row whose column holds the order id, or -1 when there is none.
     */
    private long findRecordId(String column, String orderId) {
        // Sorting by _id descending makes the newest save win: if rows 3 and 7 hold the same order
        // id, 7 is returned.
        Cursor result = this.db.query(tableName, new String[] { BaseColumns._ID }, column + " = ?",
                new String[] { orderId }, null, null, BaseColumns._ID + " DESC");

        long rowId = -1;
        if (result.moveToFirst())
            rowId = result.getLong(0);
        result.close();
        return rowId;
    }

    /**
     * The record with the row id, or null when there is none.
     */
    public BookingInfo loadBooking(long rowId) {
        // A null projection returns every column in table order, which readRecord's indexes rely
        // on; rowId -1 matches nothing and gives null.
        Cursor result = this.db.query(tableName, null, BaseColumns._ID + " = ?",
                new String[] { String.valueOf(rowId) }, null, null, null);

        BookingInfo record = null;
        if (result.moveToFirst())
            record = readRecord(result);
        result.close();
        return record;
    }

    /**
     * Every record, oldest first.
     */
    public List<BookingInfo> loadAll() {
        List<BookingInfo> records = new ArrayList<BookingInfo>();
        Cursor result = this.db.query(tableName, null, null, null, null, null, BaseColumns._ID);

        // moveToNext starts before the first row, so an empty table gives an empty list.
        while (result.moveToNext())
            records.add(readRecord(result));
        result.close();
        return records;
    }

    /**
     * True when a row was removed; marks for it in the item table stay until deleteRecordItems
     * removes them.
     */
    public boolean deleteRecord(long rowId) {
        return this.db.delete(tableName, BaseColumns._ID + " = ?",
                new String[] { String.valueOf(rowId) }) > 0;
    }

    /**
     * Marks the record as recorded by a booking flow.
     */
    public void updateRecord(long rowId) {
        // Each call adds a new row, so marking the same record twice leaves two marks.
        ContentValues values = new ContentValues();
        values.put("recordId", rowId);
        this.db.insert(itemTableName, null, values);
    }

    /**
     * Removes every mark for the row at once; returns true when at least one existed.
     */
    public boolean deleteRecordItems(long rowId) {
        return this.db.delete(itemTableName, "recordId = ?",
                new String[] { String.valueOf(rowId) }) > 0;
    }

    /**
     * The handle is never reopened, so any later call on this recorder fails.
     */
    public void close() {
        this.db.close();
    }

    /**
     * Expects a cursor over all columns in table order, as the null projections above give.
     */
    private BookingInfo readRecord(Cursor cursor) {
        BookingInfo record = new BookingInfo();
        // Index 0 is _id, so each field sits one place later than its position in columns; for
        // example, orderId, the last of 29 names, is read at 29.
        record.setRecordId(cursor.getLong(0));
        record.setBookerName(cursor.getString(1));
        record.setBookerId(cursor.getString(2));
        record.setBookerMobile(cursor.getString(3));
        record.setTicketNumber(cursor.getString(4));
        record.setStationName(cursor.getString(5));
        record.setDepartDate(cursor.getString(6));
        record.setDepartTime(cursor.getString(7));
        record.setExpirationDate(cursor.getString(8));
        record.setExpirationTime(cursor.getString(9));
        record.setDepartureDateText(cursor.getString(10));
        record.setOutboundRoute(cursor.getString(11));
        record.setPaymentDeadline(cursor.getString(12));
        // Column 13 is seatCount, the INTEGER column, hence getInt.
        record.setPickupFlag(cursor.getInt(13));
        record.setReturnDate(cursor.getString(14));
        record.setReturnRoute(cursor.getString(15));
        record.setReturnTime(cursor.getString(16));
        record.setReturnDateText(cursor.getString(17));
        record.setSeatNumbersReturn(cursor.getString(18));
        record.setSeatTypesReturn(cursor.getString(19));
        record.setRoundTrip(cursor.getString(20));
        record.setBusTypeName(cursor.getString(21));
        record.setSeatTypesOutbound(cursor.getString(22));
        record.setSeatNumbersOutbound(cursor.getString(23));
        record.setSeatPricesOutbound(cursor.getString(24));
        record.setUBusOrderId(cursor.getString(25));
        record.setKingBusOrderId(cursor.getString(26));
        record.setBrandTag(cursor.getString(27));
        record.setTotalFare(cursor.getString(28));
        record.setOrderId(cursor.getString(29));
        return record;
    }
}
