package kd.macc.sca.algox.costrec.input;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.macc.sca.algox.utils.IInfoMsgHandler;

/**
 * 数据输入服务
 *
 */
public interface CostRecDataInputService {

    /**
     * 物料层次处理
     *
     * @param matLevels     物料层次ID数据，每层为一条ID数据
     * @param reportObjMeta 入账报告类配置信息
     */
    List<Set<Long>> getMatLvlList(List<List<Long>> matLevels, Map<String, String> reportObjMeta);

    /**
     * 完工入库单数据
     *
     * @param costOrgId     核算组织ID
     * @param periodId      期间ID
     * @param containSumMat 物料ID集合
     * @param logHandler    信息处理器
     */
    DataSet buildFinishDataSet(Long costOrgId, Long periodId, Set<Long> containSumMat, IInfoMsgHandler logHandler);

    /**
     * 车间生产数据
     *
     * @param costOrgId      核算组织ID
     * @param subcostEntryId 子成本分录ID
     * @param periodId       期间ID
     * @param containSumMat  物料ID集合
     */
    DataSet buildPreConstrDataSet(Long costOrgId, Long subcostEntryId,Long periodId, Set<Long> containSumMat);

    /**
     * 平衡数据集
     *
     * @param costOrgId     核算组织ID
     * @param periodId      期间ID
     * @param containSumMat 物料ID集合
     */
    DataSet buildBalanceDataSet(Long costOrgId, Long periodId, Set<Long> containSumMat);

    /**
     * 调入数据集
     */
    DataSet buildTransInDataSet(Long costOrgId, Long periodId, Set<Long> containSumMat);

    /**
     * 采购入库
     */
    DataSet buildPurInDataSet(Set<Long> containSumMat);
}
