/*
 * Gathers, as public static final String fields, the identifiers of the business objects, bills,
 * reports and settings the module refers to, most with a short note on what each names. Values use
 * lowercase prefixes such as cad_, sca_, cal_, bd_, bos_, mpdm_, aca_ and im_mdc_. No code runs
 * here; because each field is a compile-time constant, the Java compiler copies its value into
 * every class that uses it, so a changed value takes effect there only after that class is
 * recompiled.
 */
package kd.macc.sca.algox.constants;

/**
 * Constant names and values do not always share a prefix, for example ENTITY_BD_MATCOSTINFO holds
 * cad_matcostinfo and ENTITY_MFGFEEALLOC holds sca_mfgfeealloc, so search for usages by value as
 * well as by name. No two fields here share a value, but some differ only by prefix, such as
 * sca_matusecollect and aca_matusecollect, or only by suffix, such as sca_matalloc and
 * sca_matallocstd, or sca_mfgfeealloc, sca_mfgfeeallocstdnew, sca_mfgfeeallocco and
 * sca_mfgfeealloccc; referencing the constant rather than a hand-typed string keeps these apart.
 */
public class EntityConstants {

	/**
	 * Unlike every other value it uses hyphens rather than underscores and has no prefix such as
	 * cad_ or sca_, and its name lacks the ENTITY_ prefix all the other names share.
	 */
	public final static String SCA_ALGOX = "macc-sca-algox";
	
	/**
	 * 成本类型
	 */
	public final static String ENTITY_CAD_COSTTYPE="cad_costtype";
	
	/**
	 * 成本中心
	 */
	public final static String ENTITY_BOS_COSTCENTER="bos_costcenter";

	/**
	 * 物料BOM对照表
	 */
	public final static String ENTITY_CAD_BOMSETTING="cad_bomsetting";

	/**
	 * 存货采购价格
	 */
	public final static String ENTITY_CAD_PURPRICES ="cad_purprices";
	
	/**
	 * 物料成本信息
	 */
	public final static String ENTITY_BD_MATCOSTINFO ="cad_matcostinfo";
	
	/**
	 * 资源费率
	 */
	public final static String ENTITY_CAD_RESOURCERATE ="cad_resourcerate";
	
	/**
	 * 产品产量录入
	 */
	public final static String ENTITY_CAD_PLANNEDOUTPUTBILL ="cad_plannedoutputbill";
	
	/**
	 * 实际产量录入
	 */
	public final static String ENTITY_CAD_FACTNEDOUTPUTBILL ="cad_factnedoutputbill";

	/**
	 * 完工入库差异单
	 */
	public final static String ENTITY_SCA_FINISHDIFFBILL ="sca_finishdiffbill";
	
	/**
	 * 资源使用
	 */
	public final static String ENTITY_SCA_RESOURCEUSE ="sca_resourceuse";
	
	/**
	 * 资源吸收
	 */
	public final static String ENTITY_SCA_RESOURCEABSORB ="sca_resourceabsorb";
	
	/**
	 * 制造费用吸收成本调整单
	 */
	public final static String ENTITY_SCA_ABSORBCOSTADJUST ="sca_absorbadjust";
	
	/**
	 * 资源成本对象
	 */
	public final static String ENTITY_MPDM_RESOURCES ="mpdm_resources";
	
	/**
	 * 成本动因档案
	 */
	public final static String ENTITY_CAD_COSTDRIVER ="cad_costdriver";

	/**
	 * 采购差异分摊
	 */
	public final static String ENTITY_SCA_PURCHDIFFALLOC ="sca_purchdiffalloc";

	/**
	 * 直接材料汇集
	 */
	public final static String ENTITY_SCA_MATUSECOLLECT ="sca_matusecollect";

	/**
	 * 直接材料分摊
	 */
	public final static String ENTITY_SCA_MATALLOC ="sca_matalloc";

	/**
	 * 实际制造费用结转
	 */
	public final static String ENTITY_MFGFEEALLOC ="sca_mfgfeealloc";

	/**
	 * 标准制造费用结转
	 */
	public final static String ENTITY_MFGFEEALLOCSTD ="sca_mfgfeeallocstdnew";
	
	/**
	 * 通用费用分摊
	 */
	public final static String ENTITY_SCA_OVERHEADALLOTCOST ="sca_overheadallotcost";

	/**
	 * 标准直接材料结转record表
	 */
	public final static String ENTITY_SCA_MATALLOCSTD ="sca_matallocstd";

