/*
 * Looks up cost account data in three ways. One method loads a cal_bd_costaccount by id from
 * cache. Another reads a multi-factory flag from the app parameters of the account's calculation
 * org. A third picks an organization's default cost account from the sca_startstdcost settings.
 */
package kd.macc.sca.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 成本核算体系相关帮助类
 * 
 */
public class CostAccountHelper {

    
    public static DynamicObject getCostAccount(Long costAccountId) {
    	
    	 return BusinessDataServiceHelper.loadSingleFromCache(costAccountId, "cal_bd_costaccount");
    	
    }


    /**
     * 是否多工厂核算
     */
    @Deprecated
    public static boolean isEnableMulFactory(Long costAccountId) {
        // A null id or an id that loads no account gives false. Otherwise the result is the
        // multifactoryaccount app parameter of the account's calculation org, cast to Boolean.
        if(costAccountId==null) { 
            return false;
        }else {
            DynamicObject costAcctObj = BusinessDataServiceHelper.loadSingleFromCache(costAccountId, "cal_bd_costaccount");
            if(costAcctObj!=null) {
                long calorgId = costAcctObj.getLong("calorg.id");
                boolean ismulfactory =  (Boolean)SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", calorgId, 0L, "multifactoryaccount");
                return ismulfactory;
            }else {
                return false;
            }
            
        }

    }

    /**
     * 通过核算组织成查找默认核算体系
     * @param accountOrgId 核算组织
     * @param appnum 业务应用编码
     * @return 核算体系id
     */
	public static Long getDefaultAccountByAcctOrg(Long accountOrgId, String appnum) {

		// The filters keep only enabled and initialized entries for the given org and app whose
		// cost account is the main account. Sorting by ismainaccount and then by id, both
		// descending, puts the matching cost account with the highest id first.
		QFilter accountorgQF = new QFilter("org", "=", accountOrgId); // 核算组织
		QFilter enablestdtQF = new QFilter("entryentity.isenabled", "=", true);// 是否启用标准成本
		enablestdtQF.and("appnum", "=", appnum); // appnum的编码
		enablestdtQF.and("entryentity.costaccount.ismainaccount", "=", true);// 是否默认核算体系为true
		QFilter isinitaccountQF = new QFilter("entryentity.isinit", "=", true);// 初始化状态为已初始化

		DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost",
				"entryentity.costaccount costaccount,entryentity.costaccount.ismainaccount ismainaccount",
				new QFilter[] { accountorgQF, enablestdtQF, isinitaccountQF },
				"entryentity.costaccount.ismainaccount desc,entryentity.costaccount.id desc");

		// When no entry matches, the method returns 0L rather than null, so a missing default
		// reads as 0.
		if (CadEmptyUtils.isEmpty(result)) {
			return 0L;
		}

		return ((DynamicObject) result.get(0)).getLong("costaccount");
	}

	
    
}
