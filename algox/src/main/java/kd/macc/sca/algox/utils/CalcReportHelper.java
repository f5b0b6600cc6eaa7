/*
 * Creates and updates sca_calcreport rows that track a calculation job. Both initCalcReport
 * variants build a new report from the form model's currency, org, cost account, period and
 * multi-select cost center and manufacturing org values, save it and return its generated id.
 * Callers later pass that id to updateReport, updateCalcRreport, updateCheckRreport or
 * saveCalcReport, which copy time, progress, status and next-page data from a sca_taskrecord row.
 * Check-result counts decide whether the report type is overridden with 3 (check not passed) or 5
 * (check prompts).
 */
package kd.macc.sca.algox.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 计算作业帮助类
 */
public class CalcReportHelper {

    /**
     * 初始化计算作业
     */
    public static Long initCalcReport(Long taskId,IDataModel model,String taskType,Date calTime){
        DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle(taskId, "sca_taskconfig");
        DynamicObject calcReport = BusinessDataServiceHelper.newDynamicObject("sca_calcreport");
        // The id is generated before saving so it can be returned to the caller without reloading
        // the saved object.
        Long id = DBServiceHelper.genGlobalLongId();
        calcReport.set("id",id);
        // When the task config name equals the localized 期末在产品成本计算 text, the report is named with
        // the localized 期末成本计算 text instead; any other name is copied unchanged.
        String taskname = ResManager.loadKDString("期末在产品成本计算","CalcReportHelper_0",
                "macc-sca-algox", new Object[0]).equals(taskConfig.getString("name"))? ResManager.loadKDString("期末成本计算","CalcReportHelper_1",
                "macc-sca-algox", new Object[0]) :taskConfig.getString("name");
        calcReport.set("taskname",taskname);
        calcReport.set("starttime",calTime);
        calcReport.set("usetime",0);
        // type starts as 2 with zero time and progress; the update methods later overwrite type
        // from the task record status, while reporttype keeps the caller's taskType.
        calcReport.set("type", "2");
        calcReport.set("progress",0);
        calcReport.set("executor", RequestContext.get().getUserId());
        calcReport.set("reporttype",taskType);

        // The model must carry currency, org, costaccount and period values, since each one's
        // primary key is read directly.
        DynamicObject currency = model.getDataEntity().getDynamicObject("currency");
        calcReport.set("currency",currency.getPkValue());
        DynamicObject org = model.getDataEntity().getDynamicObject("org");
        Object pk = org.getPkValue();
        calcReport.set("accountorg",pk);
        DynamicObject costaccount = model.getDataEntity().getDynamicObject("costaccount");
        calcReport.set("costaccount",costaccount.getPkValue());
        DynamicObject period = model.getDataEntity().getDynamicObject("period");
        calcReport.set("period",period.getPkValue());
        // Each multi-select row holds the chosen base data under fbasedataid. The masterid of each
        // choice is collected instead of the row's own id, and those values are what
        // setMulControlVal loads. For example, two selected cost centers give a two-element array
        // of their masterid values.
        DynamicObjectCollection costcenters = (DynamicObjectCollection) model.getValue("costcenter");
        // A null or empty selection leaves the report's field without rows.
        if(costcenters!=null&&costcenters.size()>0) {
            Object[] array=new Object[costcenters.size()];
            for(int i=0;i<costcenters.size();i++) {
                DynamicObject costcenter = costcenters.get(i).getDynamicObject("fbasedataid");
                array[i]= costcenter.getLong("masterid");
            }
            setMulControlVal(calcReport, "costcenter",array);
        }
        DynamicObjectCollection manuorgs = (DynamicObjectCollection) model.getValue("manuorg");
        if(manuorgs!=null&&manuorgs.size()>0) {
            Object[] array=new Object[manuorgs.size()];
            for(int i=0;i<manuorgs.size();i++) {
                DynamicObject manuorg = manuorgs.get(i).getDynamicObject("fbasedataid");
                array[i]=manuorg.getLong("masterid");
            }
            setMulControlVal(calcReport, "manuorg",array);
        }
        SaveServiceHelper.save(new DynamicObject[]{calcReport});
        return id;
    }

