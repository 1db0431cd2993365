/*
 * Checks that FiletoDBImporter keeps rows written to it in a file under server.home/dbdata named
 * after the table, then copies them into that table and removes the file. The table is rebuilt
 * before the test and dropped after it. The test writes three rows, checks there is one such file,
 * runs the import, and reads the rows back through the persistence layer to compare them. It then
 * checks that no file with the table's prefix is left.
 */
package com.calvodex.ads.fw.anomalydetection.querygenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.anomalydetection.TestReports;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FiletoDBImporterTest {

    private static final String TABLE = "T3ImportTarget";

    @BeforeEach
    void createTable() throws Exception {
        // Dropping first removes a table left over from a run that stopped before its AfterEach.
        dropTable();
        TestReports.execute("CREATE TABLE " + TABLE + " (ID BIGINT PRIMARY KEY, NAME VARCHAR(100), SCORE DOUBLE PRECISION)");
    }

    @AfterEach
    void dropTable() throws Exception {
        TestReports.execute("DROP TABLE IF EXISTS " + TABLE);
    }

    @Test
    void writtenRowsAreCopiedIntoTheTableAndTheFileIsDeleted() throws Exception {
        FiletoDBImporter importer = new FiletoDBImporter();
        importer.generalRiskDumperInit(TABLE);
        for (int id = 1; id <= 3; id++) {
            // The keys are given out of column order, and the comparison below expects each value
            // in the column of the same name; for id 3 the score is 3 / 2.0 = 1.5.
            assertTrue(importer.generalRiskWriteInfo(new JSONObject().put("SCORE", id / 2.0).put("ID", id).put("NAME", "name " + id)));
        }
        // All three writes must share a single file for the table.
        assertEquals(1, dumpFiles().length);

        importer.generalRiskDataToDB();

        Map<Long, String> rows = new TreeMap<>();
        Iterator<Row> iterator = CommonUtil.getPersistence().get(TABLE, null).getRows(TABLE);
        while (iterator.hasNext()) {
            Row row = iterator.next();
            // ID is BIGINT, so its value is read as a Long, which matches the 1L keys of the
            // expected map.
            rows.put((Long) row.get("ID"), row.get("NAME") + "/" + row.get("SCORE"));
        }
        // Scores are compared in their text form, so 2 / 2.0 must read back as "1.0".
        assertEquals(Map.of(1L, "name 1/0.5", 2L, "name 2/1.0", 3L, "name 3/1.5"), rows);
        assertEquals(0, dumpFiles().length);
    }

    private static File[] dumpFiles() {
        File[] files = new File(System.getProperty("server.home"), "dbdata").listFiles((dir, name) -> name.startsWith(TABLE + "_"));
        // listFiles gives null when the folder is missing or cannot be listed; an empty array
        // keeps both length checks working.
        return files == null ? new File[0] : files;
    }
}
