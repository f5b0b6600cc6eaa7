/*
 * Checks and fills in the input arguments of a difference calculation before later actions use
 * them. doExecute loads the cost account's accounting org, cost type and accounting policy into
 * costAcctObj. It then settles the org, period, currency, check way and the
 * manufacturing-org-to-cost-type map, in that order, on the shared args object. For DiffCalc tasks
 * only, it also loads the default cost element, a debug column filter and the batch sizes and
 * switches that it stores on the task context.
 */
package kd.macc.sca.algox.restore.action;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.sca.algox.utils.CostAccountHelper;
import kd.macc.sca.algox.utils.CostTypeHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.restore.DiffCalcTaskType;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.utils.CurrencyHelper;
import kd.macc.sca.algox.utils.PeriodHelper;
import kd.macc.sca.algox.utils.ScaDebugHelper;

import org.apache.commons.lang3.StringUtils;

public class DiffInitializeAction extends AbstractDiffCalcAction {

    private static final int DEFAULT_BATCH_SIZE = 2000;
    /**
     * Lower bound applied to each of the three batch sizes, so a configured value of 0 or 3
     * becomes 5.
     */
    private static final int BATCH_BATCH_MIN_SIZE = 5;
    private static final String DBPARAM_SCA_DIFF_BATCHSIZE = "scaDiffBatchSize";
    //分摊批次
    private static final String DBPARAM_SCA_DIFF_DIFFALLOCBATCHSIZE = "scaDiffAllocBSize";
    private static final String DBPARAM_SCA_DIFF_DIFFCHECKNOAUD = "scaDiffCheckNoAud";
    private static final String DBPARAM_SCA_DIFF_DIFFCHECK = "scaDiffDataCheck";


    /**
     * Default for both the allocation batch size and the result batch size when their parameters
     * are unset.
     */
    private static final int DEFAULT_CB_BATCH_SIZE = 10000;
    private static final String DBPARAM_SCA_DIFF_COSTOBJSIZE = "sca_diffcostobjsize";

    // 输入参数，需要修改所以用成员变量
    private DiffCalcDataArgs args;
    /**
     * Loaded with only calorg, costtype and calpolicy, and read by checkAndInitOrg and
     * checkAndInitCurrency.
     */
    private DynamicObject costAcctObj;

    @Override
    protected void doExecute(){
        args =this.getContext().getInputArgs();
        // A null id and an id of 0 both count as missing.
        if(args.getCostaccountId()==null|| Long.compare(0L,args.getCostaccountId())==0){
            throw new IllegalArgumentException(ResManager.loadKDString("执行成本计算时，请传入成本账簿参数值。","DiffInitializeAction_0","macc-sca-algox",new Object[0]));
        }else{
            // 加载成本账簿信息
            List<String> selectFields = new ArrayList<>(4);
            selectFields.add("calorg"); // 核算组织
            selectFields.add("costtype");
            selectFields.add("calpolicy");
            // The sub-entity type limits the cached load to the listed fields.
            MainEntityType subCostAcctType = (MainEntityType) EntityMetadataCache.getSubDataEntityType("cal_bd_costaccount", selectFields);
            costAcctObj = BusinessDataServiceHelper.loadSingleFromCache(args.getCostaccountId(), subCostAcctType);
            // 校验&初始化核算组织
            checkAndInitOrg();

            // 校验&初始化成本期间
            checkAndInitPeriod();

            //初始化币别
            checkAndInitCurrency();

            //初始化校验方式
            initCheckWay();

            // 初始化是否分厂核算
            initEnableFactory();

            // The remaining steps run only for a full difference calculation, not for
            // DiffCalcCheck tasks.
            if(this.getContext().getTaskType()==DiffCalcTaskType.DiffCalc){
                // 初始化默认成本要素
                initDefaultElementInfo();

                // 设置是否分厂核算
                initEnableFactory();

                //差异调试信息
                initDebugInfo();

                this.initBatchSize();
            }
        }
    }

