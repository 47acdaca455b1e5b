/*
 * Wraps one SQLite database of news entries, products, partners, categories, images, files and
 * product-to-category bonds. getInstance hands out a single shared helper. On a fresh install,
 * createDataBase must run before any query: when no openable file exists, it builds the database
 * file by joining numbered asset parts. Each table access by the public methods goes through
 * thread_safe_method, which takes a write lock and the instance monitor, opens the database, runs
 * one operation and closes it again. The public methods turn its index-keyed rows into maps with
 * named keys, and pair existence checks with insert-or-update calls.
 */
package com.dalnetix.plmmarketplace;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A singleton open helper whose onCreate and onUpgrade are empty, so every table comes from the
 * copied asset file and none is created here.
 */
public class SQLiteDBHelper extends SQLiteOpenHelper {

	/**
	 * The folder of the app's databases, taken from the context. checkDataBase and copyDataBase
	 * both resolve the database file from it.
	 */
	private static String DB_PATH = "/data/data/com.dalnetix.plmmarketplace/databases/";
	/**
	 * Used both by the open helper and by the file path that checkDataBase and copyDataBase build
	 * from DB_PATH.
	 */
	private static final String DATABASE_NAME = "PLMMarketPlace.db";
	/**
	 * Stays at 1 because onUpgrade does nothing; raising it would run an empty upgrade.
	 */
	private static final int DATABASE_VERSION = 1;
	/**
	 * Set lazily by getInstance and also used as the lock object in thread_safe_method, so
	 * getInstance must have run before any query method is called.
	 */
	private static SQLiteDBHelper instance;
	/**
	 * A static handle that every thread_safe_method call reassigns and closes in its finally
	 * block; close() closes it too.
	 */
	private static SQLiteDatabase db;
	/**
	 * Kept so copyDataBase can reach the app's assets.
	 */
	private final Context myContext;

	public static final String TABLE_NEWS = "entries";
	public static final String TABLE_FEEDS = "feeds";
	public static final String TABLE_RSS2_fEEDS = "rss2_feeds";
	public static final String TABLE_CATEGORIES = "categories";
	public static final String TABLE_REALPRODUCT = "REAL_Product";
	public static final String TABLE_PARTNERPRODUCT = "PartnerProduct";
	public static final String TABLE_IMAGES = "Images";
	public static final String TABLE_FILES = "Files";
	public static final String TABLE_PRODUCT_CATEGORY_BONDS = "product_category_bonds";
	public static final String TABLE_PARTNERS = "partners";
	public static final String VIEW_NEWSBLOG="NewsBlog";

	/**
	 * The partner name that loadCatalog and loadCategory_Product_List_Child list ahead of all
	 * other partners.
	 */
	private static final String DASSAULT_SYSTEMES = "DASSAULT SYSTEMES";
	/**
	 * Only the write side of this lock is ever taken, so every operation, reads included, runs one
	 * at a time; being reentrant, it lets the same thread lock it again without blocking.
	 */
	private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	private final Lock write = readWriteLock.writeLock();

