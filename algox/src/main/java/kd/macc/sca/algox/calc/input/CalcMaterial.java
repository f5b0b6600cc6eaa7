/*
 * Serializable holder for one material in a calculation, with its id, parent id, number, low
 * level, id path, number path and leaf flag.
 */
package kd.macc.sca.algox.calc.input;

import java.io.Serializable;

/**
 * 计算物料：物料、上级物料、低阶层级及路径
 */
public class CalcMaterial implements Serializable {

    private static final long serialVersionUID = 1L;

    private long materialId;
    private long parentId;
    /**
     * Text fields start as empty strings rather than null. The class has no setter for the number
     * or the parent id.
     */
    private String materialNumber = "";
    private int level;
    private String path = "";
    private String numberPath = "";
    /**
     * A material counts as a leaf until set otherwise.
     */
    private boolean isleaf = true;

    public long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(long materialId) {
        this.materialId = materialId;
    }

    public long getParentId() {
        return parentId;
    }

    public String getMaterialNumber() {
        return materialNumber;
    }

    public int getLevel() {
        return level;
    }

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
}