    /**
     * Variant that needs no task config and names the report as a legality check: taskType 1 or 4
     * gives the 期末成本计算合法性检查 name, and any other type gives the 完工产品结算合法性检查 name. The remaining
     * fields are filled the same way as in the variant above.
     */
    public static Long initCalcReport(IDataModel model,String taskType,Date calTime){
        DynamicObject calcReport = BusinessDataServiceHelper.newDynamicObject("sca_calcreport");
        Long id = DBServiceHelper.genGlobalLongId();
        calcReport.set("id",id);
        String taskname = null;
        if("1".equals(taskType) || "4".equals(taskType)) {
            taskname = ResManager.loadKDString("期末成本计算合法性检查","CalcReportHelper_2", "macc-sca-algox", new Object[0]);
        }else {
            taskname = ResManager.loadKDString("完工产品结算合法性检查","CalcReportHelper_3", "macc-sca-algox", new Object[0]);
        }
        calcReport.set("taskname",taskname);
        calcReport.set("starttime",calTime);
        calcReport.set("usetime",0);
        calcReport.set("type", "2");
        calcReport.set("progress",0);
        calcReport.set("executor", RequestContext.get().getUserId());
        calcReport.set("reporttype",taskType);

        DynamicObject currency = model.getDataEntity().getDynamicObject("currency");
        calcReport.set("currency",currency.getPkValue());
        DynamicObject org = model.getDataEntity().getDynamicObject("org");
        Object pk = org.getPkValue();
        calcReport.set("accountorg",pk);
        DynamicObject costaccount = model.getDataEntity().getDynamicObject("costaccount");
        calcReport.set("costaccount",costaccount.getPkValue());
        DynamicObject period = model.getDataEntity().getDynamicObject("period");
        calcReport.set("period",period.getPkValue());
        DynamicObjectCollection costcenters = (DynamicObjectCollection) model.getValue("costcenter");
        if(costcenters!=null&&costcenters.size()>0) {
            Object[] array=new Object[costcenters.size()];
            for(int i=0;i<costcenters.size();i++) {
                DynamicObject costcenter = costcenters.get(i).getDynamicObject("fbasedataid");
                array[i]= costcenter.getLong("masterid");
            }
            setMulControlVal(calcReport, "costcenter",array);
        }
        DynamicObjectCollection manuorgs = (DynamicObjectCollection) model.getValue("manuorg");
        if(manuorgs!=null&&manuorgs.size()>0) {
            Object[] array=new Object[manuorgs.size()];
            for(int i=0;i<manuorgs.size();i++) {
                DynamicObject manuorg = manuorgs.get(i).getDynamicObject("fbasedataid");
                array[i]=manuorg.getLong("masterid");
            }
            setMulControlVal(calcReport, "manuorg",array);
        }
        SaveServiceHelper.save(new DynamicObject[]{calcReport});
        return id;
    }

    /**
     * 设置多选基础资料属性值
     */
    private static void setMulControlVal(DynamicObject calcReport, String key, Object[] ids){
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("sca_calcreport");
        MulBasedataProp mulBasedataProp = (MulBasedataProp) mainType.findProperty(key);
        DynamicObjectType  subEntityType = mulBasedataProp.getDynamicCollectionItemPropertyType();
        BasedataProp basedataProp = (BasedataProp) subEntityType.getProperties().get("fbasedataid");
        DynamicObjectCollection rows = (DynamicObjectCollection) mulBasedataProp.getValue(calcReport);
        DynamicObject[] costcentersParam = BusinessDataServiceHelper.load(ids, basedataProp.getDynamicComplexPropertyType());
        for (DynamicObject costcenterParam : costcentersParam) {
            DynamicObject newRow = new DynamicObject(subEntityType);
            rows.add(newRow);
            basedataProp.setValue(newRow, costcenterParam);
        }
    }

    /**
     * 更新计算作业
     */
    public static void updateReport(Long taskReocrdId,Long calcRecordId,Long checkReportId,Long checkNoPassCount,Long checkRemaindCount,Long calcCheckRemaindCount,Long cusmTimeForCheck) {
        // Loads the task record once and applies it to the calculation report, the check report,
        // or both; a report id that CadEmptyUtils treats as empty is skipped. cusmTimeForCheck is
        // used only for the check report.
        DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(taskReocrdId, "sca_taskrecord");
        if(!CadEmptyUtils.isEmpty(calcRecordId)) {
            updateCalcRreport(calcRecordId,taskRecord,checkNoPassCount,checkRemaindCount,calcCheckRemaindCount);
        }
        if(!CadEmptyUtils.isEmpty(checkReportId)) {
            updateCheckRreport(checkReportId,taskRecord,checkNoPassCount,checkRemaindCount,cusmTimeForCheck);
        }
    }

