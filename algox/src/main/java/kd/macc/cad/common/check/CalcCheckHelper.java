package kd.macc.cad.common.check;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Builds the check items of a run from their configuration in cad_calccheckitem: each enabled
 * row of the calculation type and application names the class that checks and its level.
 */
public class CalcCheckHelper {

    /**
     * @param context    the run's check context, shared by all items
     * @param checkItems the ids of the items chosen for the run; empty means every enabled item
     * @param calType    the calculation type the items are configured for
     * @param appNum     the application the items belong to
     * @return the items in the order of their numbers, each ready to execute()
     */
    public static List<AbstractCalcCheckAction> getCheckActionList(CalcCheckContext context, List<Long> checkItems,
            String calType, String appNum) {
        QFilter filter = new QFilter("calctype", "=", calType);
        filter.and("appnum", "=", appNum);
        filter.and("enable", "=", true);
        // A null or empty list adds no id filter, so every enabled item of the calculation type
        // and application is built.
        if (checkItems != null && !checkItems.isEmpty()) {
            filter.and("id", "in", checkItems);
        }
        // Sorting by number fixes the order of the returned list.
        DynamicObjectCollection items = QueryServiceHelper.query("cad_calccheckitem",
                "id,name,checkclass,checklevel", filter.toArray(), "number");
        List<AbstractCalcCheckAction> actions = new ArrayList<>(items.size());
        for (DynamicObject item : items) {
            // Trimming lets a class name saved with surrounding spaces still load.
            String className = item.getString("checkclass").trim();
            AbstractCalcCheckAction action;
            try {
                // The class needs an accessible no-argument constructor; a missing class, a
                // missing constructor and a class that is not a check action all end in the same
                // business exception.
                action = (AbstractCalcCheckAction) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new KDBizException("check item " + item.getLong("id") + ": no check class " + className);
            }
            action.setContext(context);
            // Only single-item actions get the item's id, name and level; any other action gets
            // just the context.
            if (action instanceof AbstractSingleCalcCheckAction) {
                SingleCalcCheckContext single = ((AbstractSingleCalcCheckAction) action).getSingleCheckContext();
                single.setCheckItemId(item.getLong("id"));
                single.setCheckItemName(item.getString("name"));
                // A blank configured level keeps the default "0", so such an item counts as
                // failed, not reminding, when it does not pass.
                if (!item.getString("checklevel").trim().isEmpty()) {
                    single.setCheckLevel(item.getString("checklevel").trim());
                }
            }
            actions.add(action);
        }
        return actions;
    }
}
