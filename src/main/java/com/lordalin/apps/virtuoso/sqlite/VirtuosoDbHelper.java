/*
 * Keeps the app's measurement records in a local SQLite file through Android's SQLiteOpenHelper,
 * with single gamma results, tests and tracks each in their own tables. Tests are a test_params
 * row plus child test_result rows linked by params_id. Tracks form a three-level chain: a track
 * row, track_settings rows that point to it through track_id, and track_point rows that point to a
 * settings row through track_settings_id. To record a track, call insertTrackParams, pass its id
 * to insertTrackSettings, then pass that id to insertTrackPoint for each point, and finish with
 * updateTrackStats. Readers map columns by name with getColumnIndexOrThrow and drop any row whose
 * lookup throws IllegalArgumentException.
 */
package com.lordalin.apps.virtuoso.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lordalin.apps.virtuoso.track.Track;
import com.lordalin.apps.virtuoso.track.TrackSegment;

import java.util.ArrayList;

/**
 * Every method asks SQLiteOpenHelper for the database on each call instead of keeping it in a
 * field. The only shared state is the connection the helper itself caches, so the methods do not
 * depend on the order in which they are called.
 */
public final class VirtuosoDbHelper extends SQLiteOpenHelper {

/*
gamma_result :
id              INTEGER PRIMARY KEY;
name            TEXT            - название результата
comment         TEXT            - комментарий
dt              INTEGER         - время результата
val             REAL            - результат измерения
cps             INTEGER         - скорость счета (отсчетов в сек)
latitude        REAL            - широта
longitude       REAL            - долгота
accuracy        REAL            - точность координат
device_sn       TEXT            - серийный номер устройства, с которого получен результат.
*/
	public final void insertGammaResult (GammaResult sr) {

		// On first use getWritableDatabase opens or creates the file. Before it returns, it runs
		// onCreate or onUpgrade as needed, so gamma_result is present by the time the insert runs.
		final SQLiteDatabase db = getWritableDatabase();

		// создаем объект для данных
        final ContentValues cv = new ContentValues();

        // Each key must match a gamma_result column as created in onCreate and onUpgrade. If a key
        // is misspelled, insert fails and returns -1, and this method drops that value.
        cv.put ("name" , sr.title);
        cv.put ("comment", sr.comment);
        cv.put ("dt", sr.endTime);
        // This field-to-column mapping is the exact reverse of getAllGammaResults and
        // getGammaResult: doseRate goes to val and intensity goes to cps. Renaming a column means
        // changing all three methods.
        cv.put ("val", sr.doseRate);
        cv.put ("cps", sr.intensity);
        cv.put ("latitude", sr.latitude);
        cv.put ("longitude", sr.longitude);
        cv.put ("accuracy", sr.accuracy);
        cv.put ("device_sn", sr.serialNumber);
        // The new row id is not returned. Readers expose it through id.
        db.insert("gamma_result", null, cv);
	}
	
/*
  test_params:
  id INTEGER PRIMARY KEY,
  name TEXT, 			Название поиска
  comment TEXT, 		Комментарий
  start_dt INTEGER, 	Время начала поиска
  stop_dt INTEGER, 		Время остановки поиска
  device_sn TEXT, 		Серийный номер устройства, с которого получен поиск
  test_type TEXT, 		Тип поиска
  time INTEGER,			Время измерения
  progress INTEGER - логический признак;
  obj_group INTEGER - группа объекта поиска.
  position TEXT - название позиции детектора
  size INTEGER - размер
  weight REAL - вес объекта
  latitude REAL, longitude REAL, accuracy REAL - координаты и их точность.

  test_result:
  id INTEGER PRIMARY KEY,
  val REAL,
  dev REAL,
  units TEXT,
  result_type TEXT,
  params_id INTEGER
 */
	public final void insertTestParamsWithResults (TestParams tp, ArrayList <TestResult> trs) {
		
		// The parameter row and its results go through the same writable connection, one insert
		// call after another.
		final SQLiteDatabase db = getWritableDatabase();
		
		// создаем объект для данных
        final ContentValues cv = new ContentValues();
        
        cv.put ("name" , tp.title);
        cv.put ("comment", tp.comment);
        cv.put ("start_dt", tp.startDate);
        cv.put ("stop_dt", tp.stopDate);
        cv.put ("device_sn", tp.serialNumber);
        cv.put ("test_type", tp.type);
        cv.put ("time", tp.elapsedSeconds);
        // completed is stored as an integer flag. Readers turn it back into a boolean with != 0,
        // so any nonzero stored value reads as true.
        cv.put ("progress", tp.completed);
        // geometry goes into obj_group. Every reader narrows it back through (byte), so only
        // values in the range -128..127 come back unchanged.
        cv.put ("obj_group", tp.geometry);
        cv.put ("position", tp.detector);
        cv.put ("size", tp.volume);
        cv.put ("weight", tp.weight);
        cv.put ("latitude", tp.latitude);
        cv.put ("longitude", tp.longitude);
        cv.put ("accuracy", tp.accuracy);
        // The parent row has to be inserted first, because the row id it returns is written as
        // params_id on every result row. getTestResults later finds the results by that value, and
        // getAllTests and getTestsByIds pass it as tp.id.
        final long params_id = db.insert("test_params", null, cv);

        // If the list is empty, only the parameter row is stored. Otherwise each result becomes
        // its own row with its own insert call, in list order.
        for (final TestResult tr : trs) {
            // A fresh ContentValues is built for each result, so no key from one row carries over
            // into the next.
            final ContentValues cv2 = new ContentValues();
            cv2.put("val", tr.value);
            cv2.put("dev", tr.margin);
            cv2.put("units", tr.unit);
            cv2.put("result_type", tr.type);
            cv2.put("params_id", params_id);
            db.insert("test_result", null, cv2);
        }
	}

