/*
 * Lets ORMLite store a FolioPart field as a single string column holding the part's local storage
 * id, and rebuilds the object on read by looking that id up among articles first and then among
 * other folio parts. On read, ORMLite takes the column text through resultToSqlArg and hands it to
 * sqlArgToJava. On write, javaToSqlArg turns the object back into its id.
 */
package com.ixvevo.android.discover.persistence.datatypes;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.model.FolioPart;
import com.ixvevo.android.discover.model.OtherFolioPart;

import java.lang.reflect.Field;
import java.sql.SQLException;

public class FolioPartType extends BaseDataType {

  /**
   * One shared instance; ORMLite obtains persisters named through persisterClass by calling the
   * static getSingleton.
   */
  private static final FolioPartType _singleton = new FolioPartType();
  private static final String[] _associatedClassNames = new String[] {FolioPart.class.getName()};

  private FolioPartType() {
    super(SqlType.STRING, new Class<?>[]{});
  }

  protected FolioPartType(SqlType sqlType, Class<?>[] classes) {
    super(sqlType, classes);
  }

  public static FolioPartType getSingleton() {
    return _singleton;
  }

  @Override
  public String[] getAssociatedClassNames() {
    return _associatedClassNames;
  }

  @Override
  public boolean isComparable() {
    return true;
  }

  @Override
  public boolean isAppropriateId() {
    // Returning false stops ORMLite from accepting a FolioPart field as a table id.
    return false;
  }

  @Override
  public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int colPos) throws SQLException {
    String uuid = (String) sqlArg;
    // Articles are tried first, and the other-part table is searched only on a miss; a miss in
    // both throws rather than returning null.
    FolioPart part = Article.getDao().queryForId(uuid);
    if (part == null) {
      part = OtherFolioPart.getDao().queryForId(uuid);
      if (part == null) {
        throw new SQLException("Could not find FolioPart for id: " + uuid);
      }
    }
    return part;
  }

  @Override
  public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
    try {
      FolioPart part = (FolioPart) javaObject;
      // A null part becomes a null column. Anything that is not a FolioPart fails the cast and is
      // rethrown as an SQLException.
      return part == null ? null : part.getLocalStorageId();
    } catch (Exception e) {
      throw SqlExceptionUtil.create("Could not serialize FolioPart: " + javaObject, e);
    }
  }

  @Override
  public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException {
    throw new SQLException("Default values for FolioPart types are not supported");
  }

  @Override
  public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
    // The raw column text is the id that sqlArgToJava then resolves.
    return results.getString(columnPos);
  }

  @Override
  public boolean isValidForField(Field field) {
    return FolioPart.class.isAssignableFrom(field.getType());
  }

  @Override
  public Class<?> getPrimaryClass() {
    return FolioPart.class;
  }

}
