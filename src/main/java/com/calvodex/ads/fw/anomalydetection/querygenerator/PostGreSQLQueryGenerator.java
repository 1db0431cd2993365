/*
 * Loads a staged file into PostgreSQL by building a COPY ... FROM stdin command and passing the
 * file's contents to it. Also supplies the tab delimiter, the encoding and the literal formats
 * that staged rows use.
 */
package com.calvodex.ads.fw.anomalydetection.querygenerator;

import com.calvodex.ads.fw.anomalydetection.util.LogWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;

public class PostGreSQLQueryGenerator extends AbstractBaseQueryGenerator
{
    @Override
    public Boolean loadDataQuery(final String tableName, final String columnOrder, final String filePath, final String delimiter, final String encloseChar, final String escapeChar) {
        final StringBuilder loadDataBuffer = new StringBuilder();
        loadDataBuffer.append("COPY ").append(tableName);
        if (columnOrder != null) {
            loadDataBuffer.append(" (" + columnOrder + ")");
        }
        loadDataBuffer.append(" FROM stdin");
        // With a null delimiter no format options are added, leaving a bare COPY ... FROM stdin.
        // With what NoSqlWriterObject passes (tab, no quote or escape), table "events" and columns
        // "a,b" give COPY events (a,b) FROM stdin WITH CSV DELIMITER '<tab>' NULL '\N'.
        if (delimiter != null) {
            loadDataBuffer.append(" WITH CSV DELIMITER '").append(delimiter).append("'");
            if (encloseChar != null && encloseChar.equals("'")) {
                loadDataBuffer.append(" QUOTE ''").append(encloseChar).append("'");
            }
            if (escapeChar != null)
            {
                loadDataBuffer.append(" ESCAPE '").append(escapeChar).append("'");
            }
            // A field written as \N is loaded as SQL NULL.
            loadDataBuffer.append(" NULL '\\N' ");
        }
        try {
            final Reader input = new BufferedReader(new FileReader(new File(filePath)));
            // The command and an open reader on the file go to dumpPostgresData, whose result is
            // returned; any exception yields false instead.
            final boolean result = dumpPostgresData(loadDataBuffer.toString(), input);
            input.close();
            return result;
        }
        catch (final Exception e) {
            LogWriter.BATCH_DUMP_LOGGER.severe("Exception in loadDataQuery - PostGreSQLQueryGenerator StackTrace : " + LogWriter.getStackTrace(e));
            return false;
        }
    }

    @Override
    public String getFieldDelimiter() {
		return "\t";
    }

    @Override
    public String getFileEncoding() {
		return System.getProperty("file.encoding");
    }

    @Override
    public String getHexPrepender() {
		return "\\x";
    }

    @Override
    public String escapeImportString(final String importString)
    {
        // Standard CSV quoting: a"b becomes "a""b".
        return "\"" + importString.replace("\"", "\"\"") + "\"";
    }

    @Override
    public String getBooleanValue(final Boolean value) {
        // Yields "true" or "false"; value must not be null.
        return value.toString();
    }
}
