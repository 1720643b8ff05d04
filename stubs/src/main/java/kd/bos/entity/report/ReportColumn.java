// Stand-in for the host platform: a report column bound to a field of the report's rows.
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {
    private final String fieldKey;
    private boolean hide;

    public ReportColumn(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(Boolean hide) {
        this.hide = Boolean.TRUE.equals(hide);
    }
}
