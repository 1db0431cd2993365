/*
 * Checks that GeneralUtil.updateSystemParams inserts a parameter the first time and overwrites it
 * the second time, and that both forms of getSysParams see the current value. An unknown name
 * reads as an empty string when asked for on its own, and the map form leaves it out. removeParam
 * deletes the test's row afterwards.
 */
package com.calvodex.ads.fw.anomalydetection.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GeneralUtilSystemParamsTest {

    private static final String NAME = "T3_TEST_PARAM";

    @AfterEach
    void removeParam() throws Exception {
        DeleteQuery delete = new DeleteQueryImpl("FwAnomalyDetectionSystemParams");
        delete.setCriteria(new Criteria(Column.getColumn("FwAnomalyDetectionSystemParams", "PARAM_NAME"), NAME, QueryConstants.EQUAL));
        CommonUtil.getPersistence().delete(delete);
    }

    @Test
    void updateInsertsThenOverwritesAndBothReadsSeeIt() {
        GeneralUtil.updateSystemParams(NAME, "first");
        assertEquals("first", GeneralUtil.getSysParams(NAME));

        GeneralUtil.updateSystemParams(NAME, "second");
        assertEquals("second", GeneralUtil.getSysParams(NAME));
        assertEquals("", GeneralUtil.getSysParams("T3_NO_SUCH_PARAM"));

        Map<String, Object> params = GeneralUtil.getSysParams(new String[]{NAME, "WEEKENDS", "T3_NO_SUCH_PARAM"});
        assertEquals("second", params.get(NAME));
        // WEEKENDS is compared with the single-name read rather than with a fixed value, so the
        // check holds whatever value is stored.
        assertEquals(GeneralUtil.getSysParams("WEEKENDS"), params.get("WEEKENDS"));
        assertFalse(params.containsKey("T3_NO_SUCH_PARAM"));
        // Only the two existing names are in the map; the unknown one adds no entry.
        assertEquals(2, params.size());
    }
}
