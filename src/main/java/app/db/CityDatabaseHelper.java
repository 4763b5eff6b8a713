/*
 * Keeps cities in one SQLite table and returns them as City objects. All callers share the
 * instance from getInstance. The database is opened on the first read or write, and that opening
 * runs onCreate to build the table if it is missing. Both readers, getCity and getAllCities, turn
 * rows into City objects through readCity.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jsmedia.android.eradio.privera.R;
import com.privera.khmereradio.model.City;
import com.privera.khmereradio.utility.AppUtils;

public class CityDatabaseHelper extends SQLiteOpenHelper {
    private static CityDatabaseHelper instance;
    private Context context;

    private CityDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Creates the helper on the first call only; later calls return that same instance and do not
     * use their context argument.
     */
    public static CityDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CityDatabaseHelper(context);
        }
        return instance;
    }

    public void clearCities() {
        getWritableDatabase().delete(TABLE_CITY, null, null);
    }

    /**
     * An id that is already stored makes insert return -1 without throwing, so that city is
     * skipped and the loop goes on.
     */
    public void insertCities(City[] cities) {
        for (City city : cities) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_CITY_ID, city.id);
            values.put(COLUMN_CITY_NAME, city.name);
            getWritableDatabase().insert(TABLE_CITY, null, values);
        }
    }

    public City getCity(int id) {
        String [] selectionArgs = { "" + id };
        String query = COLUMN_CITY_ID + " = ?";
        Cursor cursor = getReadableDatabase().query(TABLE_CITY, null, query, selectionArgs, null, null, null);
        // A missing id yields a City with id 0 and a null name instead of null.
        if (cursor.getCount() == 0) {
            AppUtils.logMessage("City not found: " + id);
            cursor.close();
            return new City(0, null);
        }
        AppUtils.logMessage("City found");
        cursor.moveToFirst();
        City city = readCity(cursor);
        cursor.close();
        return city;
    }

    public City [] getAllCities() {
        Cursor cursor = getReadableDatabase().query(TABLE_CITY, null, null, null, null, null, COLUMN_CITY_NAME);
        // One extra slot for the "other regions" entry
        City [] cityList = new City[cursor.getCount() + 1];
        int index = 0;
        while (cursor.moveToNext()) {
            cityList[index++] = readCity(cursor);
        }
        cursor.close();
        // The extra entry fills the last slot. With 3 rows, indexes 0 to 2 hold the cities sorted
        // by name, and index 3 holds id 0 with the "other regions" text.
        cityList[index] = new City(0, context.getString(R.string.other_regions));
        return cityList;
    }

    private City readCity(Cursor cursor) {
        // Reads by position, which works because the queries select all columns and onCreate
        // declares the id first and the name second.
        int id = cursor.getInt(0);
        String name = cursor.getString(1);
        City city = new City(id, name);
        return city;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String query = "create table " + TABLE_CITY + "(" + COLUMN_CITY_ID + " integer primary key, " + COLUMN_CITY_NAME + " text)";
        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static final String DATABASE_NAME = "eradio.sqlite";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_CITY = "tblCity";

    private static final String COLUMN_CITY_ID = "_id";
    private static final String COLUMN_CITY_NAME = "_name";
}
