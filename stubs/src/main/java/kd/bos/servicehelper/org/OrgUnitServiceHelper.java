// Stand-in for the platform org-unit service, written for this project: the delegation between the views
// of organisations ("10" accounting, "04" production, "05" inventory, ...) is read from the stand-in entity
// bos_org_relation (fromview, fromorg, toview, toorg).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId) {
        return related("toorg", "fromview", fromViewType, "fromorg", orgId, "toview", toViewType);
    }

    /** The flag is accepted as given by the callers; disabled organisations are not modelled here. */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean flag) {
        return getAllToOrg(fromViewType, toViewType, orgId);
    }

    public static List<Long> getFromOrgs(String toViewType, Long toOrgId, String fromViewType, boolean flag) {
        return related("fromorg", "toview", toViewType, "toorg", toOrgId, "fromview", fromViewType);
    }

    private static List<Long> related(String field, String viewField, String view, String orgField, Long orgId,
                                      String otherViewField, String otherView) {
        QFilter filter = new QFilter(viewField, "=", view);
        filter.and(orgField, "=", orgId);
        filter.and(otherViewField, "=", otherView);
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_relation", field, filter.toArray(), field)) {
            ids.add(row.getLong(field));
        }
        return ids;
    }
}
