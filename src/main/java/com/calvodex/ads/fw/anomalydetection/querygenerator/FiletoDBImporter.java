/*
 * Formats JSON rows into delimited text lines and hands them to per-table NoSqlWriterObject
 * writers for bulk loading. The constructor takes the field delimiter and hex prefix from the
 * factory's current query generator, so lines match what that database's loader expects.
 * generalRiskDumperInit must run before generalRiskWriteInfo or generalRiskDataToDB, because it
 * creates the writer and the index-ordered column list they use. Each write turns one JSON object
 * into one line, and generalRiskDataToDB then asks the writer to load what it collected.
 */
package com.calvodex.ads.fw.anomalydetection.querygenerator;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.calvodex.ads.fw.anomalydetection.util.LogWriter;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FiletoDBImporter implements Cloneable
{
	public static final int MAX_BATCH_DUMP_COUNT = 5000;
	
	private final String delimiter;
	private final String hexPrepender;
	private final QueryGenerator queryGenerator;
	
	protected NoSqlWriterObject userTableDumper;
	protected NoSqlWriterObject uniqueUserTableDumper;
	protected NoSqlWriterObject userTempTableDumper;
	
	protected NoSqlWriterObject generalRiskDumper;
	
	private boolean isBatchEnabled;
	
	private JSONArray generalRiskCols;
	
	public FiletoDBImporter()
	{
		this.queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		this.delimiter = this.queryGenerator.getFieldDelimiter();
		this.hexPrepender = this.queryGenerator.getHexPrepender();
	}
	
	@Override
	public FiletoDBImporter clone()
	{
		try
		{
			// super.clone is shallow, so only the three user-table writers get their own copies.
			// generalRiskDumper, generalRiskCols and the generator are shared with the original.
			// If any of the three writers is null, the copy fails and null is returned.
			FiletoDBImporter filetoDBImporter = (FiletoDBImporter)super.clone();

			filetoDBImporter.userTableDumper = (NoSqlWriterObject)this.userTableDumper.clone();
			filetoDBImporter.uniqueUserTableDumper = (NoSqlWriterObject)this.uniqueUserTableDumper.clone();
			filetoDBImporter.userTempTableDumper = (NoSqlWriterObject)this.userTempTableDumper.clone();

			return filetoDBImporter;
		}
		catch(Exception e)
		{
			LogWriter.BATCH_DUMP_LOGGER.severe("Exception while FiletoDBImportar clone, StackTrace : "+LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	/***General Risk****/
	public void generalRiskDumperInit(String tableName)
	{
		this.generalRiskDumper = new NoSqlWriterObject(tableName);
		this.generalRiskCols = getTableColumnsByIndex(tableName);
	}
	
	private JSONArray getTableColumnsByIndex(String tableName)
	{
		try
		{
			TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
			// An unknown table yields null columns, so later general-risk writes fail and return
			// false.
			if(td == null)
			{
				return null;
			}
			JSONArray columns = new JSONArray();
			List<String> cols = td.getColumnNames();

			for(String col : cols)
			{
				// Each name is put at its table column index, and org.json pads any gaps with
				// JSONObject.NULL.
				columns.put(td.getColumnIndex(col),col);
			}

			return columns;
		}
		catch(Exception e)
		{
            LogWriter.BATCH_DUMP_LOGGER.severe("Exception in getTableColumnsbyIndex, StackTrace : "+LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	private Boolean writeAttrInfo(NoSqlWriterObject writerObject,JSONArray columns,JSONObject colsData)
	{
		try
		{
			String data ="";
			int noOfCols = columns.length();
			// Slot 0 is skipped and delimiters go only between values. For columns [null,"A","B"]
			// with {"A":1,"B":2} and delimiter "|**|", the line is "1|**|2". A key missing from
			// colsData throws, and the method returns false.
			for(int i=1;i<noOfCols;i++)
			{
				data = data+colsData.get(columns.get(i).toString());
				if((i+1)<noOfCols)
				{
					data = data+delimiter;
				}
			}
			writerObject.writeData(data,this.isBatchEnabled);
			return true;
		}
		catch(Exception e)
		{
			LogWriter.BATCH_DUMP_LOGGER.severe("BackupUpdater.writeAttrInfo Error while writing to file, StackTrace : "+LogWriter.getStackTrace(e));
		}
		return false;
	}
	
	public Boolean generalRiskWriteInfo(JSONObject riskData)
	{
		try
		{
			return writeAttrInfo(this.generalRiskDumper,this.generalRiskCols,riskData);
		}
		catch(Exception e)
		{
			LogWriter.BATCH_DUMP_LOGGER.severe("Error while forming JSONObject"+e);
		}
		return false;
	}
	
	/**
	 * Throws if generalRiskDumperInit has not been called, because the writer is still null.
	 */
	public void generalRiskDataToDB()
    {
        this.generalRiskDumper.dumpDataBase();
    }
	
	public NoSqlWriterObject getGeneralRiskDumper()
	{
		return this.generalRiskDumper;
	}
	
}