    /**
     * Returns the new track id, or -1 when the insert fails. This is the value insertTrackSettings
     * expects in ts.trackId.
     */
    public final long insertTrackParams (TrackParams tp){
        final SQLiteDatabase db = getWritableDatabase();

        final ContentValues cv = new ContentValues();

/*
track:
id INTEGER PRIMARY KEY,
name TEXT,              - Название трека
comment TEXT,           - Комментарий
start_dt INTEGER,       - Время начала трека
stop_dt INTEGER,        - Время остановки трека
device_sn TEXT,         - Серийный номер устройства, с которого получен трек
points_count INTEGER,    - Количество точек в треке
gamma_max REAL          - Максимальный зафиксированный уровень
 */
        cv.put ("name", tp.name);
        // description is stored in the comment column and name in name. getAllTracks,
        // getTrackParams and getTracksByIds put them back into the same two fields.
        cv.put ("comment", tp.description);
        cv.put ("start_dt", tp.startTime);
        cv.put ("stop_dt", tp.endTime);
        // The device_sn column is filled from tp.serialNumber, and every reader puts it back into
        // tp.serialNumber. If either field changes, keep both sides paired.
        cv.put ("device_sn", tp.serialNumber);
        // points_count is filled from tp.pointsCount and gamma_max from tp.gammaMax.
        // updateTrackStats later overwrites both, together with stop_dt.
        cv.put ("points_count", tp.pointsCount);
        cv.put ("gamma_max", tp.gammaMax);
        return db.insert("track", null, cv);
    }

    /**
     * Stores one measured point and returns its row id, or -1 if the insert fails.
     * updatePointComment and getTrackPoint look the point up by this id.
     */
    public final long insertTrackPoint (TrackPoint tp){

/*
track_point:
id INTEGER PRIMARY KEY,
track_settings_id INTEGER,  - ID настроек записи трека
name TEXT,                  - Название
comment TEXT,               - Комментарий
dt INTEGER,                 - Время измерения
val REAL,                   - Текущий результат измерений
cps INTEGER,                - Скорость счета
latitude REAL,              - Координаты
longitude REAL,
accuracy REAL,              - Точность координат
new_segment_start INTEGER   - Признак начала нового сегмента
rec_criterion INTEGER       - критерий записи отсчета результата измерений
rec_criterion_val INTEGER   - значение критерия записи отсчета
 */
        final SQLiteDatabase db = getWritableDatabase();

        final ContentValues cv = new ContentValues();
        // Point fields map one-to-one onto track_point columns. getTrackPoint, getTrackPoints and
        // getTrackPointsByTrackId apply the same mapping in reverse, so a column change must be
        // made in all four places.
        cv.put ("name", tp.name);
        cv.put ("comment", tp.comment);
        cv.put ("dt", tp.time);
        cv.put ("val", tp.doseRate);
        cv.put ("cps", tp.cps);
        cv.put ("latitude", tp.latitude);
        cv.put ("longitude", tp.longitude);
        cv.put ("accuracy", tp.accuracy);
        // track_settings_id is written from tp.settingsId. getTrackPoints and getTrackPointsByTrackId
        // filter on this link, so it must hold the id that insertTrackSettings returned for the
        // current segment.
        cv.put ("track_settings_id", tp.settingsId);
        // new_segment_start is written from tp.segmentStart as 1 or 0.
        cv.put ("new_segment_start", tp.segmentStart);
        // recordType goes into rec_criterion and recordValue into rec_criterion_val. The readers
        // narrow rec_criterion back through (byte), so it only round-trips within the byte range.
        cv.put ("rec_criterion", tp.recordType);
        cv.put ("rec_criterion_val", tp.recordValue);
        return db.insert("track_point", null, cv);
    }

    /**
     * Each call opens a new segment of a track. The returned id is what insertTrackPoint expects
     * in tp.settingsId.
     */
    public final long insertTrackSettings (TrackSettings ts){

        final SQLiteDatabase db = getWritableDatabase();

        final ContentValues cv = new ContentValues();
        // The two save intervals are written here and can be rewritten later by
        // updateTrackSettings. track_id, written just below, is set only in this method.
        cv.put("time_to_save", ts.timeInterval);
        cv.put("distance_to_save", ts.distanceInterval);
        // track_id is written from ts.trackId, which must hold the id returned by
        // insertTrackParams. getTrackSettingsByTrackId and loadTrackSegments follow this link back
        // to the track.
        cv.put("track_id", ts.trackId);
        // enabled is stored as the manual_rec flag. getTrackSettings and getTrackSettingsByTrackId
        // read it back as true for any nonzero value.
        cv.put("manual_rec", ts.enabled);

        return db.insert("track_settings", null, cv);
    }

	/**
	 * getReadableDatabase returns the helper's cached database and opens it if it is closed, so
	 * this call may open the file only to close it again. Any later method call gets a freshly
	 * opened database from the helper.
	 */
	public final void closeDatabase(){
		final SQLiteDatabase db = getReadableDatabase();
		if(db != null && db.isOpen())
			db.close();
	}