    private void initBatchSize(){
        // Each size falls back to its default when the parameter is absent, and is then raised to
        // BATCH_BATCH_MIN_SIZE below.
        int batchSize = CadBgParamUtils.getCadParamForInt(DBPARAM_SCA_DIFF_BATCHSIZE,DEFAULT_BATCH_SIZE);
        int diffAllocSize=CadBgParamUtils.getCadParamForInt(DBPARAM_SCA_DIFF_DIFFALLOCBATCHSIZE,DEFAULT_CB_BATCH_SIZE);
        int diffCalcResultSize=CadBgParamUtils.getCadParamForInt(DBPARAM_SCA_DIFF_COSTOBJSIZE,DEFAULT_CB_BATCH_SIZE);
        String checkNotAudit = CadBgParamUtils.getCadBgParamForString(DBPARAM_SCA_DIFF_DIFFCHECKNOAUD, "true");
        String diffCheck = CadBgParamUtils.getCadBgParamForString(DBPARAM_SCA_DIFF_DIFFCHECK, "false");
        int diffAllocMatSize = CadBgParamUtils.getCadParamForInt("diffAllocMatQuSize",300);
        // Only the exact string "true" turns on batched cost adjustment; any other value leaves
        // the context's setting untouched.
        String diffcostadjbatch = CadBgParamUtils.getCadBgParamForString("diffCostadjBatch", "false");
        this.getContext().setDiffAllocMatQuSize(diffAllocMatSize);
        // The check of unaudited difference bills is on by default; scaDiffCheckNoAud "false"
        // turns it off.
        if("false".equals(checkNotAudit)){

            this.getContext().setDiffCheckNotAudit(false);
        }
        if("true".equals(diffcostadjbatch)){
            this.getContext().setDiffCostadjBatch(true);
        }
        // For example, a configured scaDiffBatchSize of 3 is stored as 5, while 2000 is stored
        // unchanged.
        if (batchSize < BATCH_BATCH_MIN_SIZE) {
            batchSize = BATCH_BATCH_MIN_SIZE;
        }
        this.getContext().setBatchExecuteSize(batchSize);
        if (diffAllocSize < BATCH_BATCH_MIN_SIZE) {
            diffAllocSize = BATCH_BATCH_MIN_SIZE;
        }
        this.getContext().setDiffallocBatchSize(diffAllocSize);
        if (diffCalcResultSize < BATCH_BATCH_MIN_SIZE) {
            diffCalcResultSize = BATCH_BATCH_MIN_SIZE;
        }
        // Only the exact string "true" for scaDiffDataCheck turns the data check on.
        if("true".equals(diffCheck)){
            this.getContext().setDiffCheck(true);
        }
        this.getContext().setDiffCalcResultBatchSize(diffCalcResultSize);
    }

    /**
     * Builds a map from manufacturing org to cost type. With multi-factory accounting there is one
     * entry for each production org that has a cost type. Otherwise there is a single entry keyed
     * 0L. Orgs whose cost type is empty are left out, so the map can be empty.
     */
    private void initEnableFactory(){
        // 判断是否分厂核算
        args.setEnableFactory(CostAccountHelper.isEnableMulFactory(args.getCostaccountId()));
        Map<Long, Long> manuorgToCosttypeMap = Maps.newHashMapWithExpectedSize(10);
        if(args.isEnableFactory()){
            // 需要按生产组织分配
            List<Long> manuOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04",args.getOrgId(),true); // 所有的生产组织
            for(Long manuOrg :manuOrgs){
                Long costtypeId = CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(args.getCostaccountId(),args.getOrgId(),manuOrg);
                if(!CadEmptyUtils.isEmpty(costtypeId)){
                    manuorgToCosttypeMap.put(manuOrg,costtypeId);
                }
            }
        }else{
            Long costtypeId = CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(args.getCostaccountId(),args.getOrgId(),0L);
            if(!CadEmptyUtils.isEmpty(costtypeId)){
                manuorgToCosttypeMap.put(0L,costtypeId);
            }
        }
        args.setManuorgToCosttypeMap(manuorgToCosttypeMap);
    }

    /**
     * Finds the sub-element of type "001" flagged as default and stores the first match. It then
     * stores the element of the first detail row that uses that sub-element. Either id stays unset
     * when nothing is found.
     */
    private void initDefaultElementInfo() {
        QFilter eleFilter = new QFilter("type", "=", "001");
        eleFilter.and("defaultvalue","=",Boolean.TRUE);
        DynamicObject[] dyo = BusinessDataServiceHelper.load("cad_subelement","id", eleFilter.toArray());
        if(dyo.length>0) {
            args.setDefSubElementId(dyo[0].getLong("id"));
            eleFilter = new QFilter("subelement.id", "=",args.getDefSubElementId());
            dyo = BusinessDataServiceHelper.load("cad_elementdetail","element.id", eleFilter.toArray());
            if(dyo.length>0){
                args.setDefElementId(dyo[0].getLong("element.id"));
            }
        }
    }



