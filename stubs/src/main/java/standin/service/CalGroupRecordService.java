// Stand-in for the cost accounting application's (fi/cal) group record service, written for this project:
// getGroupRecordDS reads the group records of the asked cost accounts (the cal_account_grouprecord entries
// in the store, every material: the caller asks with no material set) as the columns type, period, groupid,
// costrecordentryid and material, selects the asked fields over them and caches the data set under the
// returned id (read with Algo.getCacheDataSet).
package standin.service;

import java.util.Map;

import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.DataSetSql;

public class CalGroupRecordService {
    public String getGroupRecordDS(Map<Long, ?> costAccount2MaterialIds, String selectFields) {
        QFilter filter = new QFilter("entryentity.costaccount", "in", costAccount2MaterialIds.keySet());
        String cacheId = String.valueOf(ID.genLongId());
        DataSetSql.CACHE.put(cacheId, QueryServiceHelper.queryDataSet("CalGroupRecordService",
            "cal_account_grouprecord", "entryentity.type type,entryentity.period period,bizgrouprecordid groupid,"
                + "entryentity.costrecordentryid costrecordentryid,entryentity.material material",
            filter.toArray(), null).select(selectFields));
        return cacheId;
    }
}
