package kd.macc.sca.algox.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Launcher;

/**
 * The README's start example: the task record (finished, status "2") is copied into the calculation report,
 * and one failed check turns the report's type into "3" at progress 100.
 */
class CalcReportHelperTest {

    @Test
    void updateReportCopiesTheTaskRecordAndMarksFailedChecks() throws Throwable {
        Launcher.run(Paths.get(CalcReportHelperTest.class.getResource("/calcreport/updatereport.json").toURI()).toString());
        DynamicObject report = BusinessDataServiceHelper.loadSingle(9101L, "sca_calcreport");
        // Type "3" comes from the one failed check, as the class comment states.
        assertEquals("3", report.getString("type"));
        assertEquals(100, report.getInt("progress"));
        assertEquals(42L, report.getLong("usetime"));
        // nextpagepara holds only the report id, as JSON.
        assertEquals("{\"calcReportId\":9101}", report.getString("nextpagepara"));
    }
}
