/*
 * Database-specific contract for bulk-loading staged files and producing SQL fragments. Callers
 * get an implementation from QueryGeneratorFactory and use getFieldDelimiter and getFileEncoding
 * to write the files that loadDataQuery later reads.
 */
package com.calvodex.ads.fw.anomalydetection.querygenerator;

import java.util.List;

public interface QueryGenerator
{
    public Boolean loadDataQuery(final String tableName, final String columnOrder, final String filePath, final String delimiter, final String encloseChar, final String escapeChar);

    public Boolean dumpData(final String query);

    public String getFieldDelimiter();

    public String getFileEncoding();

    public String getUpdateQuery(final String targetTableName, final String tempTableName, final List<String> columns, final String criteriaField, final String objectClass);

    public String getDBSpecificColumnName(final String columnName);

    public String getHexPrepender();

    public String escapeImportString(final String importString);
    
    public String getBooleanValue(final Boolean value);
}
