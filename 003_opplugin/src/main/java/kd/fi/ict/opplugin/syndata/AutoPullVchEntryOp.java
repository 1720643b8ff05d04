/*
 * Pulls reconciliation source data when the operation runs from an intelligent execution schema.
 * beforeExecuteOperationTransaction acts only when the gl_intellexecschema option variable is set,
 * and intellSchemeSynData limits it to the pullacct and pullcf operations. getFilterValue turns
 * the selected records, the user's org permissions and the schema's last successful run into a
 * FilterParam. A DataHandleExecuter then runs the pull synchronously under a new task id, before
 * the operation's own transaction starts.
 */
package kd.fi.ict.opplugin.syndata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ict.accsys.AccSysUtil;
import kd.fi.ict.business.handle.impl.DataHandleExecuter;
import kd.fi.ict.business.intertrans.syndata.FilterParam;
import kd.fi.ict.util.ICTUtils;

/**
 * 智能执行方案触发时，自动拉取数据
 */
public class AutoPullVchEntryOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String intellexecschema =  this.operateOption.getVariableValue("gl_intellexecschema");
        // When the variable is absent nothing is pulled here and the operation continues as usual.
        if (Objects.nonNull(intellexecschema)){
            intellSchemeSynData(e);
        }
    }

    /**
     * 智能方案拉取数据
     */
    private void intellSchemeSynData(BeforeOperationArgs e) {
        // The task id is generated even when the operation key is filtered out below; only the
        // executer uses it.
        String taskId =  DBServiceHelper.genStringId();
        String operationKey = e.getOperationKey();
        //只处理pullacct、pullcf操作
        if (Arrays.asList("pullacct","pullcf").contains(operationKey)) {
            FilterParam filterParam = getFilterValue(e.getDataEntities());
            // A null filter means none of the records' orgs is permitted, so the pull is skipped
            // entirely.
            if (Objects.nonNull(filterParam)) {
                DataHandleExecuter executer = new DataHandleExecuter(taskId,filterParam, operationKey);
                executer.run();
            }
        }
    }


    /**
     * 获取同步数据的过滤值，无权限组织时返回null
     */
    protected FilterParam getFilterValue(DynamicObject[] dataEntities) {
        FilterParam param = new FilterParam();

        //添加权限
        Set<Long> orgIds = new HashSet(10);
        // Orgs are collected into a set, so several records of one org yield a single id.
        for (DynamicObject dataEntity : dataEntities) {
            orgIds.add(dataEntity.getLong("org.id"));
        }
        HasPermOrgResult permOrgResult = AccSysUtil.getAllPermOrgs("ict_autopulldata", "1Q7MJDFAAHQK");
        // With permission on all orgs every record org is kept; otherwise the set is cut to the
        // permitted ones, e.g. records of orgs 1, 2 and 3 with permission on 2 and 5 leave only 2.
        if (!permOrgResult.hasAllOrgPerm()) {
            orgIds.retainAll(permOrgResult.getHasPermOrgs());
            if (orgIds.isEmpty()) {
                return null;
            }
        }
        param.setOrgIdLst(new ArrayList<>(orgIds));

        //账簿类型
        final QFilter qFilter = new QFilter("accounttype", "=", "1");
        // Only the single book type whose accounttype is "1" is passed to the pull.
        final DynamicObject dyn = QueryServiceHelper.queryOne("bd_accountbookstype", "id", qFilter.toArray());
        List<Long> bookTypes = new ArrayList<>(0);
        bookTypes.add(dyn.getLong("id"));
        param.setBooktypeIdLst(bookTypes);

        //上次拉取时间
        String schemaIdStr = this.getOption().getVariableValue("gl_intellexecschema");
        // The schema id is read again from the operate option and must parse as a long, otherwise
        // Long.valueOf throws.
        QFilter filter = new QFilter("intelschemaid", "=", Long.valueOf(schemaIdStr));
        filter.and(new QFilter("execstatus", "=", "2"));
        // Only runs of this schema with execstatus "2" are read, newest id first, so the first row
        // is the latest one; try-with-resources closes the DataSet.
        try (
                DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_intelschemasumlog", "execenddate", filter.toArray(), "id desc");
        ) {
            if (Objects.nonNull(ds) && ds.hasNext()) {
                Row next = ds.next();
                // The window starts where the last such run ended, so consecutive runs cover
                // adjacent ranges up to ICTUtils.getEndCurTime().
                param.setBeginBookDate(next.getDate("execenddate"));
                param.setEndBookDate(ICTUtils.getEndCurTime());
            } else {
                // With no earlier matching run the start comes from
                // ICTUtils.getBeforeCurTimeByDays(2) instead.
                param.setBeginBookDate(ICTUtils.getBeforeCurTimeByDays(2));
                param.setEndBookDate(ICTUtils.getEndCurTime());
            }
        }
        param.setIntellSchema(Boolean.TRUE);
        return param;
    }

}
