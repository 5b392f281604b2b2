/*
 * Keeps static lookup tables shared by every instance: model class to database definition,
 * database name to definition, and value type to type converter. Converters are fixed once in the
 * static block, while the class and name tables grow through putDatabaseForTable; any lookup of an
 * unregistered key returns null.
 */
package com.raizlabs.android.dbflow.config;

import com.raizlabs.android.dbflow.converter.BooleanConverter;
import com.raizlabs.android.dbflow.converter.CalendarConverter;
import com.raizlabs.android.dbflow.converter.DateConverter;
import com.raizlabs.android.dbflow.converter.SqlDateConverter;
import com.raizlabs.android.dbflow.converter.TypeConverter;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class Database$Holder implements DatabaseHolder {
    static final Map mManagerMap = new HashMap();
    /**
     * Keyed by database name, so a later definition with the same name replaces the earlier entry.
     */
    static final Map mManagerNameMap = new HashMap();
    private static final Map mTypeConverters_Holder = new HashMap();

    static {
        mTypeConverters_Holder.put(Date.class, new DateConverter());
        mTypeConverters_Holder.put(Calendar.class, new CalendarConverter());
        mTypeConverters_Holder.put(Boolean.class, new BooleanConverter());
        // Lookups match the exact class, so java.sql.Date gets its own converter rather than the
        // java.util.Date one.
        mTypeConverters_Holder.put(java.sql.Date.class, new SqlDateConverter());
    }

    public Database$Holder() {
        // Hands this holder to the FiSH$Database constructor and discards the created object.
        new FiSH$Database(this);
    }

    @Override
    public final TypeConverter getTypeConverterForClass(Class cls) {
        return (TypeConverter) mTypeConverters_Holder.get(cls);
    }

    @Override
    public final BaseDatabaseDefinition getDatabaseForTable(Class cls) {
        return (BaseDatabaseDefinition) mManagerMap.get(cls);
    }

    @Override
    public final void putDatabaseForTable(Class cls, BaseDatabaseDefinition baseDatabaseDefinition) {
        mManagerMap.put(cls, baseDatabaseDefinition);
        // The class entry is already stored before the name is read, so a null definition leaves
        // that entry in place when this call fails.
        mManagerNameMap.put(baseDatabaseDefinition.getDatabaseName(), baseDatabaseDefinition);
    }
}
