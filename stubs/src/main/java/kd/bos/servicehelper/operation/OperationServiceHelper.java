// Stand-in for the platform operation service, written for this project: an operation does to the stored
// bills what its name means (unaudit: bill status back to A; audit: to C; confirm: business status B;
// delete: removes them) and returns a success result with the ids it touched.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operation, String entity, Object[] ids, OperateOption option) {
        String field;
        String value;
        switch (operation) {
            case "unaudit":
                field = "billstatus";
                value = "A";
                break;
            case "audit":
                field = "billstatus";
                value = "C";
                break;
            case "confirm":
                field = "bizstatus";
                value = "B";
                break;
            case "delete":
                field = "id";
                value = null;
                break;
            default:
                throw new KDBizException("operation not supported by the stand-in: " + operation);
        }
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", ids)};
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, field, filters);
        OperationResult result = new OperationResult();
        for (DynamicObject bill : bills) {
            result.getSuccessPkIds().add(bill.getPkValue());
            if (value != null) {
                bill.set(field, value);
            }
        }
        if (value == null) {
            DeleteServiceHelper.delete(entity, filters);
        } else {
            SaveServiceHelper.save(bills);
        }
        return result;
    }
}