	/**
	 * 费用申报
	 */
	public final static String ENTITY_SCA_MFGFEEBILL ="sca_mfgfeebill";

	/**
	 * 成本计算系统控制
	 */
	public final static String ENTITY_CAL_SYSCTRLENTITY ="cal_sysctrlentity";

	/**
	 * 成本核算方案
	 */
	public final static String ENTITY_CAL_BD_COSTACCOUNT ="cal_bd_costaccount";

	/**
	 * 会计期间
	 */
	public final static String ENTITY_BD_PERIOD ="bd_period";
	
	/**
	 * 成本计算结果
	 */
	public final static String ENTITY_SCA_CALCRESULT ="sca_calcresult";

	/**
	 * 制造费用分配差异
	 */
	public final static String ENTITY_SCA_UNABSORBDIFF = "sca_unabsorbdiff";

	/**
	 * 期间制造费用
	 */
	public final static String ENTITY_SCA_TOTALMFGFEE = "sca_totalmfgfee";

	/**
	 * 核算任务配置
	 */
	public final static String ENTITY_SCA_TASKCONFIG = "sca_taskconfig";

	/**
	 * 分布任务运行记录
	 */
	public final static String ENTITY_SCA_TASKRECORD = "sca_taskrecord";
	
	/**
	 * 计算任务运行中应记录
	 */
	public final static String ENTITY_SCA_TASKRUNNING = "sca_taskrunning";

	/**
	 * 倒冲计算任务运行中应记录
	 */
	public final static String ENTITY_SCA_COSTREDTASKRUNNING = "sca_costredtaskrunning";

	/**
	 * 差异计算任务运行中应记录
	 */
	public final static String ENTITY_SCA_DIFFTASKRUNNING = "sca_difftaskrunning";
	
	
	/**
	 * 报错记录表
	 */
	public final static String ENTITY_SCA_CHECKRESULT = "sca_checkresult";

	/**
	 * 报错配置
	 */
	public final static String ENTITY_SCA_CHECKCONFIG = "sca_checkconfig";
	
	/**
	 * 成本对象
	 */
	public final static String ENTITY_CAD_COSTOBJECT = "cad_costobject";

	/**
	 * 核算有效成本核算对象
	 */
	public final static String ENTITY_CAD_CALCEFFECTIVERESULT = "cad_calceffectiveresult";

	/**
	 * 期初/在产品设置
	 */
	public final static String ENTITY_SCA_WIPCALWIZARDS = "sca_wipcalwizards";
	
	/**
	 * 差异计算录入
	 */
	public final static String ENTITY_SCA_DIFFCALWIZARDS = "sca_differencecalcwizards";
	
	/**
	 * 完工产品设置
	 */
	public final static String ENTITY_SCA_FINISHCALWIZARDS = "sca_finishcalwizards";

	/**
	 * 期间标准成本
	 */
	public final static String ENTITY_CAD_STDCALCNEW = "cad_stdcalcnew";

	/**
	 * 产品成本修订本
	 */
	public final static String ENTITY_CAD_COSTUPDATEESTABLISHED = "cad_costupdateestablished";
	
	/**
	 * 成本结算
	 */
	public final static String ENTITY_SCA_COSTCONFIRM = "sca_costconfirm";
	
	/**
	 * 实际成本表
	 */
	public final static String ENTITY_SCA_CALCREPORT = "sca_calcreport";
	
	/**
	 * 实际成本倒冲
	 */
	public final static String ENTITY_SCA_FACTCOSTREDUCT = "sca_factcostreduction";

	/**
	 * 倒冲表
	 */
	public final static String ENTITY_SCA_REDUCTREPORT = "sca_reductreport";

	/**
	 * Has no note of its own; its value shares the calcreport stem with sca_calcreport and
	 * sca_calcreportdetail nearby, yet all three are distinct strings, so swapping one constant
	 * for another points at a different object.
	 */
	public final static String ENTITY_SCA_RESTORE_CALCREPORT = "sca_restore_calcreport";

	/**
	 * 成本核算报告表
	 */
	public final static String ENTITY_SCA_CALCREPORTDETAIL = "sca_calcreportdetail";

	/**
	 * 采购价差录入
	 */
	public final static String ENTITY_SCA_PURCHPRICEDIFF = "sca_purchpricediff";

	/**
	 * 平衡表
	 */
	public final static String ENTITY_CAL_BALANCE = "cal_balance";
	
	/**
	 * 制单批次
	 */
	public final static String ENTITY_SCA_PRICEDIFFALLOC = "sca_pricediffalloc";
	
