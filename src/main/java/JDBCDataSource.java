/*
 * Wraps one JDBC connection for a native caller. A static step loads the drivers listed in a
 * config file, then each instance connects to a named datasource and runs queries whose parameters
 * come from paramsArray. Result rows and output-parameter values go back to native code through
 * the native setters, keyed by cDataSourcePt. The usual order is initJDBCEnvironment, the
 * constructor, doConnect, then doExecute; search and direct queries are followed by
 * doFetchAllRows, which streams rows, drains remaining results, reads output parameters and closes
 * the statement. lastRefTime and hasErrorLastQuery record the last query's time and outcome so
 * isConnectionAlive can skip its probe.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

public class JDBCDataSource {
	/**
	 * Shared by every instance and read by doConnect and setCharacterSet, so initJDBCEnvironment
	 * must have succeeded before any instance connects.
	 */
	public static ConfigInfo  configInfos		= null;

	/**
	 * Position i in this array is placeholder i+1 for input and output binding, and is parameter
	 * index i when output values are handed to native code.
	 */
	private BoundParamArray paramsArray;
	private Connection	connection 				= null;
	private PreparedStatement stmt 				= null;
	private ResultSet resultSet 				= null;

	private String 		testQuery 				= null;
	/**
	 * Seconds since the epoch, stamped after each doExecute and doExecuteCount; it stays 0 until
	 * the first query, so isConnectionAlive always probes before then.
	 */
	private long 		lastRefTime 			= 0;
	/**
	 * Set only when a query fails with SQLException; other exceptions leave it unchanged.
	 */
	private boolean     hasErrorLastQuery	    = false;

	/**
	 * Opaque pointer handed back unchanged as the first argument of every native setter call.
	 */
	private long		cDataSourcePt;
 
	private String 		DBMSName 				= null;
	private String 		DBMSVersion 			= null;
	/**
	 * These three fields hold -1 until getDBMSInfo fills them; DBMSGrammarSupport stays -1 if the
	 * driver reports none of the three grammar levels.
	 */
	private int 		DBMSIsolationLevel 		= -1;
	private int 		DBMSGrammarSupport 		= -1;
	private int 		DBMSMaxConnection 		= -1;
	private int 		DBMSType 				= 4;
	/**
	 * Charset used to turn character columns and parameters into bytes and back; setCharacterSet
	 * fills it at connect time.
	 */
	private String 		CharacterSet 			= null;

	/**
	 * Last SQL text run; updateOracleLobData parses it for the table name and WHERE clause.
	 */
	private String 		query 					= null;
	/**
	 * Only ever appended to, so messages from repeated init attempts accumulate.
	 */
	private static String errorMessage 			= "";
	
	/**
	 * Column and row numbers passed to these setters are 1-based; parameter indexes passed to the
	 * last two are 0-based.
	 */
	private native void setColumnName(long cDataSourcePointer, int index, String columnName);
	private native void setColumnValue(long cDataSourcePointer, int rowIndex, int columnIndex, int columnType, String value);
	private native void setColumnBinValue(long cDataSourcePointer, int rowIndex, int columnIndex, int columnType, byte[] binValue);
	private native void setNewParameterValue(long cDataSourcePointer, int index, String newValue);
	private native void setNewParameterBinValue(long cDataSourcePointer, int index, byte[] newBinaryValue);

	/**
	 * Returns true only when the config is read and every listed driver class loads and
	 * instantiates. A failing driver does not stop the rest: with three drivers where the second
	 * fails, the first and third still register, errorMessage gains "[msg]\t", and the result is
	 * false. A failure reading the config returns false with its message appended.
	 */
	public static boolean initJDBCEnvironment(String cfgFilePath) {
		try {
			boolean allDriversLoaded = true;
			configInfos = Config.readConfigFile(cfgFilePath);
			Vector driverList = configInfos.getDriverList();
			for (int i = 0; i < driverList.size(); i++) {
				try {
					// Load each JDBC driver listed in the config file
					Class.forName((String)driverList.elementAt(i)).newInstance();
				} catch (Exception ee) {
					errorMessage += "[" + ee.getMessage() + "]\t";
					allDriversLoaded = false;
				}
			}
			return allDriversLoaded;									
		} catch (Exception e) {
			errorMessage += "[" + e.getMessage() + "]";
		}
		return false;
	}

	public static String getInitErrorMessage() {
		return errorMessage;
	}
	/**
	 * Stores the native pointer and creates an empty parameter array; no connection is opened
	 * until doConnect.
	 */
	public JDBCDataSource(long cDataSourcePointer) {
 		connection 				= null;
		stmt 					= null;
		resultSet 				= null;
		paramsArray		        = new BoundParamArray();
		cDataSourcePt	        = cDataSourcePointer;
	}
 
	/**
	 * The URL lookup runs first, so an unknown datasource throws even on an instance that is
	 * already connected. Null credentials become empty strings. getDBMSInfo must run before any
	 * query, because the LOB and output-binding paths dereference DBMSName.
	 */
	public void doConnect(String datasourceName, String username, String password) throws Exception{
 

		String URL =  configInfos.getDatasourceURL(datasourceName);
		if(URL == null) {
			throw new SQLException(datasourceName + ": The URL of the specified datasource is null. Please check your config file.");
		}
		if (connection == null) {
			Properties prop = configInfos.getDatasourceProperties(datasourceName);
			if(username == null) {
				username = "";
			}
			if(password == null) {
				password = "";
			}
			prop.put("user", username);
			prop.put("password", password);
			// DriverManager's login timeout is a JVM-wide setting, so this 10-second limit also
			// applies to other connections made through DriverManager.
			DriverManager.setLoginTimeout(10);
			connection = DriverManager.getConnection(URL, prop);
			getDBMSInfo();
			setCharacterSet(datasourceName);
		}		
	}

	public String getDBMSName(){
		return DBMSName;
	}

	public String getDBMSVersion(){
		return DBMSVersion;
	}

	public int getDBMSIsolationLevel(){
		return DBMSIsolationLevel;
	}

	public int getDBMSGrammarSupport(){
		return DBMSGrammarSupport;
	}

	public int getMaxConnections(){
		return DBMSMaxConnection;
	}
	
	/**
	 * Expects a query whose first row's first column is an integer, such as a COUNT; only that
	 * single value is read. Passing query type 0 keeps the Oracle LOB path out of parameter
	 * binding.
	 */
	public int doExecuteCount(String originalQuery) throws Exception{
		 
		try{
			query = originalQuery;
			stmt = connection.prepareStatement(query);
			bindInputParameters(stmt, 0, false);
			resultSet = stmt.executeQuery();
			resultSet.next();
			int count = resultSet.getInt(1);
			hasErrorLastQuery = false;
			return count;
		}catch(SQLException e){
			hasErrorLastQuery = true;
			throw e;
		}finally{		
			// The finally closes the statement whether or not the count succeeded, so there is
			// nothing left for doFetchAllRows.
			closeSQLResource();
			lastRefTime = System.currentTimeMillis()/1000;
		}
	}
	/**
	 * Type 0 runs executeQuery, types 1 to 3 run executeUpdate, and type 4 runs execute, possibly
	 * as a procedure call. Any other value runs nothing, returns -1 and is still recorded as a
	 * success. The result is -1 for result-producing queries; otherwise it is the update count.
	 * For types 0 and 4 the statement stays open for doFetchAllRows.
	 */
	public int doExecute(String originalQuery, int startRow, int maxRow, int queryType) throws Exception{
 	 	
		int updatedRowCount = -1;
		query = originalQuery;
		try{
			switch(queryType){ 
				case 0:
					updatedRowCount = executeSearchQuery(query, startRow, maxRow, queryType);
					break;
				case 1:
				case 2:
				case 3:
					updatedRowCount = executeUpdateQuery(query, queryType);
					break;
				case 4:
					updatedRowCount = executeDirectQuery(query, startRow, maxRow, queryType);
					break;
			}
			hasErrorLastQuery = false;
			return updatedRowCount; 
		}catch(SQLException se){
			closeSQLResource();
			hasErrorLastQuery = true;
			throw se;
		}catch(Exception e){
			closeSQLResource();
			throw e;
		}finally{
			// Update types produce nothing to fetch, so the statement and parameters are released
			// here rather than in doFetchAllRows.
			if (queryType == 2 ||
				 queryType == 1 || 
				 queryType == 3){
					 closeSQLResource();
					 paramsArray.initBoundParamsArray();
			}
			lastRefTime = System.currentTimeMillis()/1000;
		}
	}

	/**
	 * Does nothing when no connection is open.
	 */
	public void setAutoCommit(boolean autoCommit) throws Exception {
		if (connection != null){ 
			connection.setAutoCommit(autoCommit);
		}
	}

	/**
	 * JDBC commit and rollback throw when auto-commit is on, hence the check in both methods.
	 */
	public void doCommit() throws Exception{
		if (!connection.getAutoCommit())
			connection.commit();
	}

	public void doRollback() throws Exception {
		if (!connection.getAutoCommit())
			connection.rollback();
	}

	/**
	 * Precondition: stmt must still be open from a type 0 or 4 doExecute. Rows of the current
	 * result set are sent first. The loop then skips past any further results until getMoreResults
	 * is false and getUpdateCount is -1. For example, a trailing update count of 3 costs one extra
	 * pass, and the next pass with -1 ends the loop. Output parameters are read after that.
	 */
	public void doFetchAllRows() throws Exception{
		try{
			 retrieveDataFromResultSet(); 
			 if(resultSet != null){
				resultSet.close();
				resultSet = null;
			 }
			 while (true) {
				if(stmt.getMoreResults() == false && stmt.getUpdateCount() == -1) {
					break;
				}
			 }
			 getOutputParameters();
		}finally{
			// Runs even when fetching fails, so the parameters and statement never carry over to
			// the next query.
			paramsArray.initBoundParamsArray(); 	 
			closeSQLResource();	
		}		
	}
	
	/**
	 * Clears the field after closing; when not connected it only clears the field.
	 */
	public void doDisConnect() throws Exception{
		if(connection != null) {
			connection.close();
		}
		connection = null;
	}

	/**
	 * Restores the isolation level captured at connect time by passing it straight to the driver
	 * through the isDefault path.
	 */
	public void clearTransactionConnection()   throws Exception{
		setIsolationLevel(DBMSIsolationLevel, true);
	} 

	/**
	 * Takes 1 or 2 rather than a JDBC constant; any other value changes nothing.
	 */
	public void setTransactionIsolation(int isolationLevel) throws Exception{
		setIsolationLevel(isolationLevel, false);
	} 
	/**
	 * Case-sensitive exact match, scanning the list in order.
	 */
	private boolean isPrimaryKey(String colName, Vector primaryKeyList){
		for (int i = 0; i < primaryKeyList.size(); i++){	
			if (colName.equals(primaryKeyList.elementAt(i))){
				return true;
			}
		}
		return false;
	}
 
	/**
	 * Caches product name, version, default isolation, grammar level and maximum connections. It
	 * then chooses a table for the liveness probe: the first table whose name is not special, or
	 * else the last special one scanned. For tables "1abc" then "orders", the result is "select 1
	 * from orders where 1=0". Only "my table" on SQL Server gives "select 1 from [my table] where
	 * 1=0". The where 1=0 clause returns no rows, so the probe only checks that the table can be
	 * queried.
	 */
	private void getDBMSInfo() throws Exception{
		ResultSet rst = null;
        DatabaseMetaData metaData = connection.getMetaData();
        DBMSName = metaData.getDatabaseProductName();
        DBMSVersion = metaData.getDatabaseProductVersion();  
        DBMSIsolationLevel = metaData.getDefaultTransactionIsolation();
        
        // Levels are checked from highest to lowest: 2 means extended, 1 core, 0 minimum.
        if( metaData.supportsExtendedSQLGrammar() ){
        	DBMSGrammarSupport = 2;
        } else if( metaData.supportsCoreSQLGrammar() ){
        	DBMSGrammarSupport = 1;
        } else if( metaData.supportsMinimumSQLGrammar() ){
        	DBMSGrammarSupport = 0;
        }   
        	
		// JDBC reports 0 here when there is no limit or the limit is unknown.
		DBMSMaxConnection = metaData.getMaxConnections();
        String[] types = {"TABLE"};
        
        // Null catalog and schema with the "%" pattern list every table the driver exposes to this
        // user.
        rst = metaData.getTables(null, null, "%", types);
		String testTable = null;
		boolean isSpecialName = true;
        
        while (rst.next()) {
			testTable = rst.getString(3);		
			if( ! rst.wasNull() && testTable != null){
				if( isTableNameSpecial(testTable) ){
					continue;
				}else{
					isSpecialName = false;
					break;
				}
			}		
        }

        rst.close();

        // With no tables, testQuery stays null and isConnectionAlive trusts any open connection.
        // Special names are bracketed for SQL Server and put in the driver's identifier quotes
        // elsewhere.
        if(testTable != null) {
			if( isSpecialName){
				if(DBMSName.indexOf("SQL Server") != -1){
					testQuery = "select 1 from [" + testTable + "] where 1=0";
				}else{
					String quote = metaData.getIdentifierQuoteString();
					testQuery = "select 1 from " + quote + testTable + quote + " where 1=0";
				}
			}else {
				testQuery = "select 1 from " + testTable + " where 1=0";
			}
		}
 	}

	/**
	 * A name counts as needing quotes when it starts with a digit or contains a space. The name
	 * must be non-empty, because charAt(0) throws on an empty string.
	 */
	boolean isTableNameSpecial(String table){
		String number = "0123456789";
		if(number.indexOf(table.charAt(0)) != -1 ){
			return true;
		}
		if(table.indexOf(" ") != -1) {
			return true;
		}
		return false;
	}

	/**
	 * Uses the configured encoding when present, else ISO-8859-1, which maps each byte 0-255 to
	 * exactly one character so bytes and strings convert one to one.
	 */
	void setCharacterSet(String datasourceName){
		CharacterSet = configInfos.getDatasourceEncoding(datasourceName);
		if (CharacterSet != null){
			return;
		}
 		CharacterSet = "ISO-8859-1";
	}

	/**
	 * setMaxRows counts from the first row of the result, so skipped rows count toward it. With
	 * startRow 11 and maxRow 20, the driver returns at most 20 rows, 10 are skipped, and 10 remain
	 * for doFetchAllRows. A maxRow of 0 or below leaves the row count unlimited.
	 */
	private int executeSearchQuery(String query, int startRow, int maxRow, int queryType) throws Exception{
		int updatedRowCount = -1;
		stmt = connection.prepareStatement(query);
		bindInputParameters(stmt, queryType, false);
		if (maxRow > 0) {
			stmt.setMaxRows(maxRow);
		}
 		resultSet = stmt.executeQuery();
 		setResultSetStartPosition(startRow);
 		return updatedRowCount;
	}

	/**
	 * Query type 2 enables the Oracle LOB locator path during binding; the return value is the
	 * driver's affected-row count.
	 */
	private int executeUpdateQuery(String query, int queryType) throws Exception{
		stmt = connection.prepareStatement(query);
		bindInputParameters(stmt, queryType, false);
		return stmt.executeUpdate();
	}


	/**
	 * Procedure calls are prepared as callable statements because bindOutputParameters casts stmt
	 * to CallableStatement; output-bound parameters therefore require a query that isProcedureCall
	 * accepts.
	 */
	private int executeDirectQuery(String query, int startRow, int maxRow, int queryType) throws Exception{
		int updatedRowCount = -1;
		if (isProcedureCall(query)){
			stmt = connection.prepareCall(query);
		}else{
			stmt = connection.prepareStatement(query);
		}
		bindInputParameters(stmt, queryType, false);
		bindOutputParameters();
		if (maxRow > 0) {
			stmt.setMaxRows(maxRow);
		}
		// execute returns true when the first result is a result set; only then is there anything
		// to position and fetch.
		if (!stmt.execute()) {
        	updatedRowCount = stmt.getUpdateCount();
        } 
        else {
			resultSet = stmt.getResultSet();
			setResultSetStartPosition(startRow);
		}
		return updatedRowCount;
	}

	/**
	 * The first pattern accepts the JDBC escape forms "{call p(?)}" and "{? = call p(?)}", with
	 * any surrounding whitespace and any case of CALL. The second accepts text starting with EXEC
	 * or EXECUTE followed by whitespace, such as "exec p1". DOTALL lets the trailing .+ span line
	 * breaks.
	 */
	private boolean isProcedureCall(String sql){
		if (Pattern.compile("[\\s]*\\{[\\s]*[\\?]?[\\s]*[=]?[\\s]*[cC][aA][lL][lL][\\s]+.+", Pattern.DOTALL).matcher(sql).matches()){
			return true;
		}
		if (Pattern.compile("[\\s]*[eE][xX][eE][cC][uU]?[tT]?[eE]?[\\s]+.+", Pattern.DOTALL).matcher(sql).matches()){
			return true;
		}
		return false;
	}
	
	/**
	 * Advances startRow-1 rows so that the first next() in retrieveDataFromResultSet lands on row
	 * startRow. For startRow 3, two next() calls leave the cursor on row 2. A startRow of 0 or 1
	 * skips nothing, and skipping stops early if rows run out.
	 */
	private void setResultSetStartPosition(int startRow) throws Exception{
 
		for (int i = 1; i < startRow; i++) {
			if (!resultSet.next()){
				break;
			}
		}		
	}
	/**
	 * Sends all column names once, with a null name sent as empty, then every remaining row cell
	 * by cell using 1-based row and column numbers. SQL NULL is always sent as an empty string
	 * through setColumnValue with the column type. Binary, character and LOB values go as bytes;
	 * dates and times go in JDBC string form such as yyyy-mm-dd.
	 */
	private void retrieveDataFromResultSet() throws Exception{	
		if(resultSet == null) {
			return;
		}
		// An empty result returns before any column names are sent, so the native side receives no
		// names at all.
		if (!resultSet.next()) {
			return;	
		}
		
		String columnName = null;
		String value   = "";
		ResultSetMetaData meta = resultSet.getMetaData();
		int colCount = meta.getColumnCount();
		for (int i = 0; i < colCount; i++) {
			columnName = meta.getColumnName(i + 1);
			if (columnName == null){
				setColumnName(cDataSourcePt, i + 1, "");
			}else{
				setColumnName(cDataSourcePt, i + 1, columnName);
			}
		}
		int rowCount = 0;
		// A do-while, because the cursor already sits on the first row from the next() call above.
		do {
			rowCount ++;
			for (int i = 0; i < colCount; i++) {
				int colType = meta.getColumnType(i + 1);
				switch (colType) {
					case Types.BINARY:
					case Types.VARBINARY:
					case Types.LONGVARBINARY: {
						byte[] binValue = resultSet.getBytes(i + 1);
						if(resultSet.wasNull()){
							setColumnValue(cDataSourcePt, rowCount, i + 1, colType, "");	
						}else{
							setColumnBinValue(cDataSourcePt, rowCount, i + 1, colType, binValue);
						}
						} break;

					case Types.TIME: {
						Time theTime = resultSet.getTime(i + 1);
						if(resultSet.wasNull()){
							value = "";	
						}else{
							value = theTime.toString();
						}
						setColumnValue(cDataSourcePt, rowCount, i + 1, colType, value);
						} break;
						
					case Types.TIMESTAMP: {
						Timestamp theTimestamp = resultSet.getTimestamp(i + 1);
						if(resultSet.wasNull()){
							value = "";	
						}else{
							value = theTimestamp.toString();
						}
						setColumnValue(cDataSourcePt, rowCount, i + 1, colType, value);
						} break;
					 
					case Types.DATE: {
						Date theDate = resultSet.getDate(i + 1);
						if(resultSet.wasNull()){
							value = "";	
						}else{
							value = theDate.toString();
						}
						setColumnValue(cDataSourcePt, rowCount, i + 1, colType, value);
						} break;	

					case Types.NUMERIC:
					case Types.DECIMAL:
					case Types.FLOAT:
					case Types.DOUBLE:
						value = resultSet.getString(i + 1);
						if(resultSet.wasNull()){
							value = "";		
						}
						setColumnValue(cDataSourcePt, rowCount, i + 1, colType, value);
						break;
						
					case Types.CHAR:
					case Types.VARCHAR:
					case Types.LONGVARCHAR: {
						value = resultSet.getString(i + 1);
						if(resultSet.wasNull()){
							setColumnValue(cDataSourcePt, rowCount, i + 1, colType, "");	
						}else{
							// Character values are re-encoded with CharacterSet; characters that
							// charset cannot represent become its replacement byte.
							byte[] binValue = value.getBytes(CharacterSet);
							setColumnBinValue(cDataSourcePt, rowCount, i + 1, colType, binValue);
						}
						} break;

					case Types.CLOB: {
						InputStream stream = null;
 						// Oracle CLOBs are read as the whole string (getSubString is 1-based) and
 						// encoded with CharacterSet; other drivers supply raw bytes via
 						// getBinaryStream.
 						if (DBMSName.indexOf("Oracle") != -1) {
							Clob clob = resultSet.getClob(i + 1);
							if (resultSet.wasNull()){
  								setColumnValue(cDataSourcePt, rowCount, i + 1, colType, "");
								// This break leaves only the switch, so the loop moves on to the
								// next column.
								break;
							}
							stream = new ByteArrayInputStream(clob.getSubString(1, (int)clob.length()).getBytes(CharacterSet));
						} else {
							stream = resultSet.getBinaryStream(i + 1);
							if(resultSet.wasNull()) {
  								setColumnValue(cDataSourcePt, rowCount, i + 1, colType, "");
								break;
							}
						}
						ByteArrayOutputStream outStream	= new ByteArrayOutputStream();
						int readed = 0;
						byte[] buffer	= new byte[1024];
						// Copies the stream in 1 KB chunks until read returns -1.
						while ((readed = stream.read(buffer, 0, buffer.length ))!= - 1)	{
							outStream.write(buffer, 0, readed);
						}
						outStream.flush();
   						byte[] binValue = outStream.toByteArray();
						setColumnBinValue(cDataSourcePt, rowCount, i + 1, colType, binValue);
						} break;
						
					// Same null handling and copy loop as CLOB; the only difference is that Oracle
					// BLOBs supply their stream directly, with no charset conversion.
					case Types.BLOB: {
						InputStream stream = null;
						if (DBMSName.indexOf("Oracle") != -1) {
							Blob blob = resultSet.getBlob(i + 1);
							if (resultSet.wasNull()) {
								setColumnValue(cDataSourcePt, rowCount, i + 1, colType, "");
								break;
							}
							stream = blob.getBinaryStream();
						} else {
							stream = resultSet.getBinaryStream(i + 1);
							if (resultSet.wasNull()) {
								setColumnValue(cDataSourcePt, rowCount, i + 1, colType, "");
								break;
							}
						}

						ByteArrayOutputStream outStream	= new ByteArrayOutputStream();
						int readed = 0;
						byte[] buffer	= new byte[1024];
						while ((readed = stream.read(buffer, 0, buffer.length ))!= - 1)	{
							outStream.write(buffer, 0, readed);
						}
						outStream.flush();
						byte[] binValue = outStream.toByteArray();
						setColumnBinValue(cDataSourcePt, rowCount, i + 1, colType, binValue);
						} break;

					// Other types, such as INTEGER or BIT, are sent as the driver's string form.
					default:
						value = resultSet.getString(i + 1);
 						if(resultSet.wasNull()){
							value = "";		
						}
						setColumnValue(cDataSourcePt, rowCount, i + 1, colType, value);
						break;
                           }
                         } 
		} while (resultSet.next());	
	}
 
	/**
	 * With CriteriaOnly set, non-criteria parameters are skipped without using a placeholder. That
	 * suits the Oracle SELECT FOR UPDATE, whose placeholders come only from the WHERE clause. For
	 * [body (non-criteria), id (criteria)], normal binding uses positions 1 and 2, while
	 * criteria-only binding puts id at 1.
	 */
	private void bindInputParameters(PreparedStatement statement, int queryType, boolean CriteriaOnly) throws Exception {
		if(paramsArray == null || paramsArray.size() == 0){
			return;
 		}
		int index = 1;
		for (int i = 0; i < paramsArray.size(); i++) {
			BoundParam param = paramsArray.getBoundParam(i);
			if (CriteriaOnly){
				if (!param.getIsCriteria()) {
					continue;
				}
			}
			// bind type 1 keeps its placeholder position but gets no input value
			if (param.getBindType() == 1){
				index = index + 1;
				continue;
			}
			bindInputParameter(statement, queryType, param, index++);
		}
	}

	/**
	 * Character and default types are decoded from the parameter's bytes with CharacterSet.
	 * Numeric, BIT and temporal types are parsed from getValue(), so malformed text throws. For
	 * BIT, any non-zero integer is true. DATE needs yyyy-[m]m-[d]d, TIME hh:mm:ss, and TIMESTAMP
	 * yyyy-mm-dd hh:mm:ss[.f].
	 */
	private void bindInputParameter(PreparedStatement statement, int queryType, BoundParam param, int index) throws Exception {
		int dataType = param.getDataType();
		String value = param.getValue();
		switch(dataType) {
			case Types.BIT: {
				boolean theBool = (Integer.parseInt(value) != 0);
				statement.setBoolean(index, theBool);
				break;
			}

			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BINARY:
 				statement.setBytes(index, param.getBinValue());
				break;
			
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
				statement.setString(index, new String(param.getBinValue(), CharacterSet)); 
				break;

			case Types.INTEGER:
				statement.setInt(index, Integer.parseInt(value));
				break;

			case Types.DOUBLE:
				statement.setDouble(index, Double.parseDouble(value));
				break;


			case Types.DATE: {
				Date theDate = Date.valueOf(value);
				statement.setDate(index, theDate);
				} break;

			case Types.TIME: {
				Time theTime = Time.valueOf(value);
				statement.setTime(index, theTime);
				} break;
			case Types.TIMESTAMP: {
				Timestamp theTimestamp = Timestamp.valueOf(value);
				statement.setTimestamp(index, theTimestamp);
				} break;
				 
			// On Oracle updates (type 2) of non-criteria values, the bytes are first written
			// through the row's LOB locator; if that is not possible, the bytes are streamed with
			// their exact length.
			case Types.BLOB:{					
 				if (DBMSName.indexOf("Oracle" ) != -1){
					if (queryType == 2 && !param.getIsCriteria()){
						if (updateOracleLobData(statement, index, param, dataType)){
							break;
						}
					}
 				}
				byte[] binValue = param.getBinValue();
				InputStream inStream = new ByteArrayInputStream(binValue);
				statement.setBinaryStream(index, inStream, binValue.length);
				} break;

			// On Oracle, the fallback binds decoded text; other drivers receive the raw bytes as a
			// stream.
			case Types.CLOB: {
				if (DBMSName.indexOf("Oracle") != -1){
					
					if (queryType == 2 && !param.getIsCriteria()){
						if (updateOracleLobData(statement, index, param, dataType)){
							break;
						}
					}
					statement.setString(index, new String(param.getBinValue(), CharacterSet));
				}else{
					byte[] binValue = param.getBinValue();
					InputStream inStream = new ByteArrayInputStream(binValue);
					statement.setBinaryStream(index, inStream, binValue.length);
				}
				} break;

			default:
				statement.setString(index, new String(param.getBinValue(), CharacterSet));
				break; 
		}
	}

	/**
	 * Builds "SELECT col FROM table [WHERE ...] FOR UPDATE" to lock the row and fetch its LOB
	 * locator. It writes the parameter bytes into that locator through the driver's stream method,
	 * found by reflection, then binds the locator to the update. For "UPDATE docs SET body=? WHERE
	 * id=?", the result is "SELECT body FROM docs WHERE id=? FOR UPDATE". Any failure returns
	 * false so the caller binds normally.
	 */
	private boolean updateOracleLobData(PreparedStatement statement, int index, BoundParam param, int dataType) throws Exception{

		PreparedStatement sStmt 	= null;
		ResultSet 	  sRst 		= null;
		OutputStream outStream  = null;
		try {
			String tableName = param.getTableName();
			if(tableName == null || tableName.length() == 0) {
				StringTokenizer tokenizer = new StringTokenizer(query);
				// The table name is the token after a leading UPDATE. An empty query throws
				// NoSuchElementException here, which the catch turns into false.
				if (tokenizer.nextToken().equalsIgnoreCase("update")){
					if (tokenizer.hasMoreTokens()){
						tableName = tokenizer.nextToken();
					}else{
						return false;
					}
				}else{
					return false;
				}
			}
			String sQuery = "SELECT " + param.getColumnName() + " FROM " + tableName; 
			// Only " WHERE " or " where " is searched for, and everything from there to the end of
			// the query becomes the lock query's criteria.
			int criteriaIndex = query.indexOf(" WHERE ");
			if (criteriaIndex == -1){
				criteriaIndex = query.indexOf(" where ");
			}
			if (criteriaIndex != -1){
				sQuery +=  query.substring(criteriaIndex);
			}
			sQuery += " FOR UPDATE";
			sStmt = connection.prepareStatement(sQuery);
			bindInputParameters(sStmt, 0, true);
			sRst = sStmt.executeQuery();
 			if (sRst == null){
				return false;
			}
			// Only the first locked row's LOB is written.
			if (!sRst.next()){
				return false;
			}	
			if (dataType == Types.CLOB){
 				Clob clob = sRst.getClob(1);
				if (clob == null){
 					return false;
				}
				// Reflection keeps the Oracle driver classes out of compile-time dependencies. If
				// the returned LOB is not that class, invoke throws and the method returns false.
				Class target = Class.forName("oracle.sql.CLOB");
				Method mtd = target.getMethod("getAsciiOutputStream");
   				outStream = (OutputStream) mtd.invoke(clob);
 				outStream.write(param.getBinValue());
				outStream.flush();			
				statement.setClob(index, clob);
 			}else  if (dataType == Types.BLOB){
  				Blob blob = sRst.getBlob(1);
					if (blob == null){
 						return false;
					}
 				Class target = Class.forName("oracle.sql.BLOB");
				Method mtd = target.getMethod("getBinaryOutputStream");
  				outStream = (OutputStream) mtd.invoke(blob);
 				outStream.write(param.getBinValue());
				outStream.flush();			
				statement.setBlob(index, blob);
			}
		} catch (Exception e) {
  			return false;
		}finally {
			// Cleanup errors are ignored, so they never hide the true or false result.
			try{
				if (sRst != null){
					sRst.close();
				}
				if (sStmt != null){
					sStmt.close();
				}
				if (outStream != null){
					outStream.close();
				}
			}catch (Exception ee){}
		}
		return true;
	}

	/**
	 * Registers bind types 1 and 2 as output parameters at position i+1. Because non-criteria
	 * binding also gives parameter i the index i+1, input and output positions agree. Any output
	 * parameter on a database named MySQL throws before registration.
	 */
	private void bindOutputParameters() throws Exception {
		if(paramsArray == null || paramsArray.size() == 0) {
			return;
		}
		
		for (int i = 0; i < paramsArray.size(); i++) {
			BoundParam param = paramsArray.getBoundParam(i);
			int bindType = param.getBindType();
			if (bindType == 2 || bindType == 1) {
				if (DBMSName.equalsIgnoreCase("MYSQL")) {
					throw new SQLException("MySQL JDBC Driver doesn't support callable statement");
				}
				int dataType = param.getDataType();
				param.getValue();	
				((CallableStatement)stmt).registerOutParameter(i + 1, dataType);
			}
		}
	}

	/**
	 * Reads each output parameter at position i+1 and hands it to native code at index i. BIT
	 * becomes "1" or "0". An INTEGER that is SQL NULL arrives as "0" because getInt returns 0.
	 * Null DATE, TIME and TIMESTAMP values become empty strings. DOUBLE values are formatted by
	 * DataUtil.setScale using the parameter's scale.
	 */
	private void getOutputParameters() throws Exception { 
		if(paramsArray == null || paramsArray.size() == 0) {
			return;
		}
		String value = null;
		byte[] binValue = null;
		for (int i = 0; i < paramsArray.size(); i++) {
			BoundParam param = paramsArray.getBoundParam(i);
			int dataType = param.getDataType();
			int bindType = param.getBindType();
			if (bindType == 2 || bindType == 1) {
				switch(dataType) {
					case Types.BIT: {
						boolean boolValue = ((CallableStatement)stmt).getBoolean(i + 1);
						value = boolValue ? "1" : "0";
						setNewParameterValue(cDataSourcePt, i, value);
						} break;
					
					case Types.VARBINARY:
					case Types.LONGVARBINARY:
					case Types.BINARY: {
						binValue = ((CallableStatement)stmt).getBytes(i + 1);
						setNewParameterBinValue(cDataSourcePt, i, binValue);
						} break;

					case Types.CHAR:
					case Types.VARCHAR:
					case Types.LONGVARCHAR: {
						// When DBMSType is 2, text is fetched as a String and encoded with the
						// platform default charset; otherwise the driver's raw bytes are passed
						// through.
						if (DBMSType == 2){
							value = ((CallableStatement)stmt).getString(i + 1);
							binValue = value.getBytes();
						}else{
							binValue = ((CallableStatement)stmt).getBytes(i + 1);
						}
						setNewParameterBinValue(cDataSourcePt, i, binValue);
						} break;
		
					case Types.DOUBLE: {
						double doubleValue =   ((CallableStatement)stmt).getDouble(i + 1);
						value = DataUtil.setScale(doubleValue, param.getScale());
						setNewParameterValue(cDataSourcePt, i, value);
						} break;
		
					case Types.INTEGER: {
						int intValue =   ((CallableStatement)stmt).getInt(i + 1);
						value = "" + intValue;
						setNewParameterValue(cDataSourcePt, i, value);
						} break;

					case Types.DATE: { 
						Date theDate = ((CallableStatement)stmt).getDate(i + 1);
						value = (theDate == null) ? "" : theDate.toString();
						setNewParameterValue(cDataSourcePt, i, value);
						} break;
				
					case Types.TIMESTAMP: {
						Timestamp theTimestamp = ((CallableStatement)stmt).getTimestamp(i + 1);
						value = (theTimestamp == null) ? "" : theTimestamp.toString();
						setNewParameterValue(cDataSourcePt, i, value);
						} break;
		
					case Types.TIME: {
						Time theTime = ((CallableStatement)stmt).getTime(i + 1);
						value = (theTime == null) ? "" : theTime.toString();
						setNewParameterValue(cDataSourcePt, i, value);
						} break;
		
					default: {
						value =   ((CallableStatement)stmt).getString(i + 1);
						setNewParameterValue(cDataSourcePt, i, value);
						} break; 
				}
			}
		}		
	}
	
	/**
	 * Does nothing without a connection. Any driver exception is swallowed, so an unsupported
	 * level leaves the isolation as it was. Level 1 maps to read uncommitted; level 2 takes the
	 * first supported of serializable, repeatable read, read committed and read uncommitted.
	 */
	private void setIsolationLevel(int isolationLevel, boolean isDefault)	  throws Exception {
 		if(connection == null) {
			return;
		}
		try {
			// Isolation is never changed when the database reports no transactions as its default.
			if(DBMSIsolationLevel == Connection.TRANSACTION_NONE) {
				return;
			}
			if (isDefault){
				connection.setTransactionIsolation(isolationLevel);
				return;
			}
			DatabaseMetaData meta = connection.getMetaData();
			if(isolationLevel == 1) {
				connection.setTransactionIsolation(Connection.
				TRANSACTION_READ_UNCOMMITTED);
			} else if (isolationLevel == 2) {
				// use the strictest isolation level the database supports
				if( meta.supportsTransactionIsolationLevel(Connection.
				TRANSACTION_SERIALIZABLE) == true ) {
					connection.setTransactionIsolation(Connection.
					TRANSACTION_SERIALIZABLE);
				} else if(meta.supportsTransactionIsolationLevel( Connection.
				TRANSACTION_REPEATABLE_READ) == true ) {
					connection.setTransactionIsolation(Connection.
					TRANSACTION_REPEATABLE_READ);
				} else if( meta.supportsTransactionIsolationLevel( Connection.
				TRANSACTION_READ_COMMITTED) == true ) {  
					connection.setTransactionIsolation(Connection.
					TRANSACTION_READ_COMMITTED);
				} else {
					connection.setTransactionIsolation(Connection.
					TRANSACTION_READ_UNCOMMITTED);
				}
			}
		}catch (Exception e) {}
	}

 	/**
 	 * Closes the result set before its statement and nulls both fields, so a second call does
 	 * nothing.
 	 */
 	private void closeSQLResource() throws Exception {
		if( resultSet != null){
			resultSet.close();
			resultSet = null;
		}
		if( stmt != null ){
			stmt.close();
			stmt = null;
		}
 	}

	/**
	 * With no test table, any open connection counts as alive. For example, a successful query 600
	 * seconds ago returns true without a probe; after 1900 seconds, or after a failed query, the
	 * probe runs, and any exception from it returns false.
	 */
	public boolean isConnectionAlive(){
		if(connection == null) {
			return false;
		}
		if(testQuery == null) {
			return true;
		}
		// skip the test query if the connection was used successfully within the last 30 minutes
		if(	System.currentTimeMillis()/1000 - lastRefTime < 1800 && hasErrorLastQuery == false) {
			return true;
		}	
		try {
			Statement st = connection.createStatement();
			st.executeQuery(testQuery);
			st.close();
		}catch(Exception e){
			return false;
		}
		return true;
	}
}
