/*
 * Holds one parent-to-child material link for a level-by-level structure: seven dimension fields
 * for the parent material, seven matching fields for the submaterial, plus level, two path strings
 * and a leaf flag. Three string keys are built on demand with String.format and then cached: a
 * parent key, a sub key and a combined key. Every setter for a field that feeds a key calls
 * clearKey before it assigns, so no getter returns a key built from old values. Null arguments to
 * those setters are ignored and leave the field as it was.
 */
package kd.macc.sca.algox.calc.input;

import java.io.Serializable;

public class LevelMatCode implements Serializable {
	
	private static final long serialVersionUID = 0L;
	//material父物料
	private long material = 0;
	private long matversion = 0;
	private long auxpty = 0;
	private String materialnumber = "";
	private long configuredcode = 0;
	private long tracknumber = 0;
	private long project = 0;
	private String lot = "";
	//submaterial子物料
	private long submaterial = 0;
	private long submatversion = 0;
	private long subauxpty = 0;
	private String submaterialnumber = "";
	private long subconfiguredcode = 0;
	private long subtracknumber = 0;
	private long subproject = 0;
	private String sublot = "";

	//level阶层
	private int level = 0;

	private String path = "";
	private String numberPath = "";
	private boolean isleaf = true;
	
	/**
	 * Cached keys, where null means not built yet; the matching getter builds and stores the key
	 * on its next call.
	 */
	private String parMaterialKey;
	private String subMaterialKey;
	private String uniqueKey;
	
	//清除key
	private void clearKey() {
		this.parMaterialKey = null;
		this.subMaterialKey = null;
		this.uniqueKey = null;
	}
	
	@Override
	public String toString() {
		// Shows only the two material ids, level and isleaf, so pairs that differ in version, lot
		// or another dimension can print the same; getUniqueKey tells them apart.
		return material + "@" + submaterial + "@" + level + "@" + isleaf;
	}

	/**
	 * 主维度+子维度物料key
	 */
	public String getUniqueKey() {
		if(uniqueKey == null) {
			// Sub dimensions come first, then "--", then the parent dimensions, so the result
			// equals getSubMaterialKey() + "--" + getParMaterialKey(); with all defaults it is
			// 0@0@0@0@0@0@--0@0@0@0@0@0@, each lot segment being empty.
			uniqueKey = String.format("%s@%s@%s@%s@%s@%s@%s--%s@%s@%s@%s@%s@%s@%s",
					submaterial,submatversion,subauxpty,subconfiguredcode,subtracknumber,subproject,sublot,
					material,matversion,auxpty,configuredcode,tracknumber,project,lot);
		}
		return uniqueKey;
	}

	public long getMaterial() {
		return material;
	}

	public void setMaterial(Long material) {
		// A null argument returns before clearKey, so neither the field nor the cached keys
		// change; pass 0L to reset the dimension.
		if(material == null) return;
		this.clearKey();
		this.material = material;
	}

	public long getMatversion() {
		return matversion;
	}

	public void setMatversion(Long matversion) {
		if(matversion == null) return;
		this.clearKey();
		this.matversion = matversion;
	}

	public long getAuxpty() {
		return auxpty;
	}

	public void setAuxpty(Long auxpty) {
		if(auxpty == null) return;
		this.clearKey();
		this.auxpty = auxpty;
	}

	public String getMaterialnumber() {
		return materialnumber;
	}

	public void setMaterialnumber(String materialnumber) {
		// materialnumber feeds no key, so the caches stay valid; unlike the key setters, this one
		// stores null as given.
		this.materialnumber = materialnumber;
	}

	public long getConfiguredcode() {
		return configuredcode;
	}

	public void setConfiguredcode(Long configuredcode) {
		if(configuredcode == null) return;
		this.clearKey();
		this.configuredcode = configuredcode;
	}

	public long getTracknumber() {
		return tracknumber;
	}

	public void setTracknumber(Long tracknumber) {
		if(tracknumber == null) return;
		this.clearKey();
		this.tracknumber = tracknumber;
	}

	public long getProject() {
		return project;
	}

	public void setProject(Long project) {
		if(project == null) return;
		this.clearKey();
		this.project = project;
	}

	public String getLot() {
		return lot;
	}

	public void setLot(String lot) {
		if(lot == null) return;
		this.clearKey();
		this.lot = lot;
	}

	public long getSubmaterial() {
		return submaterial;
	}

	public void setSubmaterial(Long submaterial) {
		if(submaterial == null) return;
		this.clearKey();
		this.submaterial = submaterial;
	}

	public long getSubmatversion() {
		return submatversion;
	}

	public void setSubmatversion(Long submatversion) {
		if(submatversion == null) return;
		this.clearKey();
		this.submatversion = submatversion;
	}

	public long getSubauxpty() {
		return subauxpty;
	}

	public void setSubauxpty(Long subauxpty) {
		if(subauxpty == null) return;
		this.clearKey();
		this.subauxpty = subauxpty;
	}

	public String getSubmaterialnumber() {
		return submaterialnumber;
	}

	public void setSubmaterialnumber(String submaterialnumber) {
		this.submaterialnumber = submaterialnumber;
	}

	public long getSubconfiguredcode() {
		return subconfiguredcode;
	}

	public void setSubconfiguredcode(Long subconfiguredcode) {
		if(subconfiguredcode == null) return;
		this.clearKey();
		this.subconfiguredcode = subconfiguredcode;
	}

	public long getSubtracknumber() {
		return subtracknumber;
	}

	public void setSubtracknumber(Long subtracknumber) {
		if(subtracknumber == null) return;
		this.clearKey();
		this.subtracknumber = subtracknumber;
	}

	public long getSubproject() {
		return subproject;
	}

	public void setSubproject(Long subproject) {
		if(subproject == null) return;
		this.clearKey();
		this.subproject = subproject;
	}

	public String getSublot() {
		return sublot;
	}

	public void setSublot(String sublot) {
		if(sublot == null) return;
		this.clearKey();
		this.sublot = sublot;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * level is outside every key, so the same pair placed at two levels yields the same unique
	 * key.
	 */
	public void setLevel(int level) {
		this.level = level;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getNumberPath() {
		return numberPath;
	}

	public void setNumberPath(String numberPath) {
		this.numberPath = numberPath;
	}

	public boolean isIsleaf() {
		return isleaf;
	}

	public void setIsleaf(boolean isleaf) {
		this.isleaf = isleaf;
	}

	/**
	 * 主维度物料key
	 */
	public String getParMaterialKey() {
		if(parMaterialKey == null) {
			// Same seven-field format as MaterialCodeDto.getMaterialKey; for material 1001, lot L1
			// and the rest left at 0 it gives 1001@0@0@0@0@0@L1.
			parMaterialKey = String.format("%s@%s@%s@%s@%s@%s@%s",
					material,matversion,auxpty,configuredcode,tracknumber,project,lot);
		}
		return parMaterialKey;
	}

	/**
	 * 子维度物料key
	 */
	public String getSubMaterialKey() {
		if(subMaterialKey == null) {
			subMaterialKey = String.format("%s@%s@%s@%s@%s@%s@%s",
					submaterial,submatversion,subauxpty,subconfiguredcode,subtracknumber,subproject,sublot);
		}
		return subMaterialKey;
	}

}
