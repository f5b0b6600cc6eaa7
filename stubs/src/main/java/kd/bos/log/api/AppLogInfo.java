// Stand-in for the platform's operation-log entry, written for this project: who ran which operation on
// which form, and when.
package kd.bos.log.api;

import java.util.Date;

public class AppLogInfo {
    private Long userID;
    private String bizObjID;
    private String opName;
    private String opDescription;
    private Date opTime;

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    @Override
    public String toString() {
        return bizObjID + " " + opName + ": " + opDescription + " (user " + userID + ", " + opTime + ")";
    }
}
