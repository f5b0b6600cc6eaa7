// Stand-in for the platform report column, written for this project from its call sites.
package kd.bos.entity.report;

public abstract class AbstractReportColumn {
}
