package it.fenletec.gea5.model;

/**
 * Outcome of the check of one report-type rilevazione (see ReadingHelper.letturaHasReportsAlert):
 * whether it has a value, whether the operator must be alerted, and whether the alert asks to fill
 * it in or to empty it.
 */
public class ReportResponse {
    public Long mReportID;
    public String mReportType;
    public boolean mReportHasValue;
    public boolean mReportHasToAlert;
    public boolean mReportHasToBePopulated;

    public ReportResponse() {
    }
}
