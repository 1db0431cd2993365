/*
 * Stages rows for one table in a text file under the server's dbdata directory, then bulk-loads
 * that file through the configured query generator. writeData opens a timestamped file on first
 * use. It either prints each line at once or, in batch mode, adds it to an in-memory buffer that
 * writeToFile later prints in one go. dumpDataBase closes the file, passes its path to the
 * generator's loadDataQuery and deletes the file only when the load succeeds; the next writeData
 * then opens a fresh file. Failures are logged rather than thrown.
 */
package com.calvodex.ads.fw.anomalydetection.querygenerator;

import com.calvodex.ads.fw.anomalydetection.util.LogWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

public class NoSqlWriterObject implements Cloneable {
    /**
     * Resolved once when the class loads and shared by every instance.
     */
    private static String dbDataDirectory;
    /**
     * A line written directly counts as one, and a whole batch printed by writeToFile also counts
     * as one. The count is reset when a new file is created and after a successful load.
     */
    public int noOfRecords;
    private FileOutputStream fStream = null;
    private PrintWriter writer = null;
    private String fileName = null;
    private String tableName = null;
    /**
     * Batch buffer holding lines, each already ending in its separator, until writeToFile prints
     * them.
     */
    private String data = "";
    private String columnOrder = null;

    static {
    	NoSqlWriterObject.dbDataDirectory = System.getProperty("server.home") + File.separator + "dbdata";
        final File dir = new File(NoSqlWriterObject.dbDataDirectory);
        if (!dir.exists()) {
            // mkdir creates only the last directory level, so the server.home directory must
            // already exist.
            dir.mkdir();
        }
    }

    public NoSqlWriterObject(final String tableName) {
        this.tableName = tableName;
    }

    public NoSqlWriterObject(final String tableName, final String columnOrder) {
        this.tableName = tableName;
        this.columnOrder = columnOrder;
    }

    @Override
    public Object clone() {
        try {
            // Object.clone copies fields shallowly, so the clone shares this instance's open
            // writer and stream.
            return super.clone();
        }
        catch (final Exception e) {
            LogWriter.BATCH_DUMP_LOGGER.severe("Exception in NoSQLWriterObject clone, StackTrace : " + LogWriter.getStackTrace(e));
            return null;
        }
    }

    private void createFile() {
        try {
            // For table "events" this gives dbdata/events_<current millis>.txt, so a file reopened
            // after a failed load gets a different name from the one left on disk.
            this.fileName = NoSqlWriterObject.dbDataDirectory + File.separator + this.tableName + "_" + System.currentTimeMillis() + ".txt";
            this.fStream = new FileOutputStream(this.fileName, true);
            final OutputStreamWriter oStreamWriter = new OutputStreamWriter(this.fStream, QueryGeneratorFactory.getInstance().getQueryGenerator().getFileEncoding());
            // Autoflush is off, so rows may stay buffered until closeFile flushes them.
            this.writer = new PrintWriter(oStreamWriter, false);
            this.noOfRecords = 0;
        }
        catch (final FileNotFoundException e) {
            LogWriter.BATCH_DUMP_LOGGER.severe("Exception, NoSqlWriterObject.createFile FileNotFound " + this.fileName + "\n" + LogWriter.getStackTrace(e));
        }
        catch (final UnsupportedEncodingException e) {
            LogWriter.BATCH_DUMP_LOGGER.severe("Exception, NoSqlWriterObject.createFile UnsupportedEncoding " + this.fileName + "\n" + LogWriter.getStackTrace(e));
        }
        catch (final Exception e) {
            LogWriter.BATCH_DUMP_LOGGER.severe("Exception, NoSqlWriterObject.createFile " + this.fileName + "\n" + e + LogWriter.getStackTrace(e));
        }
    }

    public synchronized void writeData(String info, final Boolean isBatch) {
        try {
            if (info != null) {
                if (this.writer == null) {
                    this.createFile();
                }
                // Every record ends with the platform line separator, so the loader sees one row
                // per line.
                info += System.lineSeparator();
                // isBatch is unboxed here and must not be null. For example, batch calls with "a"
                // and then "b" leave data as "a"+sep+"b"+sep, and noOfRecords is unchanged.
                if (isBatch) {
                    this.data += info;
                }
                else {
                    this.writer.print(info);
                    ++this.noOfRecords;
                }
            }
        }
        catch (final Exception e) {
            LogWriter.BATCH_DUMP_LOGGER.severe("Excpetion, NoSqlWriterObject.writeData " + this.fileName + "\n" + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Prints the whole batch buffer at once and then clears it; the file must already have been
     * opened by writeData. Unlike writeData, this method is not synchronized.
     */
    public void writeToFile() {
        try {
            this.writer.print(this.data);
            ++this.noOfRecords;
            this.data = "";
        }
        catch (final Exception e) {
            LogWriter.BATCH_DUMP_LOGGER.severe("Exception, NoSqlWriterObject.writeData " + this.fileName + "\n" + LogWriter.getStackTrace(e));
        }
    }

    private void closeFile() {
        try {
            if (this.writer != null) {
                this.writer.flush();
                this.writer.close();
                this.writer = null;
            }
        }
        catch (final Exception e) {
            LogWriter.BATCH_DUMP_LOGGER.severe("Exception, NoSqlWriterObject.closeFile " + this.fileName + "\n" + LogWriter.getStackTrace(e));
        }
    }

    public void dumpDataBase() {
        try {
            // Nothing has been written since the last load, so there is no file to load.
            if (this.writer == null) {
                return;
            }
            // Closing first flushes the buffered rows and sets writer to null, so a later
            // writeData starts a new file.
            this.closeFile();
            final File tmpFile = new File(this.fileName);
            String filePath = tmpFile.getCanonicalPath();

            // Backslash separators become forward slashes before the path is handed to the loader.
            filePath = filePath.replace('\\', '/');


            final QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
            // The generator's getFieldDelimiter, which the rows were written with. No enclose or
            // escape character is passed.
            final Boolean isSuccess = queryGen.loadDataQuery(this.tableName, this.columnOrder, filePath, queryGen.getFieldDelimiter(), null, null);
            if (isSuccess) {
                // The file is removed only after a successful load. On failure it stays on disk,
                // and fileName keeps naming it until the next createFile.
                this.deleteFile();
                this.noOfRecords = 0;
            }
            else {
                LogWriter.BATCH_DUMP_LOGGER.severe("NoSqlWriterObject.dumpDatabase ERROR IN COMMIT : " + this.fileName);
            }
        }
        catch (final IOException e) {
            LogWriter.BATCH_DUMP_LOGGER.severe("Exception, NoSqlWriterObject.dumpDatabase IOExcep " + this.fileName + "\n" + LogWriter.getStackTrace(e));
        }
        catch (final Exception e) {
            LogWriter.BATCH_DUMP_LOGGER.severe("Exception, NoSqlWriterObject.dumpDatabase " + this.fileName + "\n" + LogWriter.getStackTrace(e));
        }
    }

    private void deleteFile() {
        try {
            if (this.fileName != null) {
                // File.delete reports failure by returning false rather than throwing; the result
                // is only logged.
                final boolean result = new File(this.fileName).delete();
                LogWriter.BATCH_DUMP_LOGGER.info("NoSqlWriterObject.deleteFile fileName->" + this.fileName + " result->" + result + "\n");
            }
        }
        catch (final Exception e) {
            LogWriter.BATCH_DUMP_LOGGER.severe("Exception, NoSqlWriterObject.deleteFile " + this.fileName + "\n" + LogWriter.getStackTrace(e));
        }
    }
}
