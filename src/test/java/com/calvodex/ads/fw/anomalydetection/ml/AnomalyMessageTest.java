/*
 * Checks that MLUtil.getAnomalyMessage fills one placeholder map into the HTML fragment for each
 * anomaly type. Type 1 shows entity, obtained and expected values, and type 2 labels its expected
 * value as a threshold. Type 3 shows the pattern and matched sequence, followed by the expected
 * line when ANOMALY_TYPE is 1 or the rare-pattern sentence when it is 2. Type 4 gives an empty
 * string.
 */
package com.calvodex.ads.fw.anomalydetection.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AnomalyMessageTest {

    @Test
    void messagesFillTheirPlaceholdersForEachState() {
        Map<String, Object> keys = new HashMap<>();
        keys.put("ENTITY_NAME", "alice");
        keys.put("ACTUAL_VALUE", "02:00 - 03:00");
        keys.put("EXPECTED_VALUE", "09:00 - 10:00");
        keys.put("BASE_MODEL_PATTERN", "USER -> HOST");
        keys.put("MATCHED_SEQUENCE", "alice -> db9");
        assertEquals("<b>Entity :</b> alice<br><b>Obtained :</b> 02:00 - 03:00<br><b>Expected :</b> 09:00 - 10:00</p></div>",
                MLUtil.getAnomalyMessage(keys, 1));
        assertEquals("<b>Entity :</b> alice<br><b>Obtained :</b> 02:00 - 03:00<br><b>Threshold :</b> 09:00 - 10:00</p></div>",
                MLUtil.getAnomalyMessage(keys, 2));
        // ANOMALY_TYPE is read only for message type 3, where it chooses between the expected line
        // and the rare-pattern line.
        keys.put("ANOMALY_TYPE", 1);
        assertEquals("<b>Pattern :</b> USER -> HOST<br><b>Obtained :</b> alice -> db9<br><b>Expected :</b> 09:00 - 10:00</p></div>",
                MLUtil.getAnomalyMessage(keys, 3));
        keys.put("ANOMALY_TYPE", 2);
        assertEquals("<b>Pattern :</b> USER -> HOST<br><b>Obtained :</b> alice -> db9<br>This is a rare pattern hence marked as anomaly</p></div>",
                MLUtil.getAnomalyMessage(keys, 3));
        assertEquals("", MLUtil.getAnomalyMessage(keys, 4));
    }
}
