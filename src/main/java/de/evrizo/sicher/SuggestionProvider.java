/*
 * Serves search suggestions for the platform search UI, built on the recent-suggestions provider
 * base class. query accepts only the search-suggest paths. When the typed word is not empty, it
 * scores visible contacts from the app's contact list and returns them as an in-memory cursor with
 * name, ID, key and avatar. When the word is empty, it returns stored past searches from the
 * suggestions table, newest first. insert stores rows only under the single path segment
 * "suggestions" and notifies observers. initDataStorage creates that table, and clearHistory
 * deletes from it. update and delete do nothing.
 */
package de.evrizo.sicher;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.SearchRecentSuggestionsProvider;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.BaseColumns;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.database.IDataBase;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DBManager;

import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class SuggestionProvider extends SearchRecentSuggestionsProvider {
	
	/**
	 * The same authority is given to setupSuggestions, to the URI matcher and to CONTENT_URI.
	 */
	public final static String AUTHORITY = "de.evrizo.sicher.SuggestionProvider";

    public static final String KEY_WORD = SearchManager.SUGGEST_COLUMN_TEXT_1;
    private static final String KEY_QUERY = SearchManager.SUGGEST_COLUMN_QUERY;
    public static final String KEY_DEFINITION = SearchManager.SUGGEST_COLUMN_TEXT_2;
    private static final String KEY_DATA = SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA;
    
    public static final String KEY_IMAGE = SearchManager.SUGGEST_COLUMN_ICON_1;
    public static final String KEY_IMAGE_TR = SearchManager.SUGGEST_COLUMN_ICON_2;

    /**
     * insert appends the new row ID to this, so row 7 gives .../contacts/7.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/contacts");

    public static final String RECORDS_MIME_TYPE =
            "vnd.android.cursor.dir/vnd.example.search";
    public static final String RECORD_MIME_TYPE =
            "vnd.android.cursor.item/vnd.example.search";

    /**
     * query handles only SEARCH_SUGGEST; the other two codes are registered but end in its default
     * branch and throw.
     */
    private static final int SEARCH_RECORDS = 0;
    private static final int GET_RECORD = 1;
    private static final int SEARCH_SUGGEST = 2;

    private static final UriMatcher sURIMatcher = makeUriMatcher();

    /**
     * The columns we'll include in our search suggestions.  There are others that could be used
     * to further customize the suggestions, see the docs in {@link android.app.SearchManager} for
     * the details on additional columns that are supported.
     */
    private static final String[] columns = new String[] {
        BaseColumns._ID,                       // must include this column
        KEY_WORD,     
        KEY_DEFINITION,    
        KEY_DATA,  
        KEY_IMAGE,  
        KEY_IMAGE_TR,
    };
    
    /** The Constant sSuggestions. */
    private static final String sSuggestions = "suggestions";
    /**
     * Column name passed to every DBManager.insert into the suggestions table.
     */
    private static final String NULL_COLUMN = "query";
    /**
     * Orders stored past searches newest first by their date column.
     */
    private static final String ORDER_BY = "date DESC";

    /**
     * The base class flag that makes the store record the text of recent queries.
     */
    public static final int MODE = SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES;
    

    public SuggestionProvider() {
    	// Gives the base class the authority and mode it needs.
    	setupSuggestions(AUTHORITY, MODE);
    }
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
    	return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues values) 
    {
    	IDataBase myDB = null;
    	Uri newUri = null;
    	long rowID = -1;
    	try 
    	{
			myDB = DBManager.openWritableDB();
			int uridepth = uri.getPathSegments().size();
			
			if (uridepth < 1)
				throw new IllegalArgumentException("Unknown Uri");
			
		    if (uri.getPathSegments().get(0).equals(sSuggestions))
		    {
		    	if (uridepth == 1)
		    	{   
		    		rowID = DBManager.insert(myDB, sSuggestions, NULL_COLUMN, values);
		    		// A row ID of 0 leaves newUri null without reaching the exception below.
		    		if (rowID > 0)
		    			newUri = Uri.withAppendedPath(CONTENT_URI, String.valueOf(rowID));
		        }
		    }
		    // Covers a wrong first segment or wrong depth; the catch below logs it, so the caller
		    // gets null instead of an exception.
		    if (rowID < 0)
			        throw new IllegalArgumentException("Unknown Uri");
		} catch (Exception ex)
		{
			Logger.w("store search Err-01", ex);
		} finally {
			DBManager.safeClose(myDB);
		}
	
	    // Observers are told only after a successful insert, once the database is closed.
	    if (newUri != null)
	    	getContext().getContentResolver().notifyChange(newUri, null);
	    
		return newUri;
    }


    @Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Use the UriMatcher to see what kind of query we have and format the db query accordingly
        switch (sURIMatcher.match(uri)) {
            case SEARCH_SUGGEST:
                // selectionArgs[0] carries the typed text; an empty array throws an index
                // exception, which is not caught here.
                if (selectionArgs == null) {
                  throw new IllegalArgumentException(
                      "selectionArgs must be provided for the Uri: " + uri);
                }
                return getSuggestions(selectionArgs[0]);
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
    }
    
    private Cursor getSuggestions(String query) {

	    	Cursor cursor = null;

	    	// isEmpty is true for both null and "", so both take the stored-history branch.
	    	if (!StringUtils.isEmpty(query)) {
				MatrixCursor cursorMax = new MatrixCursor(columns);
				cursor = cursorMax;
				// Lowercased so the search ignores case, because getContactsByQuery also
				// lowercases names and IDs before matching.
				Vector<ContactListElement> searchresult = getContactsByQuery(query.toLowerCase());
				ContactListElement cle;

				for (Enumeration<ContactListElement> elements = searchresult.elements(); elements.hasMoreElements();) {
					cle = elements.nextElement();
					if (cle != null) {
						// Every row gets "0" as _ID; the contact's name fills the first text
						// column and its ID the second.
						cursorMax.addRow(columnValuesOfQuery("0", cle.getName(), cle.getID(), cle));
					}
				}
	    	} else {
				IDataBase myDB = null;
				try {
					myDB = DBManager.openReadableDB();
					// The projection renames display1 to the text and query columns and sets
					// format 0. If anything fails, the cursor stays null.
					cursor = myDB.query(sSuggestions, mSuggestionProjection, null, null, null, null, ORDER_BY, null);
				} catch (Exception ex) {
					Logger.w("get suggestion Err-03", ex);
				} finally {
					DBManager.safeClose(myDB);
				}
	    	}

    	return cursor;
    }
    
    
    public static Vector<ContactListElement> getContactsByQuery(String query) {
    	// commons-lang split treats the second argument as a set of separator characters, not a
    	// regex, and merges adjacent separators; e.g. "anna.m" gives ["anna", "m"].
    	String[] chunks = StringUtils.split(query, "[ \\.@]");
    	Vector<ContactListElement> v = new Vector<ContactListElement>();
    	
    	for (Enumeration<ContactListElement> elements = IMplusApp.getContactList().elements(); elements.hasMoreElements();)
    	{
    		ContactListElement cle = elements.nextElement();

    		if (cle != null && cle.isVisibleInCL()) {
    			int counter = 0;
    			// Resets the stored score of every visible contact, so one that matches nothing
    			// keeps 0 instead of an earlier search's score.
    			cle.setSearchCounter(counter);
    			for (String word : chunks) {
    				//get words of nick and check for the word
    				String[] nickwords = cle.getName().toLowerCase().split("[ \\.@]");
    				for (String nword : nickwords) {
		    			// Scoring per name word: a prefix match gives 15 when the word holds only
		    			// the query's characters and 10 otherwise, and an inner match gives 2.
		    			// Example: query "an" on "Anna Smith" gives "anna" a prefix match, and
		    			// since "anna" contains only a and n, it scores 15.
		    			int name = nword.toLowerCase().indexOf(word);
		    			if (name == 0) {
		    				counter += StringUtils.containsOnly(nword, word) ? 15 : 10;
		    			} else if (name > 0) {
		    				counter += 2;
		    			}
    				}
	    			// Because counter adds up across all chunks, the ID is searched only while
	    			// neither the name nor earlier chunks have scored.
	    			if (counter == 0) {
	    				//search in id when no match in contact name
		    			int id =  cle.getID().toLowerCase().indexOf(word);
		    			if (id == 0) {
	    					counter +=3;
	    				} else if (id > 0) {
	    					counter +=2;
	    				}
	    			}

    			}
				if (counter > 0) {
					//increase status value +1 on online status, means contactlist-level here
                    if (cle.getStatus() != 6) {
                        // Adds one for any status other than 6, so the 15 from the example above
                        // becomes 16.
                        counter++;
                    }
					//set result cles value to key for result sort
					cle.setSearchCounter(counter);
	    			v.add(cle);
	    		}
    		}
    	}

    	try {
    		// If the comparator throws, the error is logged and v is returned in whatever order it
    		// then holds.
    		Collections.sort(v, ContactListElement.getSearchComparator());
    	} catch (RuntimeException re) {
    		Logger.w("Can't sort search suggestions", re);
    	}
    	return v;
    }
    
    private Object[] columnValuesOfQuery(String id, String word, String defenition, ContactListElement data) {
    	// Falls back to the bundled no-avatar drawable unless three things hold: an avatar
    	// drawable exists, the contact has a non-empty path, and the file is on disk.
    	Object avatarPathObj = "";
    	BitmapDrawable bd = AvatarManager.getAvatarForContact(data);
    	if (bd != null) {
    		String avatarPath = data.getAvatarPath();
    		if (StringUtils.isNotEmpty(avatarPath)) {
	    		File imgFile = new  File(avatarPath);
	    		Uri.Builder builder = new Uri.Builder().scheme("file");
	    		
	    		if (imgFile.exists()) {
	    			// encodedPath inserts the path as given, without escaping, into a file-scheme
	    			// URI.
	    			builder.encodedPath(avatarPath);
	    			avatarPathObj = builder.toString();
	    		}
    		}
    	}
		// Values follow the order of columns: ID, name, definition, the contact key as intent
		// extra data, the icon (a string URI or an int resource ID), and a null second icon.
		return new Object[] { id, word, defenition, data.getKey(), 
				!StringUtils.isNotEmpty((String)avatarPathObj) ? R.drawable.beep_no_avatar : avatarPathObj, null };
    }
    
    /** The projection for every query */
    private static final String[] mSuggestionProjection = new String [] {
        "0 AS " + SearchManager.SUGGEST_COLUMN_FORMAT,
        "display1 AS " + SearchManager.SUGGEST_COLUMN_TEXT_1,
    	"display1 AS " + SearchManager.SUGGEST_COLUMN_QUERY,
    	BaseColumns._ID
    };
        
    private static UriMatcher makeUriMatcher() {
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
        // "#" matches only a numeric segment, so contacts/12 matches and contacts/abc does not.
        matcher.addURI(AUTHORITY, "contacts", SEARCH_RECORDS);
        matcher.addURI(AUTHORITY, "contacts/#", GET_RECORD);

        // to get suggestions...
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        // Both the bare suggest path and the path with one more segment, e.g.
        // search_suggest_query/ann, map to SEARCH_SUGGEST.
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);

        return matcher;
    }
    
    public void clearHistory() {
        IDataBase myDB = null;
        try {
            myDB = DBManager.openWritableDB();
			// Passes no selection and no arguments to DBManager.delete on the suggestions table.
			DBManager.delete(myDB, sSuggestions, null, null);
        } catch (Exception ex) {
			Logger.d("remove Suggestion Err-02", ex);
        } finally {
        	DBManager.safeClose(myDB);
        }
    }
    
    /**
     * Safe to call repeatedly because of IF NOT EXISTS; a failure is logged and leaves the table
     * missing.
     */
    public static void initDataStorage() {
		IDataBase myDB = null;

    	try {
			// display1 is UNIQUE ON CONFLICT REPLACE, so storing the same search text again
			// replaces the older row instead of adding a duplicate.
			myDB = DBManager.openWritableDB();
			// sSuggestions
            DBManager.execSQL(myDB, "CREATE TABLE IF NOT EXISTS suggestions" +
                    "(_id INTEGER PRIMARY KEY, display1 TEXT " +
                    "UNIQUE ON CONFLICT REPLACE, display2 TEXT, icon INTEGER, query TEXT, date LONG);");
    	} catch (Exception ex) {
    		Logger.e("Can't create db table for suggestions", ex);
    	} finally {
    		DBManager.safeClose(myDB);
    	}
    }
}
