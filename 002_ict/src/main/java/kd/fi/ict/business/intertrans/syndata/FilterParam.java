/*
 * Mutable bean of pull filters, passed as JSON to the progress form and read by the pull executor.
 */
package kd.fi.ict.business.intertrans.syndata;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 拉取凭证数据的过滤条件：组织、账簿类型、记账日期范围 [开始, 结束)；以JSON存于页面缓存
 */
public class FilterParam {
    /**
     * Lists start empty, so a filter without orgs or book types makes the pull do nothing. The
     * setters replace the list reference as given.
     */
    private List<Long> orgIdLst = new ArrayList<>();
    private List<Long> booktypeIdLst = new ArrayList<>();
    /**
     * Either date may stay null for an open side, and the end date is exclusive.
     */
    private Date beginBookDate;
    private Date endBookDate;
    /** 由智能执行方案触发 */
    private Boolean intellSchema = Boolean.FALSE;

    public List<Long> getOrgIdLst() {
        return orgIdLst;
    }

    public void setOrgIdLst(List<Long> orgIdLst) {
        this.orgIdLst = orgIdLst;
    }

    public List<Long> getBooktypeIdLst() {
        return booktypeIdLst;
    }

    public void setBooktypeIdLst(List<Long> booktypeIdLst) {
        this.booktypeIdLst = booktypeIdLst;
    }

    public Date getBeginBookDate() {
        return beginBookDate;
    }

    public void setBeginBookDate(Date beginBookDate) {
        this.beginBookDate = beginBookDate;
    }

    public Date getEndBookDate() {
        return endBookDate;
    }

    public void setEndBookDate(Date endBookDate) {
        this.endBookDate = endBookDate;
    }

    public Boolean getIntellSchema() {
        return intellSchema;
    }

    public void setIntellSchema(Boolean intellSchema) {
        this.intellSchema = intellSchema;
    }
}