    /**
     * Loads every gamma_result row. The query has no ORDER BY, so the list follows whatever order
     * SQLite returns.
     */
    public final ArrayList <GammaResult> getAllGammaResults(){
        final SQLiteDatabase db = getReadableDatabase();
        final ArrayList <GammaResult> list = new ArrayList <GammaResult>();
        final String selectQuery = "SELECT  * FROM gamma_result";
        final Cursor cursor = db.rawQuery(selectQuery, null);

        // On an empty table moveToFirst returns false and the method returns an empty list. If a
        // column lookup throws IllegalArgumentException, that row is left out and the loop moves
        // on to the next one.
        if (cursor.moveToFirst()) {
            do {
                try {
                    final GammaResult sr = new GammaResult ();
                    // The row id goes into id and the dt column into endTime;
                    // insertGammaResult writes endTime back to dt.
                    sr.id = cursor.getLong  (cursor.getColumnIndexOrThrow("id"));
                    sr.title     = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    sr.comment   = cursor.getString(cursor.getColumnIndexOrThrow("comment"));
                    sr.endTime   = cursor.getLong  (cursor.getColumnIndexOrThrow("dt"));
                    sr.doseRate  = cursor.getFloat (cursor.getColumnIndexOrThrow("val"));
                    sr.intensity = cursor.getShort (cursor.getColumnIndexOrThrow("cps"));
                    sr.latitude  = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
                    sr.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
                    sr.accuracy  = cursor.getFloat (cursor.getColumnIndexOrThrow("accuracy"));
                    sr.serialNumber = cursor.getString(cursor.getColumnIndexOrThrow("device_sn"));
                    list.add(sr);
                } catch (final IllegalArgumentException e) {}
            } while (cursor.moveToNext());
        }

        return list;
    }
	
