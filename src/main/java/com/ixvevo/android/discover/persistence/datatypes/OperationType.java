/*
 * Lets ORMLite store an Operation field as a string column holding the operation's id, and turns
 * that id back into an operation when a row is read. Reading tries four operation tables in a
 * fixed order and yields the first match, or null when none has the id. Writing stores an id only
 * for operations that are Persistable.
 */
package com.ixvevo.android.discover.persistence.datatypes;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;
import com.ixvevo.android.discover.library.operation.FolioDownload;
import com.ixvevo.android.discover.library.operation.FolioUpdate;
import com.ixvevo.android.discover.library.operation.Operation;
import com.ixvevo.android.discover.library.operation.SectionDownload;
import com.ixvevo.android.discover.library.operation.SectionUpdate;
import com.ixvevo.android.discover.persistence.Persistable;

import java.lang.reflect.Field;
import java.sql.SQLException;

public class OperationType extends BaseDataType {

  private static final OperationType _singleton = new OperationType();
  private static final String[] _associatedClassNames = new String[] {"com.ixvevo.android.discover.utils.operation.Operation"};

  private OperationType() {
    super(SqlType.STRING, new Class<?>[]{});
  }

  protected OperationType(SqlType sqlType, Class<?>[] classes) {
    super(sqlType, classes);
  }

  public static OperationType getSingleton() {
    return _singleton;
  }

  @Override
  public String[] getAssociatedClassNames() {
    return _associatedClassNames;
  }

  @Override
  public boolean isComparable() {
    return false;
  }

  @Override
  public boolean isAppropriateId() {
    return false;
  }

  @Override
  public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int colPos) throws SQLException {
    String uuid = (String) sqlArg;
    // Order decides which table wins if two hold the same id: section downloads, then section
    // updates, then folio downloads, then folio updates. Unlike the folio-part persister, a miss
    // in all four returns null instead of throwing, so the field simply reads back empty.
    Operation op = SectionDownload.getDao().queryForId(uuid);
    if (op == null) {
      op = SectionUpdate.getDao().queryForId(uuid);
      if (op == null) {
        op = FolioDownload.getDao().queryForId(uuid);
        if (op == null) {
          op = FolioUpdate.getDao().queryForId(uuid);
          if (op == null) {
            op = null;
          }
        }
      }
    }
    return op;
  }

  @Override
  public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
    try {
      Operation op = (Operation) javaObject;
      // Operations that are not Persistable are written as a null column and so read back as null.
      // A null input also gives null, because instanceof is false for null.
      return (op instanceof Persistable) ? op.getId() : null;
    } catch (Exception e) {
      throw SqlExceptionUtil.create("Could not serialize Operation: " + javaObject, e);
    }
  }

  @Override
  public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException {
    throw new SQLException("Default values for Operation types are not supported");
  }

  @Override
  public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
    // The raw column text is handed to sqlArgToJava for the id lookup.
    return results.getString(columnPos);
  }

  @Override
  public boolean isValidForField(Field field) {
    // Accepts any field declared as Operation or as a subtype of it.
    return Operation.class.isAssignableFrom(field.getType());
  }

  @Override
  public Class<?> getPrimaryClass() {
    return Operation.class;
  }

}
