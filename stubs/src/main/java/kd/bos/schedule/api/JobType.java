// Stand-in for the platform job type, written for this project from its call sites.
package kd.bos.schedule.api;

public enum JobType {
    BIZ
}
