// Stand-in for the cost accounting base application's (macc/cad) material sub-element service, written for
// this project: every asked material gets the default material sub-element (cad_subelement of type "001"
// marked default) with its element from cad_elementdetail, as {element, subelement}.
package standin.service;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SubElementAndMatService {
    public Map<Long, Long[]> getSubElementByOrg(Long orgId, Collection<Long> materialIds, Object date, Object all) {
        Map<Long, Long[]> result = new HashMap<>();
        QFilter filter = new QFilter("type", "=", "001");
        filter.and("defaultvalue", "=", Boolean.TRUE);
        DynamicObject sub = QueryServiceHelper.queryOne("cad_subelement", "id", filter.toArray());
        if (sub == null || materialIds == null)
            return result;
        long subId = sub.getLong("id");
        DynamicObject detail = QueryServiceHelper.queryOne("cad_elementdetail", "element",
            new QFilter("subelement", "=", subId).toArray());
        Long elementId = detail == null ? 0L : detail.getLong("element");
        for (Long materialId : materialIds)
            result.put(materialId, new Long[] {elementId, subId});
        return result;
    }
}
