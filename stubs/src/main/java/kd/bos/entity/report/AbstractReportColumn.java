// Stand-in for the host platform: a column of a report list.
package kd.bos.entity.report;

public abstract class AbstractReportColumn {
}