	/**
	 * Ignores the name and version arguments in favour of DATABASE_NAME and DATABASE_VERSION. It
	 * replaces the hard-coded DB_PATH with the parent folder of the context's database path plus a
	 * trailing slash.
	 */
	private SQLiteDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, DATABASE_NAME, factory, DATABASE_VERSION);
		myContext = context;
		DB_PATH = context.getDatabasePath(DATABASE_NAME).getParent() + "/";
	}

	/**
	 * Only the first call's context is kept; later calls return the same helper and ignore all
	 * their arguments.
	 */
	public static SQLiteDBHelper getInstance(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		if (instance == null) {
			instance = new SQLiteDBHelper(context, DATABASE_NAME, factory,
					DATABASE_VERSION);
		}
		return instance;
	}

	/**
	 * Does nothing when checkDataBase can open the file. Otherwise it has the helper create an
	 * empty database, releases it, and writes the asset parts over that file.
	 */
	public void createDataBase() throws IOException {

		boolean dbExist = checkDataBase();

		if (dbExist) {
			// do nothing - database already exist
		} else {

			// By calling this method and empty database will be created into
			// the default system path
			// of your application so we are gonna be able to overwrite that
			// database with our database.
			this.getReadableDatabase();
			// Releases the helper's handle before copyDataBase truncates and rewrites the same
			// file.
			this.close();

			try {

				copyDataBase();

			} catch (IOException e) {

				// Rethrown as an unchecked Error, so a caller catching IOException from this
				// method never sees a failed copy.
				throw new Error("Error copying database");

			}
		}

	}

	/**
	 * The database counts as present exactly when a read-only open succeeds without an
	 * SQLiteException; the probe handle is closed at once.
	 */
	private boolean checkDataBase() {

		SQLiteDatabase checkDB = null;

		try {
			String myPath = DB_PATH + DATABASE_NAME;
			checkDB = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READONLY);

		} catch (SQLiteException e) {

			// database does't exist yet.

		}

		if (checkDB != null) {

			checkDB.close();

		}

		return checkDB != null ? true : false;
	}

	// Concatenates the asset parts PLMMarketPlace1, PLMMarketPlace2, ... into the database file
	private void copyDataBase() throws IOException {
		String outFileName = DB_PATH + DATABASE_NAME;

		// FileOutputStream truncates any existing file, so the empty database made in
		// createDataBase is fully replaced.
		OutputStream myOutput = new FileOutputStream(outFileName);

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int r;

		AssetManager am = myContext.getAssets();
		// Lists the top-level asset names; the sort is needed because Arrays.binarySearch gives
		// defined results only on a sorted array.
		String[] Files = am.list("");
		Arrays.sort(Files);
		// Parts are tried in order from 1 to 9, and the loop stops at the first missing number.
		// With PLMMarketPlace1 and PLMMarketPlace2 present but no PLMMarketPlace3, two parts are
		// joined and a PLMMarketPlace4 would be ignored.
		for (int i = 1; i < 10; i++) {
			String fn = String.format("PLMMarketPlace%d", i);
			if (Arrays.binarySearch(Files, fn) < 0)
				break;

			// Open your local db as the input stream
			InputStream is = am.open(fn);
			// Each read fills at most 1024 bytes, and only the r bytes actually read are written,
			// so a short last chunk adds no padding.
			while ((r = is.read(buffer)) != -1) {
				myOutput.write(buffer, 0, r);
			}
			is.close();
		}

		// Close the streams
		myOutput.flush();
		myOutput.close();

		// Runs after the streams close, so the count goes through thread_safe_method against the
		// newly written file; the result is only logged.
		Log.d("Query once", String.valueOf(getRecordCount(TABLE_NEWS)));

	}

	/**
	 * Synchronized on the same monitor that thread_safe_method holds, so close cannot interrupt an
	 * operation in progress. It closes the shared static handle before the helper's own.
	 */
	@Override
	public synchronized void close() {
		if (db != null) {
			db.close();
		}

		super.close();

	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * EXECUTE has a case in thread_safe_method but runs no statement.
	 */
	private enum Operation {
		INSERT, UPDATE, DELETE, EXECUTE, SELECT, COUNT;
	};

	// Runs one database operation under the write lock; SELECT rows are keyed by column index
	public ArrayList<HashMap<String, String>> thread_safe_method(
			Operation operation, String table, ContentValues values,
			String whereclause, String[] whereargs, String order_by) {
		// The lock is taken before the synchronized block and released in the finally block inside
		// it, so every path out of the try unlocks.
		write.lock();
		synchronized (instance) {
			// Only SELECT, COUNT and UPDATE (its count of changed rows) add rows. INSERT, DELETE
			// and EXECUTE return an empty list, and so does any operation that throws, because
			// the exception is caught and only printed.
			ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
			// A single map reused for the one-row results of UPDATE and COUNT.
			HashMap<String, String> item = new HashMap<String, String>();
			try {
				switch (operation) {
				case INSERT:
					db = this.getWritableDatabase();
					db.insert(table, null, values);
					break;
				case UPDATE:
					db = this.getWritableDatabase();
					// Stores the number of changed rows as a string; markNewsEntryRead parses it
					// back to an int.
					item.put("count", String.valueOf(db.update(table, values,
							whereclause, whereargs)));
					items.add(item);
					break;
				case DELETE:
					db = this.getWritableDatabase();
					db.delete(table, whereclause, whereargs);
					break;
				case SELECT:
					db = this.getReadableDatabase();
					// Passing null columns selects every column in table order, which is why
					// callers read fields by fixed position.
					Cursor cursor = db.query(table, null, whereclause,
							whereargs, null, null, order_by);
					int col_count = cursor.getColumnCount();
					while (cursor.moveToNext()) {
						HashMap<String, String> currentItem = new HashMap<String, String>();
						for (int i = 0; i < col_count; i++) {
							// Keys are the column positions as strings, so a row (id, title)
							// becomes {"0": id, "1": title}.
							currentItem.put(String.valueOf(i),
									cursor.getString(i));
						}
						items.add(currentItem);
					}
					cursor.close();
					break;
				case COUNT:
					db = this.getReadableDatabase();
					// queryNumEntries returns a long; it is cast to int before being stored as
					// text.
					item.put("count",
							String.valueOf((int) DatabaseUtils
									.queryNumEntries(db, table)));
					items.add(item);
					break;
				case EXECUTE:
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closes the handle after each operation, so the next call reopens the database.
				if (db != null)
					db.close();
				write.unlock();
			}
			return items;
		}
	}

	/**
	 * A null where clause sets read to 1 on every news row.
	 */
	public void MarkAllRead() {
		ContentValues values = new ContentValues();
		values.put("read", 1);
		thread_safe_method(Operation.UPDATE, TABLE_NEWS, values, null, null,
				null);
	}

	/**
	 * Marks every category outdated. AddCategory writes outdated 0 on each row it inserts or
	 * updates, so deleteOutdatedCategories afterwards removes only the rows no refresh touched.
	 */
	public void markAllCategoryOutdated() {
		ContentValues values = new ContentValues();
		values.put("outdated", 1);
		thread_safe_method(Operation.UPDATE, TABLE_CATEGORIES, values, null,
				null, null);

	}

	/**
	 * Marks every partner outdated; AddPartner resets the rows it writes to 0, so
	 * deleteOutdatedPartners keeps only those.
	 */
	public void markAllPartnerOutdated() {
		ContentValues values = new ContentValues();
		values.put("outdated", 1);
		thread_safe_method(Operation.UPDATE, TABLE_PARTNERS, values, null, null,
				null);

	}

	/**
	 * Marks every product outdated; AddRealProduct resets the rows it writes to 0 before
	 * deleteOutdatedProduct clears the rest.
	 */
	public void markAllProductOutdated() {
		ContentValues values = new ContentValues();
		values.put("outdated", 1);
		thread_safe_method(Operation.UPDATE, TABLE_REALPRODUCT, values, null,
				null, null);
	}

	public void deleteOutdatedProduct() {
		thread_safe_method(Operation.DELETE, TABLE_REALPRODUCT, null,
				"outdated = 1", null, null);
	}

	public void deleteOutdatedPartners() {
		thread_safe_method(Operation.DELETE, TABLE_PARTNERS, null,
				"outdated = 1", null, null);
	}

	public void deleteOutdatedCategories() {
		thread_safe_method(Operation.DELETE, TABLE_CATEGORIES, null,
				"outdated = 1", null, null);
	}

	/**
	 * The subquery picks the id that sorts first by ascending updated, so each call removes that
	 * oldest entry.
	 */
	public void deleteOldestNews() {
		thread_safe_method(Operation.DELETE, TABLE_NEWS, null,
				"id=(SELECT id FROM " + TABLE_NEWS
						+ " ORDER BY updated limit 1)", null, null);

	}

	/**
	 * Returns the number of rows with that id; 0 means the entry is absent.
	 */
	public int isNewsExists(String id) {
		return thread_safe_method(Operation.SELECT, TABLE_NEWS, null,
				"id = ?", new String[] { id }, null).size();
	}

	/**
	 * Returns 0 whenever the COUNT result list is empty, which is also what happens when the count
	 * throws, for example on a missing table.
	 */
	public int getRecordCount(String tableName) {
		ArrayList<HashMap<String, String>> t = thread_safe_method(
				Operation.COUNT, tableName, null, null, null, null);
		return t.size() > 0 && t.get(0).get("count") != null ? Integer
				.parseInt(t.get(0).get("count")) : 0;
	}

	/**
	 * Newest first by updated. Positions 0 to 8 are mapped to names, so the news table's column
	 * order must be id, title, link, summary, updated, read, feed_link, type, icon.
	 */
	public ArrayList<HashMap<String, String>> loadNews() {

		ArrayList<HashMap<String, String>> list = thread_safe_method(
				Operation.SELECT, TABLE_NEWS, null, null, null,
				"updated DESC");
		ArrayList<HashMap<String, String>> clist = new ArrayList<HashMap<String, String>>();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				HashMap<String, String> currentItem = new HashMap<String, String>();
				HashMap<String, String> currentListItem = list.get(i);
				currentItem.put("id", currentListItem.get("0"));
				currentItem.put("title", currentListItem.get("1"));
				currentItem.put("link", currentListItem.get("2"));
				currentItem.put("summary", currentListItem.get("3"));
				currentItem.put("updated", currentListItem.get("4"));
				currentItem.put("read", currentListItem.get("5"));
				currentItem.put("feed_link", currentListItem.get("6"));
				currentItem.put("type", currentListItem.get("7"));
				currentItem.put("icon", currentListItem.get("8"));
				clist.add(currentItem);
			}
		}
		return clist;
	}

	/**
	 * Reads only the first row with that id and returns an empty map when there is none.
	 */
	public HashMap<String, String> getProductDetail(String pid) {

		ArrayList<HashMap<String, String>> list = thread_safe_method(
				Operation.SELECT, TABLE_REALPRODUCT, null, "id=?",
				new String[] { pid }, null);
		HashMap<String, String> currentItem = new HashMap<String, String>();
		if (list != null && list.size() > 0) {
			HashMap<String, String> currentListItem = list.get(0);
			currentItem.put("id", currentListItem.get("0"));
			currentItem.put("url", currentListItem.get("1"));
			currentItem.put("name", currentListItem.get("2"));
			currentItem.put("domain", currentListItem.get("3"));
			currentItem.put("partner", currentListItem.get("4"));
			currentItem.put("description", currentListItem.get("5"));
			currentItem.put("outdated", currentListItem.get("6"));
		}

		return currentItem;
	}

	/**
	 * Returns an empty map when no partner has the id; AddPartner relies on that emptiness as its
	 * existence test.
	 */
	public HashMap<String, String> getPartnerDetail(String pid) {

		ArrayList<HashMap<String, String>> list = thread_safe_method(
				Operation.SELECT, TABLE_PARTNERS, null, "id=?",
				new String[] { pid }, null);
		HashMap<String, String> currentItem = new HashMap<String, String>();
		if (list != null && list.size() > 0) {
			HashMap<String, String> currentListItem = list.get(0);
			currentItem.put("id", currentListItem.get("0"));
			currentItem.put("outdated", currentListItem.get("1"));
			currentItem.put("order_by_term", currentListItem.get("2"));
			currentItem.put("image", currentListItem.get("3"));
			currentItem.put("description", currentListItem.get("4"));
			currentItem.put("address", currentListItem.get("5"));
		}
		return currentItem;
	}

	/**
	 * Looks the partner up by order_by_term, the column that AddPartner fills from the item's
	 * name.
	 */
	public HashMap<String, String> getPartnerDetailByName(String name) {

		ArrayList<HashMap<String, String>> list = thread_safe_method(
				Operation.SELECT, TABLE_PARTNERS, null, "order_by_term=?",
				new String[] { name }, null);
		HashMap<String, String> currentItem = new HashMap<String, String>();
		if (list != null && list.size() > 0) {
			HashMap<String, String> currentListItem = list.get(0);
			currentItem.put("id", currentListItem.get("0"));
			currentItem.put("outdated", currentListItem.get("1"));
			currentItem.put("order_by_term", currentListItem.get("2"));
			currentItem.put("image", currentListItem.get("3"));
			currentItem.put("description", currentListItem.get("4"));
			currentItem.put("address", currentListItem.get("5"));
		}
		return currentItem;
	}

	public ArrayList<HashMap<String, String>> getSearchProductList(String keyword) {
		ArrayList<HashMap<String, String>> clist = new ArrayList<HashMap<String, String>>();
		// Wraps the keyword in percent signs so LIKE matches it anywhere; "cad" becomes "%cad%"
		// and is tried against all four columns. A % or _ inside the keyword also acts as a
		// wildcard.
		String s ="%"+keyword+"%";
		ArrayList<HashMap<String, String>> list = thread_safe_method(
				Operation.SELECT, TABLE_REALPRODUCT, null,
				"name LIKE ? OR domain LIKE ? OR partner LIKE ? OR description LIKE ?",
				new String[] { s,s,s,s }, null);
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				HashMap<String, String> currentItem = new HashMap<String, String>();
				HashMap<String, String> currentListItem = list.get(i);
				// Only positions 0, 2 and 4 (id, name, partner) are carried into the result.
				currentItem.put("id", currentListItem.get("0"));
				currentItem.put("name", currentListItem.get("2"));
				currentItem.put("partner", currentListItem.get("4"));
				clist.add(currentItem);
			}
		}
		return clist;
	}

	/**
	 * For "partner", returns the products whose partner column equals that partner's name. For
	 * "domain", returns the domain's products with the fixed partner's first. Any other type goes
	 * through the bond table to PartnerProduct rows, again with the fixed partner first. Each
	 * result has product_id, productname and partner.
	 */
	public ArrayList<HashMap<String, String>> loadCategory_Product_List_Child(
			String id, String category_type) {
		ArrayList<HashMap<String, String>> list = null;
		ArrayList<HashMap<String, String>> clist = new ArrayList<HashMap<String, String>>();
		if (category_type.equals("partner") || category_type.equals("domain")) {
			if (category_type.equals("partner")) {
				// The subquery turns the partner id into its order_by_term name, which is what
				// REAL_Product stores in its partner column.
				list = thread_safe_method(
						Operation.SELECT,
						TABLE_REALPRODUCT,
						null,
						"partner = (SELECT order_by_term FROM partners WHERE id= ? limit 1)",
						new String[] { id }, null);
			} else {
				list = thread_safe_method(Operation.SELECT, TABLE_REALPRODUCT,
						null, "domain=? AND partner=?", new String[] { id,
								DASSAULT_SYSTEMES }, null);
				// Appending a second query for all other partners puts the fixed partner's
				// products first without any ORDER BY.
				list.addAll(thread_safe_method(Operation.SELECT,
						TABLE_REALPRODUCT, null, "domain=? AND partner<>?",
						new String[] { id, DASSAULT_SYSTEMES }, null));
			}
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					HashMap<String, String> currentItem = new HashMap<String, String>();
					HashMap<String, String> currentListItem = list.get(i);
					currentItem.put("product_id", currentListItem.get("0"));
					currentItem.put("productname", currentListItem.get("2"));
					currentItem.put("partner", currentListItem.get("4"));
					clist.add(currentItem);
				}
			}

		} else {
			// The ORDER BY is part of the where string and sorts each of the two queries by
			// PartnerName. The bond subquery filters on id_category and category_type, matching
			// the columns that AddCategory_Product_Bond writes.
			list = thread_safe_method(
					Operation.SELECT,
					TABLE_PARTNERPRODUCT,
					null,
					"ProductId IN (SELECT id_product FROM "
							+ TABLE_PRODUCT_CATEGORY_BONDS
							+ " WHERE id_category=?" + " AND category_type=?"
							+ ") AND " + "PartnerName=?"
							+ " ORDER BY PartnerName", new String[] { id,
							category_type, DASSAULT_SYSTEMES }, null);
			list.addAll(thread_safe_method(
					Operation.SELECT,
					TABLE_PARTNERPRODUCT,
					null,
					"ProductId IN (SELECT id_product FROM "
							+ TABLE_PRODUCT_CATEGORY_BONDS
							+ " WHERE id_category=?" + " AND category_type=?"
							+ ") AND " + "PartnerName<>?"
							+ " ORDER BY PartnerName", new String[] { id,
							category_type, DASSAULT_SYSTEMES }, null));
			for (int i = 0; i < list.size(); i++) {
				HashMap<String, String> currentItem = new HashMap<String, String>();
				HashMap<String, String> currentListItem = list.get(i);
				// PartnerProduct rows are read at positions 0, 1 and 2, unlike REAL_Product, where
				// the name and partner sit at 2 and 4.
				currentItem.put("product_id", currentListItem.get("0"));
				currentItem.put("productname", currentListItem.get("1"));
				currentItem.put("partner", currentListItem.get("2"));
				clist.add(currentItem);
			}
		}
		return clist;
	}

	public ArrayList<HashMap<String, String>> getProductImages(String pid) {
		// Excludes image rows whose URL matches either LIKE pattern, and derives FileName from
		// each remaining URL.
		ArrayList<HashMap<String, String>> list = thread_safe_method(
				Operation.SELECT, TABLE_IMAGES, null,
				"ProductId=? AND URL NOT LIKE ? AND URL NOT LIKE ?",
				new String[] { pid, "%_th.%", "%_th_%" }, null);
		ArrayList<HashMap<String, String>> clist = new ArrayList<HashMap<String, String>>();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				HashMap<String, String> currentItem = new HashMap<String, String>();
				HashMap<String, String> currentListItem = list.get(i);
				currentItem.put("Product_Id", currentListItem.get("0"));
				String url = currentListItem.get("1");
				currentItem.put("URL", url);
				currentItem.put("FileName", getFileName(url));
				clist.add(currentItem);
			}
		}
		return clist;
	}

	private String getFileName(String url) {
		int slashIndex = url.lastIndexOf('/');
		// Searching back from the last index finds the same dot as a plain lastIndexOf('.').
		int dotIndex = url.lastIndexOf('.', url.length() - 1);
		if (dotIndex == -1) {
			url = url.substring(slashIndex + 1);
		} else if (slashIndex < dotIndex) {
			url = url.substring(slashIndex + 1, dotIndex);
		}
		return url;
	}

	public ArrayList<HashMap<String, String>> getProductFiles(String pid) {
		ArrayList<HashMap<String, String>> list = thread_safe_method(
				Operation.SELECT, TABLE_FILES, null, "ProductId=?",
				new String[] { pid }, null);
		ArrayList<HashMap<String, String>> clist = new ArrayList<HashMap<String, String>>();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				HashMap<String, String> currentItem = new HashMap<String, String>();
				HashMap<String, String> currentListItem = list.get(i);
				currentItem.put("Product_Id", currentListItem.get("0"));
				currentItem.put("URL", currentListItem.get("1"));
				currentItem.put("Title", currentListItem.get("2"));
				currentItem.put("FileName",
						getFileName(currentListItem.get("1")));
				clist.add(currentItem);
			}
		}
		return clist;
	}

	/**
	 * For "partner", reads the partners table with the fixed partner first and the rest sorted by
	 * order_by_term. Any other type reads categories of that type sorted by name. The two tables
	 * have different column positions, so the mapping below branches on type again, and partner
	 * items get the literal "partner" as their type.
	 */
	public ArrayList<HashMap<String, String>> loadCatalog(String type) {
		ArrayList<HashMap<String, String>> list;
		if (!type.equals("partner"))
			list = thread_safe_method(Operation.SELECT, TABLE_CATEGORIES, null,
					"type=?", new String[] { type }, "name");
		else {
			list = thread_safe_method(Operation.SELECT, TABLE_PARTNERS, null,
					"order_by_term=?", new String[] { DASSAULT_SYSTEMES },
					"order_by_term");
			list.addAll(thread_safe_method(Operation.SELECT, TABLE_PARTNERS,
					null, "order_by_term<>?",
					new String[] { DASSAULT_SYSTEMES }, "order_by_term"));
		}
		ArrayList<HashMap<String, String>> clist = new ArrayList<HashMap<String, String>>();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				HashMap<String, String> currentItem = new HashMap<String, String>();
				HashMap<String, String> currentListItem = list.get(i);
				currentItem.put("id", currentListItem.get("0"));
				if (type.equals("partner")) {
					currentItem.put("type", type);
					currentItem.put("outdated", currentListItem.get("1"));
					currentItem.put("title", currentListItem.get("2"));
					currentItem.put("image", currentListItem.get("3"));
				} else {
					currentItem.put("type", currentListItem.get("1"));
					currentItem.put("title", currentListItem.get("2"));
					currentItem.put("outdated", currentListItem.get("3"));
					currentItem.put("image", currentListItem.get("4"));
					currentItem.put("lastModified", currentListItem.get("5"));
				}
				clist.add(currentItem);
			}
		}
		return clist;
	}

	/**
	 * Returns column 3 (image) of the first partner with that name, or null when there is none.
	 */
	public String getPartnerImage(String name) {
		ArrayList<HashMap<String, String>> list = thread_safe_method(
				Operation.SELECT, TABLE_PARTNERS, null, "order_by_term=?",
				new String[] { name }, null);
		return list != null && list.size() > 0 ? list.get(0).get("3") : null;
	}

	/**
	 * Inserts the entry only when its id is new, with read set to 0; feed_link is not written.
	 */
	public void AddNewsBlogEntry(HashMap<String, String> item) {
		int items = isNewsExists(item.get("id"));
		if (items == 0) {
			ContentValues values = new ContentValues();
			values.put("id", item.get("id"));
			values.put("title", item.get("title"));
			values.put("link", item.get("link"));
			values.put("summary", item.get("summary"));
			values.put("updated", item.get("updated"));
			values.put("read", 0);
			values.put("type", item.get("type"));
			values.put("icon", item.get("icon"));
			thread_safe_method(Operation.INSERT, TABLE_NEWS, values, null, null,
					null);
		}
		// Keep only the 12 most recent news entries
		while (getRecordCount(TABLE_NEWS) > 12) {
			// Removes one row per pass and recounts, so 14 entries take two passes to reach 12. A
			// newly inserted entry that is older than all the others is the first one removed.
			deleteOldestNews();
		}
	}

	/**
	 * Returns the number of rows updated, which is 0 when no entry has the id or the update
	 * failed.
	 */
	public int markNewsEntryRead(String id) {
		ContentValues values = new ContentValues();
		values.put("read", 1);
		ArrayList<HashMap<String, String>> items = thread_safe_method(
				Operation.UPDATE, TABLE_NEWS, values, "id=?",
				new String[] { id }, null);
		return items.size() > 0 ? Integer.parseInt(items.get(0).get("count")) : 0;

	}

	/**
	 * Removes all image rows of the product; AddProductImages then adds them back one URL at a
	 * time.
	 */
	public void ClearProductImages(String id_product) {
		thread_safe_method(Operation.DELETE, TABLE_IMAGES, null, "ProductId=?",
				new String[] { id_product }, null).size();
	}

	public void AddProductImages(String id_product, String url) {
		ContentValues values = new ContentValues();
		values.put("ProductId", id_product);
		values.put("URL", url);
		thread_safe_method(Operation.INSERT, TABLE_IMAGES, values, null, null,
				null);
	}

	/**
	 * Removes all file rows of the product before AddProductFiles re-adds them.
	 */
	public void ClearProductFiles(String id_product) {
		thread_safe_method(Operation.DELETE, TABLE_FILES, null, "ProductId=?",
				new String[] { id_product }, null);
	}

	public void AddProductFiles(String id_product, String url, String title) {
		ContentValues values = new ContentValues();
		values.put("ProductId", id_product);
		values.put("URL", url);
		values.put("Title", title);
		thread_safe_method(Operation.INSERT, TABLE_FILES, values, null, null,
				null);
	}

	/**
	 * Drops every category bond of the product so that AddCategory_Product_Bond can rebuild them.
	 */
	public void ClearCategory_Product_Bond(String id_product) {
		thread_safe_method(Operation.DELETE, TABLE_PRODUCT_CATEGORY_BONDS,
				null, "id_product=?", new String[] { id_product }, null);
	}

	public void AddCategory_Product_Bond(String id_product,
			String category_type, String id_category) {
		ContentValues values = new ContentValues();
		values.put("id_product", id_product);
		values.put("category_type", category_type);
		values.put("id_category", id_category);
		thread_safe_method(Operation.INSERT, TABLE_PRODUCT_CATEGORY_BONDS,
				values, null, null, null);
	}

	public int isRealProductExists(String id) {
		ArrayList<HashMap<String, String>> list = thread_safe_method(
				Operation.SELECT, TABLE_REALPRODUCT, null, "id =?",
				new String[] { id }, null);
		return list.size();
	}

	/**
	 * An upsert keyed on id. The id goes into the values only for the insert, and outdated is
	 * reset to 0 either way so deleteOutdatedProduct keeps the row.
	 */
	public void AddRealProduct(HashMap<String, String> item) {
		ContentValues values = new ContentValues();
		values.put("url", item.get("url"));
		values.put("name", item.get("name"));
		values.put("domain", item.get("domain"));
		values.put("partner", item.get("partner"));
		values.put("description", item.get("description"));
		values.put("outdated", 0);

		if (isRealProductExists(item.get("id")) == 0) {
			values.put("id", item.get("id"));
			thread_safe_method(Operation.INSERT, TABLE_REALPRODUCT, values,
					null, null, null);
		} else {
			thread_safe_method(Operation.UPDATE, TABLE_REALPRODUCT, values,
					"id=?", new String[] { item.get("id") }, null);
		}

	}

	public int isPartnerProductExists(String id, String partner) {
		ArrayList<HashMap<String, String>> list = thread_safe_method(
				Operation.SELECT, TABLE_PARTNERPRODUCT, null,
				"ProductId =? AND PartnerName=?", new String[] { id, partner },
				null);
		return list.size();
	}

	/**
	 * ProductId is added to the values only for the insert; the update rewrites the name fields of
	 * the matched row.
	 */
	public void AddPartnerProduct(HashMap<String, String> item) {
		ContentValues values = new ContentValues();
		values.put("ProductName", item.get("name"));
		values.put("PartnerName", item.get("partner"));

		// Existence and the update both match on ProductId and PartnerName, so the rows of the
		// product's other partners stay.
		if (isPartnerProductExists(item.get("id"), item.get("partner")) == 0) {
			values.put("ProductId", item.get("id"));
			thread_safe_method(Operation.INSERT, TABLE_PARTNERPRODUCT, values,
					null, null, null);
		} else {
			thread_safe_method(Operation.UPDATE, TABLE_PARTNERPRODUCT, values,
					"ProductId=? AND PartnerName=?", new String[] { item.get("id"), item.get("partner") }, null);
		}
	}

	/**
	 * The item's name is stored as order_by_term, and outdated goes back to 0 so
	 * deleteOutdatedPartners keeps the row.
	 */
	public void AddPartner(HashMap<String, String> item) {
		ContentValues values = new ContentValues();
		values.put("id", item.get("id"));
		values.put("outdated", 0);
		values.put("order_by_term", item.get("name"));
		values.put("image", item.get("image"));
		values.put("description", item.get("description"));
		values.put("address", item.get("address"));

		// Existence and the update both match on the id, so a renamed partner is updated.
		if (getPartnerDetail(item.get("id")).isEmpty()) {
			thread_safe_method(Operation.INSERT, TABLE_PARTNERS, values, null,
					null, null);
		} else {
			thread_safe_method(Operation.UPDATE, TABLE_PARTNERS, values,
					"id=?", new String[] { item.get("id") }, null);
		}
	}

	/**
	 * Matches on id and name together, so a partner whose name changed counts as absent here.
	 */
	public int isPartnerExists(String id, String order_by_term) {
		ArrayList<HashMap<String, String>> list = thread_safe_method(
				Operation.SELECT, TABLE_PARTNERS, null,
				"id =? AND order_by_term=?", new String[] { id, order_by_term },
				null);
		return list.size();
	}

	/**
	 * Keys each category by id and type together, so the same id under two types gives two
	 * separate rows.
	 */
	public void AddCategory(HashMap<String, String> item, String type) {
		ContentValues values = new ContentValues();
		values.put("id", item.get("id"));
		values.put("type", type);
		values.put("name", item.get("name"));
		values.put("outdated", 0);
		if (isCategoryExists(item.get("id"), type) == 0) {
			thread_safe_method(Operation.INSERT, TABLE_CATEGORIES, values, null,
					null, null);
		} else {
			thread_safe_method(Operation.UPDATE, TABLE_CATEGORIES, values,
					"id=? AND type=?", new String[] { item.get("id"), type },
					null);
		}
	}

	/**
	 * Matches on name and type rather than id, and updates every row with that pair. The item's
	 * lastModified is stored in image_lastmodified, which loadCatalog reads back at position 5.
	 */
	public void UpdatedCategoryImage(HashMap<String, String> item) {
		ContentValues values = new ContentValues();
		values.put("image", item.get("image"));
		values.put("image_lastmodified", item.get("lastModified"));
		thread_safe_method(Operation.UPDATE, TABLE_CATEGORIES, values,
				"name=? AND type=?",
				new String[] { item.get("name"), item.get("type") }, null);
	}

	/**
	 * Returns the number of rows with that id and type; AddCategory treats 0 as absent.
	 */
	public int isCategoryExists(String id, String type) {
		ArrayList<HashMap<String, String>> list = thread_safe_method(
				Operation.SELECT, TABLE_CATEGORIES, null, "id =? AND type=?",
				new String[] { id, type }, null);
		return list.size();
	}

}