	/**
	 * 入账对象
	 */
	public final static String ENTITY_CAL_COSTRECORD_SUBENTITY = "cal_costrecord_subentity";
	
	/**
	 * 调整对象
	 */
	public final static String ENTITY_CAL_COSTADJUST_SUBENTITY = "cal_costadjust_subentity";
	/**
	 * 标准成本差异单
	 */
	public final static String ENTITY_CAL_STDCOSTDIFFBILL = "cal_stdcostdiffbill";

	/**
	 * 物料要素成本
	 */
	public final static String ENTITY_CAD_SUBELEMENT_MATERIAL = "cad_subelement_material";

	/**
	 * 成本要素
	 */
	public final static String ENTITY_CAD_ELEMENT = "cad_element";
	
	/**
	 * 成本子要素
	 */
	public final static String ENTITY_CAD_SUBELEMENT = "cad_subelement";
	
	/**
	 * 直接材料汇集-结果表
	 */
	public final static String ENTITY_ACA_MATUSECOLLECT = "aca_matusecollect";
	
	/**
	 * 物料
	 */
	public final static String ENTITY_BD_MATERIAL = "bd_material";
	
	/**
	 * 生产入库单
	 */
	public final static String ENTITY_IM_MDC_MFTMANUINBILL = "im_mdc_mftmanuinbill";
	
	/**
	 * 成本系统参数
	 */
	public final static String ENTITY_CAD_SYSPARAM = "cad_sysparam";

	/**
	 * 核算维度
	 */
	public final static String ENTITY_CAL_BD_CALRANGE = "cal_bd_calrange";
	
	/**
	 * 核算账簿
	 */
	public final static String ENTITY_CAL_BD_ACCOUNTTYPE = "cal_bd_accounttype";
	
	/**
	 * 按核算对象明细
	 */
	public final static String ENTITY_SCA_MFGFEEALLOCCO = "sca_mfgfeeallocco";
	
	/**
	 * 按成本中心和成本项目
	 */
	public final static String ENTITY_MFGFEEALLOC_COST_CENTER = "sca_mfgfeealloccc";
	
	/**
	 * 费用分配实际转出
	 */
	public final static String ENTITY_MFGFEEALLOC_RECORD = "sca_mfgallocrecord";
	
	/**
	 * 币别
	 */
	public final static String ENTITY_BD_CURRENCY = "bd_currency";
    /**
     * 生产成本差异单
     */
    public final static String ENTITY_SCA_PRODIFFBILL = "sca_prodiffbill";
    
    /**
     * 差异动态录入
     */
    public final static String ENTITY_SCA_COSTCHANGERECORD = "sca_costchangerecord";
    
    /**
     * 差异计算结果
     */
    public final static String ENTITY_SCA_DIFFCALCRESULT = "sca_diffcalcresult";
    
    /**
     * 成本核算账簿
     */
    public final static String ENTITY_CAD_COSTOBJECTACCOUNT = "cad_costobjectaccount";
    
    /**
     * 按成本对象和仓库的委外材料比例
     */
    public final static String ENTITY_SCA_COSTMATITEMSCALE = "sca_costmatitemscale";
    
    /**
     * 生产领料单
     */
    public final static String ENTITY_IM_MDC_MFTREQOUTBILL = "im_mdc_mftproorder";

    /**
     * 生产退料单
     */
    public final static String ENTITY_IM_MDC_MFTRETURNORDER = "im_mdc_mftreturnorder";

    /**
     * 生产超领单
     */
    public final static String ENTITY_IM_MDC_MFTFEEDORDER = "im_mdc_mftfeedorder";

    /**
     * 半成品结构
     */
    public final static String ENTITY_SCA_HALFPRDSTRUCTURE = "sca_halfprdstructure";

    /**
     * 被动生产订单 
     */
    public final static String ENTITY_SCA_HALFPRDHIDE = "sca_halfprdhide";

    /**
     * 月末倒冲结果表   
     */
    public final static String ENTITY_SCA_COSTRECOVRY = "sca_costrecovry";
    /**
     * 启用计算期间标准成本
     */
    public final static String ENTITY_SCA_STARTSTDCOST = "sca_startstdcost";
    /**
     * 制造费用分摊到委外标准费率
     */
    public final static String ENTITY_SCA_PROALLOCSTD = "sca_proallocstd";
    /**
     * 当量系数计算报表
     */
    public final static String ENTITY_SCA_EQUIVALENT= "sca_equivalent";
	
}