	/**
	 * Builds one Test per test_params row and fetches each row's results with a separate
	 * getTestResults query. A table with N tests therefore costs N+1 queries.
	 */
	public final ArrayList <Test> getAllTests(){
		final SQLiteDatabase db = getReadableDatabase();
		final ArrayList <Test> list = new ArrayList <> ();
		final String selectQuery = "SELECT  * FROM test_params";
		final Cursor cursor = db.rawQuery(selectQuery, null);
		
		// If the table is empty, the loop body never runs and the returned list is empty.
		if (cursor.moveToFirst()) {
			do {
				try {
                    final TestParams tp = new TestParams ();
                    tp.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                    tp.title = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    tp.comment = cursor.getString(cursor.getColumnIndexOrThrow("comment"));
                    tp.startDate = cursor.getLong(cursor.getColumnIndexOrThrow("start_dt"));
                    tp.stopDate = cursor.getLong(cursor.getColumnIndexOrThrow("stop_dt"));
                    tp.serialNumber = cursor.getString(cursor.getColumnIndexOrThrow("device_sn"));
                    tp.type = cursor.getString(cursor.getColumnIndexOrThrow("test_type"));
                    tp.elapsedSeconds = cursor.getShort(cursor.getColumnIndexOrThrow("time"));
                    // progress is read back as a flag, so any nonzero integer becomes true.
                    tp.completed = cursor.getInt(cursor.getColumnIndexOrThrow("progress")) != 0;
                    // obj_group is read as a short and then cast to byte, which keeps only its low
                    // eight bits.
                    tp.geometry = (byte) cursor.getShort(cursor.getColumnIndexOrThrow("obj_group"));
                    tp.detector = cursor.getString(cursor.getColumnIndexOrThrow("position"));
                    tp.volume = cursor.getInt(cursor.getColumnIndexOrThrow("size"));
                    tp.weight = cursor.getFloat(cursor.getColumnIndexOrThrow("weight"));
                    tp.latitude  = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
                    tp.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
                    tp.accuracy  = cursor.getFloat (cursor.getColumnIndexOrThrow("accuracy"));

                    // The results query runs on the same database while this cursor is still open.
                    // tp.id is the parent row id that insertTestParamsWithResults stored as
                    // params_id.
                    final ArrayList<TestResult> trs = getTestResults(tp.id);

                    list.add(new Test (tp, trs));
				} catch (final IllegalArgumentException e) {}
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		return list;
	}

    /**
     * Returns only the track header rows. Unlike getTracksByIds, it loads no segments and no
     * points.
     */
    public final ArrayList<TrackParams> getAllTracks(){
        final SQLiteDatabase db = getReadableDatabase();
        final ArrayList <TrackParams> list = new ArrayList <> ();
        final String selectQuery = "SELECT  * FROM track";
        final Cursor cursor = db.rawQuery(selectQuery, null);

        // If the cursor is null or the table is empty, the loop is skipped and an empty list comes
        // back.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                try {
                    final TrackParams tp = new TrackParams();
                    tp.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                    tp.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    tp.description = cursor.getString(cursor.getColumnIndexOrThrow("comment"));
                    tp.startTime = cursor.getLong(cursor.getColumnIndexOrThrow("start_dt"));
                    tp.endTime = cursor.getLong(cursor.getColumnIndexOrThrow("stop_dt"));
                    tp.serialNumber = cursor.getString(cursor.getColumnIndexOrThrow("device_sn"));
                    tp.pointsCount = cursor.getInt(cursor.getColumnIndexOrThrow("points_count"));
                    tp.gammaMax = cursor.getFloat(cursor.getColumnIndexOrThrow("gamma_max"));
                    list.add(tp);

                } catch (final IllegalArgumentException e) {}
            } while (cursor.moveToNext());
        }
        return list;
    }
	
	/**
	 * Looks up a single gamma result by row id. If a column lookup throws, the catch still returns
	 * the object, with whatever fields were set before the failure.
	 */
	public final GammaResult getGammaResult (long id) {
        final GammaResult sr = new GammaResult ();
		final String selectQuery = "SELECT  * FROM gamma_result WHERE id = " + id;
		final SQLiteDatabase db = getReadableDatabase();
		
		Cursor cursor = db.rawQuery(selectQuery, null);
		// id is the primary key, so at most one row matches. The cursor is moved onto that row
		// before the column reads.
		if (cursor != null) cursor.moveToFirst();

		try {
            // Same mapping as getAllGammaResults: id receives the row id.
            sr.id = cursor.getLong  (cursor.getColumnIndexOrThrow("id"));
            sr.title     = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            sr.comment    = cursor.getString(cursor.getColumnIndexOrThrow("comment"));
            sr.endTime    = cursor.getLong  (cursor.getColumnIndexOrThrow("dt"));
            sr.doseRate   = cursor.getFloat (cursor.getColumnIndexOrThrow("val"));
            sr.intensity  = cursor.getShort (cursor.getColumnIndexOrThrow("cps"));
            sr.latitude  = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
            sr.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
            sr.accuracy  = cursor.getFloat (cursor.getColumnIndexOrThrow("accuracy"));
            sr.serialNumber = cursor.getString(cursor.getColumnIndexOrThrow("device_sn"));
		} catch (final IllegalArgumentException e) {}
		
		return sr;
	}
	
	/**
	 * Reads one test_params row by id into a new TestParams, using the same column mapping as
	 * getAllTests. Its results are not loaded; call getTestResults with the same id for those.
	 */
	public final TestParams getTestParams (long id) {
		
		final String selectQuery = "SELECT  * FROM test_params WHERE id = " + id;
		final SQLiteDatabase db = getReadableDatabase();
		
		Cursor cursor = db.rawQuery(selectQuery, null);
		// The primary key allows at most one matching row, and the reads below use the row
		// moveToFirst lands on.
		if (cursor != null) cursor.moveToFirst();
		final TestParams tp = new TestParams ();
		try {
			tp.id     = cursor.getLong  (cursor.getColumnIndexOrThrow("id"));
			tp.title  = cursor.getString(cursor.getColumnIndexOrThrow("name"));
			tp.comment   = cursor.getString(cursor.getColumnIndexOrThrow("comment"));
			tp.startDate   = cursor.getLong  (cursor.getColumnIndexOrThrow("start_dt"));
			tp.stopDate    = cursor.getLong  (cursor.getColumnIndexOrThrow("stop_dt"));
			tp.serialNumber   = cursor.getString(cursor.getColumnIndexOrThrow("device_sn"));
			tp.type = cursor.getString(cursor.getColumnIndexOrThrow("test_type"));
			tp.elapsedSeconds  = cursor.getShort(cursor.getColumnIndexOrThrow("time"));
			tp.completed = cursor.getInt(cursor.getColumnIndexOrThrow("progress")) != 0;
			tp.geometry = (byte) cursor.getShort(cursor.getColumnIndexOrThrow("obj_group"));
            tp.detector = cursor.getString(cursor.getColumnIndexOrThrow("position"));
            tp.volume = cursor.getInt(cursor.getColumnIndexOrThrow("size"));
            tp.weight = cursor.getFloat(cursor.getColumnIndexOrThrow("weight"));
            tp.latitude  = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
            tp.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
            tp.accuracy  = cursor.getFloat (cursor.getColumnIndexOrThrow("accuracy"));
		} catch (final IllegalArgumentException e) {}
		
		return tp;
	}

    /**
     * Collects every test_result row whose params_id equals the given value, which is the id of
     * the parent test_params row. An id with no results gives an empty list.
     */
    public final ArrayList <TestResult> getTestResults (long params_id) {
        final ArrayList <TestResult> trs = new ArrayList <> ();
        final String selectQuery
                = "SELECT  * FROM test_result WHERE params_id = " + params_id;
        final SQLiteDatabase db = getReadableDatabase();
        final Cursor cursor = db.rawQuery(selectQuery, null);

        // The do-while reads the first row before calling moveToNext, so every matching row is
        // visited exactly once.
        if (cursor.moveToFirst()) {
            do {
                try {
                    final TestResult tr = new TestResult();
                    // The row id is kept in id and params_id in paramsId.
                    tr.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                    tr.value = cursor.getFloat(cursor.getColumnIndexOrThrow("val"));
                    tr.margin = cursor.getFloat(cursor.getColumnIndexOrThrow("dev"));
                    tr.unit = cursor.getString(cursor.getColumnIndexOrThrow("units"));
                    tr.type = cursor.getString(cursor.getColumnIndexOrThrow("result_type"));
                    tr.paramsId = cursor.getLong(cursor.getColumnIndexOrThrow("params_id"));
                    trs.add(tr);

                } catch (final IllegalArgumentException e) {
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return trs;
    }
	
	/**
	 * Runs one query per id, in list order, so the result follows the order of ids. An id with no
	 * matching row is skipped, and a repeated id adds the same test twice.
	 */
	public final ArrayList <Test> getTestsByIds (ArrayList <Long> ids) {
		
		final SQLiteDatabase db = getReadableDatabase();
		final ArrayList <Test> list = new ArrayList <Test> ();
		
		// Each Long in the list is unboxed to long here, so a null element throws
		// NullPointerException.
		for (final long id : ids){
			final String selectQuery = "SELECT  * FROM test_params WHERE id=" + id;
			final Cursor cursor = db.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
                try {
                    final TestParams tp = new TestParams();
                    tp.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                    tp.title = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    tp.comment = cursor.getString(cursor.getColumnIndexOrThrow("comment"));
                    tp.startDate = cursor.getLong(cursor.getColumnIndexOrThrow("start_dt"));
                    tp.stopDate = cursor.getLong(cursor.getColumnIndexOrThrow("stop_dt"));
                    tp.serialNumber = cursor.getString(cursor.getColumnIndexOrThrow("device_sn"));
                    tp.type = cursor.getString(cursor.getColumnIndexOrThrow("test_type"));
                    tp.elapsedSeconds = cursor.getShort(cursor.getColumnIndexOrThrow("time"));
                    tp.completed = cursor.getInt(cursor.getColumnIndexOrThrow("progress")) != 0;
                    tp.geometry = (byte) cursor.getShort(cursor.getColumnIndexOrThrow("obj_group"));
                    tp.detector = cursor.getString(cursor.getColumnIndexOrThrow("position"));
                    tp.volume = cursor.getInt(cursor.getColumnIndexOrThrow("size"));
                    tp.weight = cursor.getFloat(cursor.getColumnIndexOrThrow("weight"));
                    tp.latitude  = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
                    tp.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
                    tp.accuracy  = cursor.getFloat (cursor.getColumnIndexOrThrow("accuracy"));

                    // Results are fetched while this test's cursor is still open. Each test
                    // therefore costs two queries.
                    final ArrayList<TestResult> trs = getTestResults(tp.id);

                    list.add(new Test(tp, trs));
                } catch (final IllegalArgumentException e) {}
			}
			// The cursor is closed on every pass, including ids that matched no row.
			cursor.close();
		}
		
		return list;
	}

    /**
     * Rebuilds a Track from a chosen list of track_settings ids. Each id becomes one TrackSegment
     * holding its points, and the segments keep the order of segmentIDs.
     */
    public final Track loadTrackSegments (final ArrayList<Long> segmentIDs) {

        final ArrayList <TrackSegment> segmentsList  = new ArrayList <> ();

        TrackSettings settings = null;
        // The list must hold at least one id, because the parent track is looked up after the loop
        // from the settings read last. The ids are expected to belong to the same track, since
        // only the last one decides which header is loaded.
        for (final Long sid : segmentIDs) {

            // When no row has this id, getTrackSettings returns a TrackSettings with unset fields
            // instead of null.
            settings = getTrackSettings(sid);

            // Точки трека
            final ArrayList<TrackPoint> trackPoints = getTrackPoints(settings.id);
            // Each segment pairs its settings row with the points whose track_settings_id equals
            // settings.id.
            final TrackSegment segment = new TrackSegment(settings, trackPoints);
            segmentsList.add(segment);
        }

        // settings is the row the loop read last, and trackId carries its track_id column, so
        // this is the parent track's id.
        final TrackParams tp = getTrackParams(settings.trackId);
        return new Track(tp, segmentsList);
    }

    /**
     * Reads one track header by id, with the same column mapping as getAllTracks. Segments and
     * points are not loaded.
     */
    public final TrackParams getTrackParams(long id) {

        final String selectQuery = "SELECT  * FROM track WHERE id = " + id;
        final SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);
        // id is the primary key, so the cursor lands on the single matching row.
        if (cursor != null) cursor.moveToFirst();
        final TrackParams tp = new TrackParams ();
        try {
            tp.id     = cursor.getLong  (cursor.getColumnIndexOrThrow("id"));
            tp.name  = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            tp.description   = cursor.getString(cursor.getColumnIndexOrThrow("comment"));
            tp.startTime   = cursor.getLong  (cursor.getColumnIndexOrThrow("start_dt"));
            tp.endTime    = cursor.getLong  (cursor.getColumnIndexOrThrow("stop_dt"));
            tp.serialNumber   = cursor.getString(cursor.getColumnIndexOrThrow("device_sn"));
            tp.pointsCount = cursor.getInt(cursor.getColumnIndexOrThrow("points_count"));
            tp.gammaMax   = cursor.getFloat  (cursor.getColumnIndexOrThrow("gamma_max"));

        } catch (final IllegalArgumentException e) {}
        cursor.close();

        return tp;
    }


    /**
     * Reads one point by its row id, which is the value insertTrackPoint returned. The mapping
     * matches getTrackPoints.
     */
    public final TrackPoint getTrackPoint (final long id) {

        final String selectQuery = "SELECT  * FROM track_point WHERE id = " + id;
        final SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null) cursor.moveToFirst();
        final TrackPoint tp = new TrackPoint ();
        try {
            tp.id     = cursor.getLong  (cursor.getColumnIndexOrThrow("id"));
            // track_settings_id is read into settingsId, mirroring insertTrackPoint.
            tp.settingsId   = cursor.getLong  (cursor.getColumnIndexOrThrow("track_settings_id"));
            tp.name  = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            tp.comment   = cursor.getString(cursor.getColumnIndexOrThrow("comment"));
            tp.time   = cursor.getLong  (cursor.getColumnIndexOrThrow("dt"));
            tp.doseRate    = cursor.getFloat  (cursor.getColumnIndexOrThrow("val"));
            tp.cps   = cursor.getShort(cursor.getColumnIndexOrThrow("cps"));
            tp.latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
            tp.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
            tp.accuracy = cursor.getFloat(cursor.getColumnIndexOrThrow("accuracy"));
            // new_segment_start is turned back into a boolean, and any nonzero value counts as
            // true.
            tp.segmentStart = cursor.getInt(cursor.getColumnIndexOrThrow("new_segment_start")) != 0;
            tp.recordType = (byte) cursor.getShort(cursor.getColumnIndexOrThrow("rec_criterion"));
            tp.recordValue = cursor.getInt(cursor.getColumnIndexOrThrow("rec_criterion_val"));

        } catch (final IllegalArgumentException e) {}
        return tp;
    }


    /**
     * The parameter is a track_settings row id, not a track id, so only that one segment's points
     * come back. getTrackPointsByTrackId gathers the points of every segment of a track.
     */
    public final ArrayList <TrackPoint> getTrackPoints (final long id) {
        final ArrayList <TrackPoint> trs = new ArrayList <TrackPoint> ();
        final String selectQuery = "SELECT  * FROM track_point WHERE track_settings_id = " + id;
        final SQLiteDatabase db = getReadableDatabase();
        final Cursor cursor = db.rawQuery(selectQuery, null);
        // If no point belongs to the segment, moveToFirst returns false and the list stays empty.
        if (cursor.moveToFirst()) do {
            try {
                final TrackPoint tp = new TrackPoint ();
                tp.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                tp.settingsId = cursor.getLong(cursor.getColumnIndexOrThrow("track_settings_id"));
                tp.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                tp.comment = cursor.getString(cursor.getColumnIndexOrThrow("comment"));
                tp.time = cursor.getLong(cursor.getColumnIndexOrThrow("dt"));
                tp.doseRate = cursor.getFloat(cursor.getColumnIndexOrThrow("val"));
                tp.cps = cursor.getShort(cursor.getColumnIndexOrThrow("cps"));
                tp.latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
                tp.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
                tp.accuracy = cursor.getFloat(cursor.getColumnIndexOrThrow("accuracy"));
                tp.segmentStart = cursor.getInt(cursor.getColumnIndexOrThrow("new_segment_start")) != 0;
                tp.recordType = (byte) cursor.getShort(cursor.getColumnIndexOrThrow("rec_criterion"));
                tp.recordValue = cursor.getInt(cursor.getColumnIndexOrThrow("rec_criterion_val"));
                trs.add(tp);

            } catch (final IllegalArgumentException ignored) {
            }
        } while (cursor.moveToNext());
        cursor.close();
        return trs;
    }


    /**
     * Works in two phases. First it collects the id of every track_settings row linked to the
     * track and closes that cursor. Then it queries the points of each settings id and appends
     * them, so the result is all of the track's points in one flat list, grouped by segment.
     */
    public final ArrayList <TrackPoint> getTrackPointsByTrackId (final long trackId) {
        final ArrayList <TrackPoint> trs = new ArrayList<>();

        final ArrayList<Long> trackSettingsId = new ArrayList<> ();
        // Only the id column is selected, because this first phase needs nothing but the links to
        // the point rows.
        final String selectTrackSettingsQuery = "SELECT id FROM track_settings WHERE track_id = " + trackId;

        final SQLiteDatabase db = getReadableDatabase();
        final Cursor cursorSettingsId = db.rawQuery(selectTrackSettingsQuery, null);

        if (cursorSettingsId.moveToFirst()) do {
            try {
                trackSettingsId.add(cursorSettingsId.getLong(cursorSettingsId.getColumnIndexOrThrow("id")));
            } catch (final IllegalArgumentException e) {
            }
        } while (cursorSettingsId.moveToNext());
        cursorSettingsId.close();


        // One query runs per segment id, in the order the first query returned them. A segment
        // with no points adds nothing.
        for(final long id: trackSettingsId) {
            final Cursor cursor = db.rawQuery("SELECT  * FROM track_point WHERE track_settings_id = " + id, null);
            if (cursor.moveToFirst()) do {
                try {
                    final TrackPoint tp = new TrackPoint();
                    tp.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                    tp.settingsId = cursor.getLong(cursor.getColumnIndexOrThrow("track_settings_id"));
                    tp.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    tp.comment = cursor.getString(cursor.getColumnIndexOrThrow("comment"));
                    tp.time = cursor.getLong(cursor.getColumnIndexOrThrow("dt"));
                    tp.doseRate = cursor.getFloat(cursor.getColumnIndexOrThrow("val"));
                    tp.cps = cursor.getShort(cursor.getColumnIndexOrThrow("cps"));
                    tp.latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
                    tp.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
                    tp.accuracy = cursor.getFloat(cursor.getColumnIndexOrThrow("accuracy"));
                    tp.segmentStart = cursor.getInt(cursor.getColumnIndexOrThrow("new_segment_start")) != 0;
                    tp.recordType = (byte) cursor.getShort(cursor.getColumnIndexOrThrow("rec_criterion"));
                    tp.recordValue = cursor.getInt(cursor.getColumnIndexOrThrow("rec_criterion_val"));
                    trs.add(tp);

                } catch (final IllegalArgumentException ignored) { }
            } while (cursor.moveToNext());
            cursor.close();
        }
        return trs;
    }

    /**
     * The field reads run only after moveToFirst succeeds. An id with no row therefore returns a
     * TrackSettings whose fields keep their initial values.
     */
    public final TrackSettings getTrackSettings(final long id){

        final String selectQuery = "SELECT  * FROM track_settings WHERE id = " + id;
        final SQLiteDatabase db = getReadableDatabase();
        final Cursor cursor = db.rawQuery(selectQuery, null);

        final TrackSettings ts = new TrackSettings ();
        if (cursor != null && cursor.moveToFirst()) {

            try {
                ts.id     = cursor.getLong  (cursor.getColumnIndexOrThrow("id"));
                ts.trackId     = cursor.getLong  (cursor.getColumnIndexOrThrow("track_id"));
                ts.timeInterval = cursor.getInt(cursor.getColumnIndexOrThrow("time_to_save"));
                ts.distanceInterval = cursor.getInt(cursor.getColumnIndexOrThrow("distance_to_save"));
                ts.enabled = cursor.getInt(cursor.getColumnIndexOrThrow("manual_rec")) != 0;
            } catch (final IllegalArgumentException e) {}
        }
        // The cursor is closed whether or not a row matched.
        if (cursor != null) cursor.close();

        return ts;
    }

    /**
     * Lists every settings row of one track; each row describes one segment. An unknown trackId
     * gives an empty list.
     */
    public final ArrayList <TrackSettings> getTrackSettingsByTrackId(final long trackId){

        final ArrayList <TrackSettings> trackSettings = new ArrayList<> ();
        final String selectQuery = "SELECT  * FROM track_settings WHERE track_id = " + trackId;
        final SQLiteDatabase db = getReadableDatabase();

        final Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                try {
                    final TrackSettings ts = new TrackSettings();
                    ts.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                    ts.trackId = cursor.getLong(cursor.getColumnIndexOrThrow("track_id"));
                    ts.timeInterval = cursor.getInt(cursor.getColumnIndexOrThrow("time_to_save"));
                    ts.distanceInterval = cursor.getInt(cursor.getColumnIndexOrThrow("distance_to_save"));
                    ts.enabled = cursor.getInt(cursor.getColumnIndexOrThrow("manual_rec")) != 0;
                    trackSettings.add(ts);

                } catch (final IllegalArgumentException ignored) {}
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return trackSettings;
    }

    /**
     * Loads complete tracks for the given ids. For each one it reads the header row, gets the
     * segments from getTrackSettingsByTrackId and fills each segment with getTrackPoints. Ids with
     * no track row are skipped, and a repeated id loads the track again.
     */
    public final ArrayList <Track> getTracksByIds (ArrayList <Long> ids) {

        final SQLiteDatabase db = getReadableDatabase();
        final ArrayList <Track> list = new ArrayList <Track> ();

        for (final long id : ids){
            final ArrayList <TrackSegment> trackSegments = new ArrayList<> ();
            final String selectQuery = "SELECT  * FROM track WHERE id=" + id;
            final Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                try {
                    final TrackParams tp = new TrackParams();
                    tp.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                    tp.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    tp.description = cursor.getString(cursor.getColumnIndexOrThrow("comment"));
                    tp.startTime = cursor.getLong(cursor.getColumnIndexOrThrow("start_dt"));
                    tp.endTime = cursor.getLong(cursor.getColumnIndexOrThrow("stop_dt"));
                    tp.serialNumber = cursor.getString(cursor.getColumnIndexOrThrow("device_sn"));
                    tp.pointsCount = cursor.getInt(cursor.getColumnIndexOrThrow("points_count"));
                    tp.gammaMax = cursor.getFloat(cursor.getColumnIndexOrThrow("gamma_max"));

                    // The segment and point queries run while the track cursor is still open. That
                    // cursor is closed only after the whole track has been built.
                    final ArrayList<TrackSettings> trackSettings = getTrackSettingsByTrackId (id);

                    for(final TrackSettings ts: trackSettings){
                        final ArrayList<TrackPoint> trackPoints = getTrackPoints(ts.id);
                        final TrackSegment segment = new TrackSegment(ts, trackPoints);
                        trackSegments.add(segment);
                    }

                    // The Track is added only if every header column was read without an
                    // exception. If one throws, the whole track is left out.
                    final Track t = new Track (tp, trackSegments);
                    list.add(t);

                } catch (final IllegalArgumentException ignored) {}
            }
            cursor.close();
        }

        return list;
    }

    /**
     * Changes only the comment column of one point. An id that matches no row makes update change
     * nothing.
     */
    public final void updatePointComment(final long id, final String comment) {
        final SQLiteDatabase db = getWritableDatabase();
        final ContentValues cv = new ContentValues();
        cv.put("comment", comment);
        db.update("track_point", cv, "id=" + id, null);
    }

    /**
     * Rewrites the two intervals and the manual flag of row ts.id. track_id is not part of the
     * update, so the segment stays linked to the same track.
     */
    public final void updateTrackSettings (final TrackSettings ts) {

        final SQLiteDatabase db = getWritableDatabase();
        final ContentValues cv = new ContentValues();
        cv.put("time_to_save", ts.timeInterval);
        cv.put("distance_to_save", ts.distanceInterval);
        cv.put("manual_rec", ts.enabled);

        db.update("track_settings", cv, "id=" + ts.id, null);
    }


    /**
     * Overwrites points_count, gamma_max and stop_dt on one track with the values passed in.
     * Nothing here derives them from track_point rows, so the caller has to supply the running
     * count and the maximum.
     */
    public final void updateTrackStats (final long id, final int count, final float maxValue, final long stopTime){

        final SQLiteDatabase db = getWritableDatabase();
        final ContentValues cv = new ContentValues();
        cv.put("points_count", count);
        cv.put("gamma_max", maxValue);
        // stop_dt takes the value passed as stopTime.
        cv.put("stop_dt", stopTime);
        db.update("track", cv, "id=" + id, null);
    }


	/**
	 * Opens Virtuoso.db with the default cursor factory at schema version 2. If that number is
	 * raised, SQLiteOpenHelper calls onUpgrade for existing files.
	 */
	public VirtuosoDbHelper (final Context context) { super (context, "Virtuoso.db", null, 2); }
	
	/**
	 * Runs only when the file does not yet exist. It builds all five tables at version 2, so
	 * onUpgrade never runs for databases created here.
	 */
	@Override public final void onCreate (final SQLiteDatabase db) {
		
		// The columns here must match the keys used by insertTestParamsWithResults and read by
		// getAllTests, getTestParams and getTestsByIds.
		db.execSQL("CREATE TABLE test_params ("
		+ "id INTEGER PRIMARY KEY, "
		+ "name TEXT, "
		+ "comment TEXT, "
		+ "start_dt INTEGER, "
		+ "stop_dt INTEGER, "
		+ "device_sn TEXT, "
		+ "test_type TEXT, "
		+ "time INTEGER, "
		+ "progress INTEGER, "
		+ "obj_group INTEGER, "
		+ "position TEXT, "
		+ "size INTEGER, "
		+ "weight REAL, "
		+ "latitude REAL, "
		+ "longitude REAL, "
		+ "accuracy REAL)");
		// params_id is a plain INTEGER with no declared foreign key, so SQLite does not check that
		// it refers to an existing test_params row.
		db.execSQL("CREATE TABLE test_result ("
		+ "id INTEGER PRIMARY KEY, "
		+ "val REAL, "
		+ "dev REAL, "
		+ "units TEXT, "
		+ "result_type TEXT, "
		+ "params_id INTEGER)");

        // The track row holds the header of a recording. Its id is what track_settings.track_id
        // refers to.
        db.execSQL("CREATE TABLE track ("
                + "id INTEGER PRIMARY KEY, "
                + "name TEXT, " // Название трека
                + "comment TEXT, " // Комментарий
                + "start_dt INTEGER, " // Время начала трека
                + "stop_dt INTEGER, " // Время остановки трека
                + "device_sn TEXT, " // Серийный номер устройства, с которого получен трек
                + "points_count INTEGER, " // Количество точек в треке
                + "gamma_max REAL)"); // Максимальный зафиксированный уровень

        // Each row describes one segment of a track. Its id is what track_point.track_settings_id
        // refers to.
        db.execSQL("CREATE TABLE track_settings ("
                + "id INTEGER PRIMARY KEY, "
                + "track_id INTEGER, " // ID записи в общей таблице треков
                + "time_to_save INTEGER, "
                + "distance_to_save INTEGER, "
                + "manual_rec INTEGER)");

        // Points link to a segment, not directly to a track. Finding all the points of a track
        // goes through track_settings first.
        db.execSQL("CREATE TABLE track_point ("
                + "id INTEGER PRIMARY KEY, "
                + "track_settings_id INTEGER, "
                + "name TEXT, "
                + "comment TEXT, " // Комментарий
                + "dt INTEGER, " // Время точки трека
                + "val REAL, " // значение уровня
                + "cps INTEGER, " // значение скорости счета в отсчетах в сек.
                + "latitude REAL, "
                + "longitude REAL, "
                + "accuracy REAL, " // точность определения координат
                + "new_segment_start INTEGER, "
                + "rec_criterion INTEGER, "
                + "rec_criterion_val INTEGER)");

        // This definition must stay identical to the one in onUpgrade. Otherwise fresh installs
        // and upgraded installs end up with different gamma_result tables.
        db.execSQL("CREATE TABLE gamma_result ("
                + "id INTEGER PRIMARY KEY, "
                + "name TEXT, "
                + "comment TEXT, "
                + "dt INTEGER, "
                + "val REAL, "
                + "cps INTEGER, "
                + "latitude REAL, "
                + "longitude REAL, "
                + "accuracy REAL, "
                + "device_sn TEXT)");
    }
	
	/**
	 * A version-1 database lacks only gamma_result, so the upgrade creates that table and leaves
	 * the rows in the other four untouched. For example, opening a version-1 file runs this with
	 * oldVersion 1 and newVersion 2, and the branch runs once.
	 */
	@Override public final void onUpgrade (final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // The test is < rather than ==, so a database from any version below 2 gets the table.
        if (oldVersion < 2) {
            // Добавление в базу таблицы "gamma_result"
            db.execSQL("CREATE TABLE gamma_result ("
                    + "id INTEGER PRIMARY KEY, "
                    + "name TEXT, "
                    + "comment TEXT, "
                    + "dt INTEGER, "
                    + "val REAL, "
                    + "cps INTEGER, "
                    + "latitude REAL, "
                    + "longitude REAL, "
                    + "accuracy REAL, "
                    + "device_sn TEXT)");
        }
    }

}