    /**
     * The debug keyword is read as "column=value": "qty=5" sets column qty and value 5, a string
     * with no "=" is ignored, and "a=b=c" keeps only a and b.
     */
    private void initDebugInfo() {
        if(this.getContext().getTaskType()== DiffCalcTaskType.DiffCalc) {
            String debugString = ScaDebugHelper.getDebugKeyword("sca_differencecalcwizards");
            if(StringUtils.isNotEmpty(debugString)){
                String[] ss =debugString.split("=");
                if(ss.length>1){
                    args.setDebugColName(ss[0]);
                    args.setDebugColValue(ss[1]);
                }
            }
        }
    }

    /**
     * When the account has no org, the caller must pass one. Otherwise an empty caller org is
     * taken from the account, and a different one is rejected. For example, passed 0 with account
     * org 100 gives 100, while passed 200 with account org 100 throws.
     */
    private void checkAndInitOrg() {
        // 加载成本账簿缺省核算组织
        Long calOrgId = costAcctObj == null ? 0L : costAcctObj.getLong("calorg.id");
        if(CadEmptyUtils.isEmpty(calOrgId)) {
            if(args.getOrgId()==null || Long.compare(0L,args.getOrgId())==0){
                throw new IllegalArgumentException(ResManager.loadKDString("执行成本计算时，请传入核算组织参数值。","DiffInitializeAction_1","macc-sca-algox",new Object[0]));
            }
        }else {
            if(CadEmptyUtils.isEmpty(args.getOrgId())){
                args.setOrgId(calOrgId);
            }else{
                if(Long.compare(args.getOrgId(),calOrgId)!=0){
                    throw new IllegalArgumentException(String.format(ResManager.loadKDString("执行成本计算时，传入的核算组织参数值%1$s，和账簿的核算组织%2$s不一致。","DiffInitializeAction_2","macc-sca-algox",new Object[0]), args.getOrgId(),calOrgId));
                }
            }
        }
    }

    /**
     * The current period comes from the system control row for this org and cost account, and it
     * is 0 when no row matches.
     */
    private void checkAndInitPeriod() {
        // 取系统控制表中的当前成本期间
        QFilter qfOrg = new QFilter("org", "=", args.getOrgId());
        QFilter qfCostAccount = new QFilter("entry.costaccount", "=", args.getCostaccountId());
        DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity",
                "id,entry.currentperiod currentperiod", new QFilter[]{qfOrg, qfCostAccount});
        long currentPeriod = 0l;
        if(sysCtrlEntity!=null){
            currentPeriod = sysCtrlEntity.getLong("currentperiod");
        }

        if (CadEmptyUtils.isEmpty(args.getPeriodId())) {
            args.setPeriodId(currentPeriod);
        } else {
            // 如果执行成本传入的期间ID，和当前期间不一致，则以系统控制表为准来确定期间。
            if(currentPeriod!=args.getPeriodId()){
                args.setPeriodId(currentPeriod);
                args.setStartDate(null); // 重算期间开始和结束日期
            }
        }

        // Dates are reloaded only when the start date is null, so a caller who passed the current
        // period with a start date keeps its own dates.
        if(args.getStartDate()==null){
            DynamicObject period = PeriodHelper.getPeriod(args.getPeriodId());
            args.setStartDate(period.getDate("begindate"));
            args.setEndDate(period.getDate("enddate"));
        }
        args.setPrePeriodId(PeriodHelper.getPrePeriodId(args.getPeriodId()));
    }

    /**
     * The currency is taken from the arguments or looked up through the account's accounting
     * policy. The method returns early, leaving the precisions unset, when the policy id is null
     * or 0.
     */
    private void checkAndInitCurrency()  {
        // 加载币别信息
        if (CadEmptyUtils.isEmpty(args.getCurrencyId())) {
            // 通过成本账簿，反查币别
            Long calpolicy = costAcctObj.getLong("calpolicy.id");
            if (calpolicy == null || Long.compare(0L,calpolicy)==0)
                return;
            DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
                new QFilter[] { new QFilter("id", "=", calpolicy) });
            args.setCurrencyId(result.getLong("currency"));
        }
        if(args.getCurrencyId()!=null){
            DynamicObject dyo = CurrencyHelper.getCurrency(args.getCurrencyId());
            // Amount and price precisions come from the currency record and are used for rounding
            // in later steps.
            args.setAmtPrecision(dyo.getInt("amtprecision"));
            args.setPricePrecision(dyo.getInt("priceprecision"));
        }
    }

    /**
     * Check-only tasks get check way 0, and every other task type gets 1.
     */
    private void initCheckWay(){
        if(this.getContext().getTaskType()==DiffCalcTaskType.DiffCalcCheck){
            args.setCheckWay(0);
        }else{
            args.setCheckWay(1);
        }
    }

}