    /**
     * Copies usetime, progress and status from the task record, then overrides the type only when
     * the status is 2. A positive no-pass count wins and gives type 3; otherwise a positive value
     * in either remind count gives type 5; both cases set progress to 100. For example, status 2
     * with counts 0, 1, 0 ends as type 5 at progress 100. The counts are unboxed in that branch,
     * so they must not be null when the status is 2.
     */
    public static void updateCalcRreport(Long calcReportId,DynamicObject taskRecord,Long checkNoPassCount,Long checkRemaindCount,Long calcCheckRemaindCount) {
        DynamicObject calcReport = BusinessDataServiceHelper.loadSingle(calcReportId, "sca_calcreport");

        calcReport.set("usetime",taskRecord.get("time"));
        calcReport.set("progress",taskRecord.get("progress"));

        calcReport.set("type",taskRecord.get("status"));

        if("2".equals(taskRecord.get("status"))) {
            if(checkNoPassCount>0) {
                //如果合法性检查不通过
                calcReport.set("type","3");
                calcReport.set("progress",100);
            }else if(checkRemaindCount>0||calcCheckRemaindCount>0) {
                //如果合法性检查提示
                calcReport.set("type","5");
                calcReport.set("progress",100);
            }
        }

        calcReport.set("nextpagepara",taskRecord.get("nextpagepara"));



        SaveServiceHelper.save(new DynamicObject[]{calcReport});
    }

    /**
     * Unlike updateCalcRreport, the count checks here apply whatever the status, and only
     * checkRemaindCount can give type 5. Progress is always set to 100, and usetime comes from the
     * caller rather than the task record. The object is written with update instead of save, and
     * both counts are unboxed on every call.
     */
    public static void updateCheckRreport(Long calcReportId,DynamicObject taskRecord,Long checkNoPassCount,Long checkRemaindCount,Long time) {
        DynamicObject calcReport = BusinessDataServiceHelper.loadSingle(calcReportId, "sca_calcreport");

        calcReport.set("type",taskRecord.get("status"));
        calcReport.set("nextpagepara",taskRecord.get("nextpagepara"));
        if(checkNoPassCount>0) {
            //如果合法性检查不通过
            calcReport.set("type","3");
        }else if(checkRemaindCount>0) {
            //如果合法性检查提示
            calcReport.set("type","5");
        }
        calcReport.set("progress",100);
        calcReport.set("usetime",time);
        SaveServiceHelper.update(new DynamicObject[]{calcReport});
    }


    /**
     * 保存计算作业
     */
    public static void saveCalcReport(Long calcReportId,DynamicObject taskRecord) {
        DynamicObject calcReport = BusinessDataServiceHelper.loadSingle(calcReportId, "sca_calcreport");

        calcReport.set("usetime",taskRecord.get("time"));
        calcReport.set("progress",taskRecord.get("progress"));
        calcReport.set("type",taskRecord.get("status"));

        calcReport.set("nextpagepara",taskRecord.get("nextpagepara"));

        DynamicObjectCollection report_entrys = calcReport.getDynamicObjectCollection("entryentity");
        // Clearing first keeps the report rows one-to-one with the task record entries, so
        // repeated saves do not pile up rows.
        report_entrys.clear();

        DynamicObjectCollection taskRecord_entrys = taskRecord.getDynamicObjectCollection("entryentity");
        for (DynamicObject tr_en:taskRecord_entrys) {
            DynamicObject rp_en = report_entrys.addNew();
            rp_en.set("id",tr_en.getLong("id"));
            rp_en.set("detailconfig",tr_en.getPkValue());
            rp_en.set("detailstep",tr_en.getString("subname"));
            rp_en.set("subnextentity",tr_en.getString("subnextentity"));
            rp_en.set("dtstatus",tr_en.get("substatus"));
            rp_en.set("cnsmtime",tr_en.get("subtime"));

            rp_en.set("subparam",tr_en.get("subparam"));
            rp_en.set("detail",tr_en.get("detail"));
            rp_en.set("substarttime",tr_en.get("substarttime"));

            // 状态为3或7的步骤记录错误日志
            if(tr_en.getString("substatus").equals("3")
                    ||tr_en.getString("substatus").equals("7")) {
                rp_en.set("errlog",tr_en.get("detail"));
            }
        }

        SaveServiceHelper.save(new DynamicObject[]{calcReport});
    }


}
