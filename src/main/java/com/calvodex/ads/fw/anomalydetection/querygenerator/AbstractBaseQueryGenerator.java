/*
 * Provides the shared database side of the query generators. It runs a statement on a connection
 * from RelationalAPI, streams a reader into PostgreSQL with COPY, and builds an UPDATE ... FROM
 * statement that merges a temp table into a target table. Each method catches its own exceptions,
 * logs them, and returns false or null instead of throwing. Subclasses supply the format hooks of
 * QueryGenerator and may override dumpData and getDBSpecificColumnName, which the UPDATE builder
 * calls for every column reference.
 */
package com.calvodex.ads.fw.anomalydetection.querygenerator;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.calvodex.ads.fw.anomalydetection.util.LogWriter;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.zoho.cp.LogicalConnection;

import java.io.Reader;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public abstract class AbstractBaseQueryGenerator implements QueryGenerator
{	
	@Override
	public Boolean dumpData(String query)
	{
		// True means the statement ran, even if it affected zero rows. The statement and
		// connection are closed in finally on both paths.
		RelationalAPI relApi = RelationalAPI.getInstance();
		Connection conn = null;
		Statement stmt = null;
		try
		{
			conn = relApi.getConnection();			
			stmt = conn.createStatement();
			int recordCount = stmt.executeUpdate(query);
			LogWriter.BATCH_DUMP_LOGGER.info("BaseQueryGen.dumpData "+query+" >> "+recordCount);
			return true;
		}
		catch(Exception e)
		{
			LogWriter.BATCH_DUMP_LOGGER.info("BaseQueryGen.dumpData "+query);
		    LogWriter.BATCH_DUMP_LOGGER.severe("Exception in dumpData, StackTrace : "+LogWriter.getStackTrace(e));
		}
		finally
		{
			DBUtil.safeClose(null,stmt,conn);
		}
		return false;
	}
	
	public Boolean dumpPostgresData(String query,Reader input)
	{
		RelationalAPI relApi = RelationalAPI.getInstance();
		Connection conn = null;
		Statement stmt = null;
		try
		{
			conn = relApi.getConnection();
			// CopyManager needs the driver's own PostgreSQL connection, so the pooled logical
			// connection is unwrapped. On any other database the cast fails, the exception is
			// caught, and the method returns false.
			BaseConnection pgcon = (BaseConnection)((LogicalConnection)conn).getPhysicalConnection();
			CopyManager mgr = new CopyManager(pgcon);
			// copyIn reads the whole reader, so the query must be a COPY ... FROM STDIN statement.
			// The returned count is only logged.
			long recordCount = mgr.copyIn(query, input);
			LogWriter.BATCH_DUMP_LOGGER.info("BaseQueryGen.dumpPostgresData "+query+" >> "+recordCount);
			return true;
		}
		catch(Exception e)
		{
			LogWriter.BATCH_DUMP_LOGGER.info("BaseQueryGen.dumpPostgresData "+query);
		    LogWriter.BATCH_DUMP_LOGGER.severe("Exception in dumpPostgresData, StackTrace : "+LogWriter.getStackTrace(e));
		}
		finally
		{
			DBUtil.safeClose(null,stmt,conn);
		}
		return false;
	}
	
	@Override
	public String getUpdateQuery(String targetTableName,String tempTableName,List<String> columns,String criteriaField,String objectClass)
	{
		try
		{
			// Column data types come from the temp table's definition, so each listed column must
			// exist there; otherwise colDef is null and the method returns null.
			TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tempTableName);

		 	StringBuilder stringbuild = new StringBuilder();
			stringbuild.append("UPDATE "+targetTableName+" SET ");
			for(int i=0;i<columns.size();i++)
			{
				// This is a substring test on the criteria text: with criteria
				// "A.USER_ID=B.USER_ID", column USER_ID is left out of the SET list.
				if(!criteriaField.contains(columns.get(i)))
				{
					ColumnDefinition colDef = tableDef.getColumnDefinitionByName(columns.get(i));
					String dataType = colDef.getDataType();
					stringbuild.append(getDBSpecificColumnName(columns.get(i))+"=");
					stringbuild.append("CASE WHEN ");
					// Each CASE keeps the target value unless the temp value counts as present.
					// Integers must be >= 0, booleans and doubles must be non-null, and other
					// types must be non-null and not '-'. For example, a BIGINT -1 in the temp
					// table leaves the target value unchanged.
					if(dataType.equalsIgnoreCase("BIGINT") || dataType.equalsIgnoreCase("INTEGER"))
					{
						stringbuild.append(tempTableName+"."+getDBSpecificColumnName(columns.get(i))+">=0 THEN ");
					}
					else if(dataType.equalsIgnoreCase("BOOLEAN") || dataType.equalsIgnoreCase("DOUBLE"))
					{
						stringbuild.append(tempTableName+"."+getDBSpecificColumnName(columns.get(i))+" IS NOT NULL THEN ");
					}
					else
					{
						stringbuild.append("((" + tempTableName + "." + getDBSpecificColumnName(columns.get(i)) + " IS NOT NULL) AND ("
								+ tempTableName + "." + getDBSpecificColumnName(columns.get(i)) + " NOT LIKE '-')) THEN ");
					}

					stringbuild.append(tempTableName+".");
					stringbuild.append(getDBSpecificColumnName(columns.get(i))+" ELSE ");
					stringbuild.append(targetTableName+".");
					stringbuild.append(getDBSpecificColumnName(columns.get(i))+" END,");
				}
			}
			// This swaps the trailing comma of the last assignment for a space. If every column
			// was skipped, there is no comma, lastIndexOf gives -1, replace throws, and the method
			// returns null.
			stringbuild.replace(stringbuild.lastIndexOf(","), stringbuild.length()," ");
			stringbuild.append(" FROM "+tempTableName);
			stringbuild.append(" WHERE ");
			stringbuild.append(criteriaField);
			if(objectClass != null)
			{
			    // Single quotes in the object class are doubled so the value stays one SQL string
			    // literal.
			    stringbuild.append(" AND "+tempTableName+".OBJECT_CLASS = '"+objectClass.replace("'", "''")+"'");
			}
			return stringbuild.toString();
		}
		catch(Exception e)
		{
			LogWriter.BATCH_DUMP_LOGGER.severe("Exception in getUpdateQuery, StackTrace : "+LogWriter.getStackTrace(e));
		}
		return null;
	}

	@Override
	public String getDBSpecificColumnName(String columnName)
	{
		// The default uses column names as given; a subclass can override this to quote or map
		// them.
		return columnName;
	}
}
