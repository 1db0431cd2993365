package com.calvodex.ads.fw.anomalydetection.querygenerator;

import java.util.List;

/**
 * Database-specific SQL and bulk-load format. The factory picks one implementation for the
 * configured database.
 */
public interface QueryGenerator
{
    /**
     * The PostgreSQL implementation reads att1 to att3 as delimiter, enclose character and escape
     * character.
     */
    public Boolean loadDataQuery(final String tableName, final String columnOrder, final String filePath, final String att1, final String att2, final String att3);

    public Boolean dumpData(final String query);

    public String getFieldDelimiter();

    public String getFileEncoding();

    public String getUpdateQuery(final String tableName, final String selectColumnList, final List<String> columnList, final String fromTableList, final String whereCondition);

    public String getDBSpecificColumnName(final String columnName);

    public String getHexPrepender();

    public String escapeImportString(final String importString);
    
    public String getBooleanValue(final Boolean value);
}
