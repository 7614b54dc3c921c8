/*
 * Package-private holder for an id and a report-reason id, both nullable, that inherits JSON
 * conversion from BaseModel.
 */
package com.obroria.jelly.model;

class BlockModel extends BaseModel {
    private Integer id;
    private Integer reportReasonId;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getReportReasonId() {
        return reportReasonId;
    }

    public void setReportReasonId(Integer reportReasonId) {
        this.reportReasonId = reportReasonId;
    }
}
