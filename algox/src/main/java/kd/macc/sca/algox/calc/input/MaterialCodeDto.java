/*
 * Carries one material's seven identifying dimensions and derives from them a single @-joined key,
 * built on the first getMaterialKey call and cached until any setter clears it.
 */
package kd.macc.sca.algox.calc.input;

import java.io.Serializable;

public class MaterialCodeDto implements Serializable {

	private static final long serialVersionUID = 1L;
	private long material = 0;
	private long matversion = 0;
	private long auxpty = 0;
	private long configuredcode = 0;
	private long tracknumber = 0;
	private long project = 0;
	private String lot = "";

	private String materialKey;

	/**
	 * Each %s is filled in field order; with all defaults the key is 0@0@0@0@0@0@ because lot is
	 * empty.
	 */
	public String getMaterialKey() {
		if (materialKey == null) {
			materialKey = String.format("%s@%s@%s@%s@%s@%s@%s", material, matversion, auxpty, configuredcode, tracknumber,
					project, lot);
		}
		return materialKey;
	}

	public long getMaterial() {
		return material;
	}

	public void setMaterial(long material) {
		this.materialKey = null;
		this.material = material;
	}

	public long getMatversion() {
		return matversion;
	}

	public void setMatversion(long matversion) {
		this.materialKey = null;
		this.matversion = matversion;
	}

	public long getAuxpty() {
		return auxpty;
	}

	public void setAuxpty(long auxpty) {
		this.materialKey = null;
		this.auxpty = auxpty;
	}

	public long getConfiguredcode() {
		return configuredcode;
	}

	public void setConfiguredcode(long configuredcode) {
		this.materialKey = null;
		this.configuredcode = configuredcode;
	}

	public long getTracknumber() {
		return tracknumber;
	}

	public void setTracknumber(long tracknumber) {
		this.materialKey = null;
		this.tracknumber = tracknumber;
	}

	public long getProject() {
		return project;
	}

	public void setProject(long project) {
		this.materialKey = null;
		this.project = project;
	}

	public String getLot() {
		return lot;
	}

	/**
	 * Unlike the long setters, this accepts null; String.format then writes null as the text
	 * "null" in the last segment, so the key differs from the one for an empty lot.
	 */
	public void setLot(String lot) {
		this.materialKey = null;
		this.lot = lot;
	}

	@Override
	public String toString() {
		// materialKey prints as null here unless getMaterialKey has run since the last setter
		// call.
		return "MaterialCodeDto [material=" + material + ", matversion=" + matversion + ", auxpty=" + auxpty
				+ ", configuredcode=" + configuredcode + ", tracknumber=" + tracknumber + ", project=" + project
				+ ", lot=" + lot + ", materialKey=" + materialKey + "]";
	}

}
