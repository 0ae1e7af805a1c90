/**
 * Carries one parameter: its value, held either as text or as raw bytes, plus integer data type,
 * bind type, precision and scale codes, a criteria flag and, for the eight-argument constructor, a
 * table and column name. Each constructor sets the unused value form to null, and both
 * six-argument constructors leave table and column null. getValue turns a null text value into ""
 * and stores it, so a binary parameter reads back as "" and keeps "" from then on. Package-private
 * getters and setters read and replace each field in place.
 */
public class BoundParam
{
     private String value;
     private byte[] binValue;
     private int dataType;
     private int bindType;
     private int precision;
     private int scale;
     private boolean isCriteria;

     //refecence information
     private String tableName;
     private String columnName;

     public BoundParam(byte[] binValue, int dataType, int bindType, 
                       int precision, int scale, boolean isCriteria)
     {
          this.value = null; //the value is null for binary type
          this.binValue = binValue;
          this.dataType = dataType;
          this.bindType = bindType;
          this.precision = precision;
          this.scale = scale;
          this.isCriteria = isCriteria;
     }

     public BoundParam(byte[] binValue, int dataType, int bindType,
                       int precision, int scale, boolean isCriteria,
                       String tableName, String columnName)
     {
          this.value = null; //the value is null for binary type
          this.binValue = binValue;
          this.dataType = dataType;
          this.bindType = bindType;
          this.precision = precision;
          this.scale = scale;
          this.isCriteria = isCriteria;
          this.tableName = tableName;
          this.columnName = columnName;
     }

     public BoundParam(String value, int dataType, int bindType, 
                       int precision, int scale, boolean isCriteria)
     {
          this.value = value;
          this.binValue = null; //the binary value is null for non-binary type
          this.dataType = dataType;
          this.bindType = bindType;
          this.precision = precision;
          this.scale = scale;
          this.isCriteria = isCriteria;
     }

     String getValue()
     {
          if (value == null) value = "";
          return value;
     }

     byte[] getBinValue()
     {
          return binValue;
     }


     int getDataType()
     {
          return dataType;
     }

     int getBindType()
     {
          return bindType;
     }

     int getPrecision()
     {
          return precision;
     }

     int getScale()
     {
          return scale;
     }

     boolean getIsCriteria()
     {
          return isCriteria;
     }

     String getTableName()
     {
          return tableName;
     }

     String getColumnName()
     {
          return columnName;
     }

     void setValue(String newValue)
     {
          value = newValue;
     }

     void setBinValue(byte[] newValue)
     {
          binValue = newValue;
     }

     void setDataType(int newDataType)
     {
          dataType = newDataType;
     }

     void setBindType(int newBindType)
     {
          bindType = newBindType;
     }

     void setPrecision(int newPrecision)
     {
          precision = newPrecision;
     }

     void setScale(int newScale)
     {
          scale = newScale;
     }

     void setIsCriteria(boolean newIsCriteria)
     {
          isCriteria = newIsCriteria;
     }

     void setTableName(String newTableName)
     {
          tableName = newTableName;
     }

     void setColumnName(String newColumnName)
     {
          columnName = newColumnName;
     }
}
