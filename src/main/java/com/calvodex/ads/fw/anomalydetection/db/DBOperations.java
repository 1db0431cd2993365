/*
 * Static helpers for database schema and data work. They clone a table's metadata into a copy
 * whose name carries a suffix, drop tables, check whether a table exists, update a target table
 * from a copy by matching primary keys, and read select results into maps. Table creation,
 * dropping and existence checks made through this class take SCHEMA_LOCK, so they run one at a
 * time. updateDB turns the target's primary key columns into a join condition through
 * getPrimaryColCondition and runs the generated update through executeQuery. Of the public
 * methods, only updateDB and the three-argument createTable pass failures to the caller; the
 * others log them.
 */
package com.calvodex.ads.fw.anomalydetection.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.calvodex.ads.fw.anomalydetection.querygenerator.QueryGenerator;
import com.calvodex.ads.fw.anomalydetection.querygenerator.QueryGeneratorFactory;
import com.calvodex.ads.fw.anomalydetection.util.LogWriter;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBOperations 
{	
	private DBOperations()
	{	
	}
	
	/**
	 * Guards the metadata lookups and DDL calls made by this class. It orders only calls made
	 * through this class, not schema changes made elsewhere.
	 */
	private static final Object SCHEMA_LOCK = new Object();

	/**
	 * Creates a copy of the given table's definition named tableName+suffix, if it does not exist yet.
	 * @param tableName
	 */
	public static void createTable(String tableName,String suffix,List<String> columns,boolean copyIndex,boolean copyFK)
	{
		// Any failure, including a source table whose definition cannot be found, is logged under
		// the name createTempTable and not rethrown. The caller cannot tell whether the copy was
		// made.
		try
		{
			String tempTableName = tableName+suffix;
			// An existing copy is left as it is, even if its columns differ from the ones asked
			// for.
			if(!isTableExists(tempTableName))
			{
				TableDefinition tableDef=MetaDataUtil.getTableDefinitionByName(tableName);
				// A null column list copies every column of the source.
				if(columns==null)
				{
					columns=tableDef.getColumnNames();
				}
				TableDefinition tempTableDef = new TableDefinition();
				tempTableDef.setTableName(tempTableName);
				PrimaryKeyDefinition primaryKeyDef=tableDef.getPrimaryKey();	
				List<String> primaryColumns=primaryKeyDef.getColumnList();
				// The copy's key keeps only the source key columns that are in the copied list.
				// With key (ID, RID) and columns [ID, NAME], the copy's key is ID alone.
				PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
				pkDef.setName(primaryKeyDef.getName()+suffix);
				for(String column:columns)
				{
					ColumnDefinition colDef = tableDef.getColumnDefinitionByName(column);
					ColumnDefinition tempColDef = new ColumnDefinition();
					tempColDef.setColumnName(colDef.getColumnName());
					tempColDef.setDescription(colDef.getDescription());
					tempColDef.setDataType(colDef.getDataType());
					tempColDef.setMaxLength(colDef.getMaxLength());
					tempColDef.setNullable(colDef.isNullable());
					// A generated column gets a generator of its own, named as the source
					// generator plus the suffix.
					if(colDef.getUniqueValueGeneration()!=null)
					{
						UniqueValueGeneration uvg=new UniqueValueGeneration();
						uvg.setGeneratorName(colDef.getUniqueValueGeneration().getGeneratorName()+suffix);
						uvg.setNameColumn(colDef.getColumnName());
						tempColDef.setUniqueValueGeneration(uvg);
					}
					tempTableDef.addColumnDefinition(tempColDef);
					String columnName=colDef.getColumnName();
					if(primaryColumns.contains(columnName))
					{
						pkDef.addColumnName(columnName);
					}
				}
				pkDef.setTableName(tempTableName);
				tempTableDef.setPrimaryKey(pkDef);
				if(copyIndex)
				{
					if(tableDef.getIndexes() != null)
					{
						// Indexes keep their column lists, and index and foreign key names take
						// the suffix, so they differ from the source's names.
						for(IndexDefinition idxdef:tableDef.getIndexes())
						{
							IndexDefinition newidxdef = new IndexDefinition();
							newidxdef.setName(idxdef.getName()+suffix);
							for(String colName:idxdef.getColumns())
							{
								newidxdef.addColumn(colName);
							}
							tempTableDef.addIndex(newidxdef);
						}
					}
				}
				if(copyFK)
				{
					List<ForeignKeyDefinition> fklist=tableDef.getForeignKeyList();
					for(ForeignKeyDefinition fkdef:fklist)
					{
						// Each foreign key is cloned and pointed from the copy to the same master
						// table.
						ForeignKeyDefinition newfkdef= (ForeignKeyDefinition)fkdef.clone();
						newfkdef.setName(fkdef.getName()+suffix);
						newfkdef.setMasterTableName(fkdef.getMasterTableName());
						newfkdef.setSlaveTableName(tempTableName);
						tempTableDef.addForeignKey(newfkdef);
					}
				}
				tempTableDef.setModuleName("Log360Analytics");
				// The copy is created through the locked createTable, with a fixed module name and
				// the table options given here.
				createTable("adsf",tempTableDef,"TYPE=MyISAM");
			}
		} 
		catch(Exception e)
		{
			LogWriter.ANOMALY_DETECTION_LOGGER.severe("createTempTable : "+e+LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Drops the table only when its definition is found. A failed drop is logged, not thrown.
	 */
	public static void dropTempTable(String tableName)
	{
		if(isTableExists(tableName))
		{
			dropTable(tableName);
		}
	}
	
	/**
	 * Updating from the temp table to target table.
	 * 
	 * @param targetTableName
	 * @param tempTableName
	 * @param columns
	 * @throws Exception 
	 */
	public static void updateDB(String targetTableName, String tempTableName, List<String> columns) throws Exception 
	{ 
		try
		{ 
			// Needs a primary key on the target, since the rows of the copy are matched to target
			// rows only through that key.
			String primaryCol = getPrimaryColCondition(targetTableName, tempTableName);
			QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
			String sql = queryGen.getUpdateQuery(targetTableName, tempTableName, columns, primaryCol, null);
			if (sql != null)
			{
				// executeQuery logs and rethrows SQL failures, so they reach the catch below
				// like metadata and query-generation failures.
				executeQuery(sql, tempTableName);
			}
			else
			{
				LogWriter.ANOMALY_DETECTION_LOGGER.info("The update query from Query Generator is null");
			}
		}
		catch (Exception e)
		{
			LogWriter.ANOMALY_DETECTION_LOGGER.severe(""+e+LogWriter.getStackTrace(e));
			// Callers get a plain Exception with no message or cause, so the details exist only in
			// the log.
			throw new Exception(); 
		}
	}
	
	/**
	 * Joins each key column as target.col=temp.col, separated by AND. With target T, copy T_tmp
	 * and key (ID, RID), the result is "T.ID=T_tmp.ID AND T.RID=T_tmp.RID". A key with no columns
	 * gives an empty string.
	 */
	private static String getPrimaryColCondition(String targetTableName,String tempTableName) throws Exception 
	{
		TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(targetTableName);
		PrimaryKeyDefinition primaryKeyDef = tableDef.getPrimaryKey();
		List<String> primaryColumns = primaryKeyDef.getColumnList();
		StringBuilder primaryColCondition=new StringBuilder();
		for(String colName:primaryColumns)
		{
			if(primaryColCondition.length()>0)
			{
				primaryColCondition.append(" AND ");
			}
			primaryColCondition.append(targetTableName).append(".");
			primaryColCondition.append(colName).append("=");
			primaryColCondition.append(tempTableName).append(".");
			primaryColCondition.append(colName);
		}
		return primaryColCondition.toString();
	}
	
	public static void createTable(String moduleName, TableDefinition tableDef, String createTableOptions) throws Exception
	{
		synchronized(SCHEMA_LOCK)
		{
			DataAccess.createTable(moduleName, tableDef, createTableOptions);
		}
	}
	
	public static void dropTable(String tableName)
	{
		synchronized(SCHEMA_LOCK)
		{
			try
			{
				CommonUtil.getPersistence().dropTable(tableName);
			}
			catch(Exception e)
			{
				LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception StackTrace : "+LogWriter.getStackTrace(e));
			}
		}
	}
	
	public static boolean isTableExists(String tableName) 
	{
		// The result starts true and becomes false only when the metadata lookup returns null.
		boolean isExists=true;
		synchronized(SCHEMA_LOCK)
		{
			try
			{
				TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
				if(tableDefinition == null)
				{
					isExists = false;
				}
			}catch(MetaDataException e)
			{
				LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception StackTrace : "+LogWriter.getStackTrace(e));
			}
		}
		return isExists;
	}
	
	/**
	 * Runs an update. A failure is logged with the query and the elapsed milliseconds, then
	 * rethrown, and the statement and connection are always closed.
	 */
	private static void executeQuery(String query,String tableName) throws Exception
	{
		Connection con=null;
		Statement stmt=null;
		long startTime=System.currentTimeMillis();
		try
		{			
			con=RelationalAPI.getInstance().getConnection();  
			stmt=con.createStatement();			
			stmt.executeUpdate(query);
			long timeTaken=System.currentTimeMillis()-startTime;
			// Only updates that take longer than 2000 ms are logged with their time.
			if(timeTaken>2000)
			{
				LogWriter.ANOMALY_DETECTION_LOGGER.info("Time taken for tableName "+tableName+" is : "+timeTaken);
			}
		}
		catch(Exception e)
		{
			LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception in executing query, "+query+" is : "+(System.currentTimeMillis()-startTime));
			LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception StackTrace : "+LogWriter.getStackTrace(e));
			throw e;
		}
		finally
		{
			DBUtil.safeClose(null,stmt, con);
		}
	}

	
	/**
	 * Each row becomes a map from column name to value, read over columns 1 to count, and rows are
	 * listed in result order. On a failure the rows read so far are returned, so an empty list can
	 * mean either no rows or an error.
	 */
	public static List<Map<String, Object>> queryDataAsList(SelectQuery query) {
		Connection conn = null;  
		DataSet dataset=null; 
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {

			conn=RelationalAPI.getInstance().getConnection();
			dataset= RelationalAPI.getInstance().executeQuery(query, conn); 
			int columncount = dataset.getColumnCount();
			while(dataset.next()) {
				Map<String, Object> map = new HashMap<String, Object>();
				for(int i = 1; i <= columncount; i++) {
					map.put(dataset.getColumnName(i), dataset.getValue(i));
				}
				list.add(map);
			}
		} catch (Exception e) {
			LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while execute Query, StackTrace : "+LogWriter.getStackTrace(e));
		}
		finally
		{
			// Closes the dataset and the connection whether or not the read succeeded.
			DBUtil.safeClose(null, dataset, null, null, conn);
		}
		return list;
	}

	/**
	 * Reads the first row only, because the break ends the loop after one pass. No rows or an
	 * error give an empty map.
	 */
	public static Map<String, Object> queryDataAsMap(SelectQuery query) {
		Connection conn = null;  
		DataSet dataset=null; 
		Map<String, Object> map = new HashMap<String, Object>();
		try {

			conn=RelationalAPI.getInstance().getConnection();
			dataset= RelationalAPI.getInstance().executeQuery(query, conn); 
			int columncount = dataset.getColumnCount();
			while(dataset.next()) {
				for(int i = 1; i <= columncount; i++) {
					map.put(dataset.getColumnName(i), dataset.getValue(i));
				}
				break;
			}
		} catch (Exception e) {
			LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while execute Query, StackTrace : "+LogWriter.getStackTrace(e));
		}
		finally
		{
			DBUtil.safeClose(null, dataset, null, null, conn);
		}
		return map;
	}
}
