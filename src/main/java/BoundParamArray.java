/*
 * Keeps an ordered list of BoundParam objects, addressed by index, with a separate count of them.
 * Entries go in through addBoundParam, which can first empty the list, and are then read or
 * changed by the index that add returned. initBoundParamsArray and clearBoundParamArray both reset
 * the count to zero.
 */
import java.util.Vector;

public class BoundParamArray
{
     /**
      * Entries sit at the indexes addBoundParam returned; size must stay equal to params.size() or
      * getBoundParam's range check no longer matches the Vector.
      */
     private Vector params = new Vector();
     public int size = 0;

     public void initBoundParamsArray()
     {
          //init the vector
          size = 0;
          if (params == null) {
               params = new Vector();
          } else {
               // Truncates the existing Vector in place, whereas clearBoundParamArray swaps in a
               // new one.
               params.setSize(0);
          }
     }

     public int size()
     {
          return size;
     }

     /**
     * Add a new param into binding params array.
     * @return  int type. The index of param in array.
     */
     public int addBoundParam(BoundParam param)
     {
          params.add(param);
          // Returns the count before incrementing it, which is the new entry's index: the first
          // add after a reset returns 0 and the next returns 1.
          return size++;
     }

     public int addBoundParam(boolean bindNewParams, String value,
                              int dataType, int bindType,
                              int precision, int scale, boolean isCriteria)
     {
          // With bindNewParams true, earlier entries are discarded first, so this call returns 0.
          if (bindNewParams) {
               initBoundParamsArray();
          }
          BoundParam newParam = new BoundParam(value, dataType, bindType,
                                    precision, scale, isCriteria);
          return addBoundParam(newParam);
     }

     public int addBoundParam(boolean bindNewParams, byte[] binValue,
                              int dataType, int bindType,
                              int precision, int scale, boolean isCriteria)
     {
          if (bindNewParams) {
               initBoundParamsArray();
          }
          BoundParam newParam = new BoundParam(binValue, dataType, bindType,
                                    precision, scale, isCriteria);

          return addBoundParam(newParam);
     }

     public int addBoundParam(boolean bindNewParams, byte[] binValue,
                              int dataType, int bindType,
                              int precision, int scale, boolean isCriteria,
                              String tableName, String columnName)
     {
          if (bindNewParams) {
               initBoundParamsArray();
          }
          BoundParam newParam = new BoundParam(binValue, dataType, bindType,
                                    precision, scale, isCriteria, tableName, columnName);

          return addBoundParam(newParam);
     }

     public BoundParam getBoundParam(int paramNum)
     {
          // An index outside 0 to size - 1 yields null rather than an exception.
          if (paramNum < 0 || paramNum >= size) {
               return null;
          }

          return (BoundParam)(params.elementAt(paramNum));
     }

     public void setBoundParamValue(int paramNum, String newValue)
     {
          // The index must be from 0 to size() - 1; otherwise getBoundParam returns null and the
          // call on it throws NullPointerException. The three getters below follow the same rule.
          BoundParam param = getBoundParam(paramNum);
          param.setValue(newValue);
     }

     public String getBoundParamValue(int paramNum)
     {
          BoundParam param = getBoundParam(paramNum);
          return param.getValue();
     }

     public int getBoundParamDataType(int paramNum)
     {
          BoundParam param = getBoundParam(paramNum);
          return param.getDataType();
     }

     public int getBoundParamBindType(int paramNum)
     {
          BoundParam param = getBoundParam(paramNum);
          return param.getBindType();
     }

     public void clearBoundParamArray()
     {
          //init the vector
          params = new Vector();

          size = 0;
     }

}
