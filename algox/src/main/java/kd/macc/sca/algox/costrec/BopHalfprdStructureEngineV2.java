package kd.macc.sca.algox.costrec;

/**
 * 成本还原V2使用的预制件结构重建，规则与 BopHalfprdStructureEngine 相同
 */
public class BopHalfprdStructureEngineV2 extends BopHalfprdStructureEngine {
}
