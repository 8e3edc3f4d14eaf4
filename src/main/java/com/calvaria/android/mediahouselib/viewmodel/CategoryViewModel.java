package com.calvaria.android.mediahouselib.viewmodel;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;

import com.calvaria.android.mediahouselib.R;
import com.calvaria.android.mediahouselib.db.CategoryTable;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * A row of the category table: a play list, or one of the system categories.
 */
public class CategoryViewModel {
    
    public long Id;
    public String Name;
    public String Type;
    public long ParentId;
    public int TimesUsed;
    // Seconds since the epoch
    public long DateCreated;
    public long DateLastAccessed;
    // Creation date for display, e.g. "Created 3/14/2024"; empty when names only were wanted
    public String DateCreatedDisplay;
    
    private boolean _isSystem;
    
    private static final Logger _log = Logger.getLogger(CategoryViewModel.class.getSimpleName());
    
    /**
     * Reads the row the cursor is on. With namesOnly set, the display date is not built (for
     * callers that only list names).
     */
    public CategoryViewModel(Cursor c, Context ctx, boolean namesOnly) {
        Id = getLong(c, CategoryTable.C_ID, -1);
        Name = getString(c, CategoryTable.C_NAME);
        Type = getString(c, CategoryTable.C_TYPE);
        ParentId = getLong(c, CategoryTable.C_PARENT_ID, -1);
        _isSystem = getLong(c, CategoryTable.C_IS_SYSTEM, 0) != 0;
        TimesUsed = (int) getLong(c, CategoryTable.C_TIMES_USED, 0);
        DateCreated = getLong(c, CategoryTable.C_DATE_CREATED, 0);
        DateLastAccessed = getLong(c, CategoryTable.C_DATE_LAST_ACCESSED, 0);
        DateCreatedDisplay = "";
        
        if (!namesOnly && ctx != null && DateCreated > 0) {
            try {
                String date = DateFormat.getDateFormat(ctx).format(new Date(DateCreated * 1000L));
                DateCreatedDisplay = ctx.getString(R.string.category_created_on, date);
            }
            catch (Exception ex) {
                _log.warn(String.format("No display date for category %s: %s", Name, ex.getMessage()));
            }
        }
    }
    
    /**
     * Reserved categories (favourites, music, movies, last played) cannot be renamed or deleted.
     */
    public boolean isSystem() {
        return _isSystem;
    }
    
    private static String getString(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return (index < 0 || c.isNull(index)) ? null : c.getString(index);
    }
    
    private static long getLong(Cursor c, String column, long defaultValue) {
        int index = c.getColumnIndex(column);
        return (index < 0 || c.isNull(index)) ? defaultValue : c.getLong(index);
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CategoryViewModel)) {
            return false;
        }
        return Id > 0 && Id == ((CategoryViewModel) o).Id;
    }
    
    @Override
    public int hashCode() {
        return (int) (Id ^ (Id >>> 32));
    }
    
    @Override
    public String toString() {
        return Name;
    }
}
