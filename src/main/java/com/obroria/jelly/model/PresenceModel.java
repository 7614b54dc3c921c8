/*
 * Records a presence status for an id with the time it last changed, and derives a display status
 * that turns a stale idle into offline. Equality compares id, status and date, while the hash uses
 * the id alone. The two stay consistent because equal objects share an id.
 */
package com.obroria.jelly.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Calendar;
import java.util.Objects;

public class PresenceModel {
    private Integer id;
    private String status;
    private Long lastChangedDate;

    public PresenceModel() {
    }

    public PresenceModel(Integer id) {
        this.id = id;
    }

    public PresenceModel(Integer id, String status, Long lastChangedDate) {
        this.id = id;
        this.status = status;
        this.lastChangedDate = lastChangedDate;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getLastChangedDate() {
        return lastChangedDate;
    }

    public void setLastChangedDate(Long lastChangedDate) {
        this.lastChangedDate = lastChangedDate;
    }

    @JsonIgnore
    public String getCalculatedStatus() {
        // Any status other than "idle", including null, is returned unchanged.
        if("idle".equals(this.status))
        {
            // lastChangedDate must be non-null here, as unboxing it in the subtraction would throw
            // NullPointerException; the absolute value treats a future date like a past one, so a
            // change 7,200,000 ms away stays idle while 14,400,000 ms gives offline.
            long now = Calendar.getInstance().getTimeInMillis();
            // idle for three hours or longer counts as offline
            if(Math.abs(now-this.lastChangedDate)<10800000L)
            {
                return this.status;
            }else {
                return "offline";
            }
        }else
            return this.status;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PresenceModel that = (PresenceModel) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(status, that.status) &&
                Objects.equals(lastChangedDate, that.lastChangedDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return "PresenceModel{" +
                "id=" + id +
                ", status='" + status + '\'' +
                ", lastChangedDate=" + lastChangedDate +
                '}';
    }
}
