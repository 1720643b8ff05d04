// Stand-in for the host platform: runs an entity's operation from its metadata with its plug-ins, in the host's order.
package kd.bos.servicehelper.operation;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.stub.Db;
import kd.bos.stub.EntityMeta;
import kd.bos.stub.Store;
import kd.bos.stub.Types;

public class OperationServiceHelper {
    /** Runs the operation on the stored objects with these ids. */
    public static OperationResult executeOperate(String operationKey, String entityId, Object[] ids, OperateOption option) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject o = Store.loadOne(entityId, id);
            if (o != null) {
                objects.add(o);
            }
        }
        return executeOperate(operationKey, entityId, objects.toArray(new DynamicObject[0]), option);
    }

    /** Runs the operation on these objects (a form's invokeOperation hands its data entity here). */
    public static OperationResult executeOperate(String operationKey, String entityId, DynamicObject[] objects,
            OperateOption option) {
        JSONObject ops = EntityMeta.get(entityId).json.getJSONObject("operations");
        JSONObject op = ops == null ? null : ops.getJSONObject(operationKey);
        if (op == null) {
            throw new KDBizException("no operation " + operationKey + " on " + entityId);
        }
        OperateOption opt = option == null ? OperateOption.create() : option;
        String name = op.getString("name") == null ? operationKey : op.getString("name");
        OperationResult result = new OperationResult();
        MainEntityType type = Types.of(entityId);
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        JSONArray classes = op.getJSONArray("plugins");
        for (int i = 0; classes != null && i < classes.size(); i++) {
            try {
                plugins.add((AbstractOperationServicePlugIn) Class.forName(classes.getString(i))
                        .getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("cannot create plug-in " + classes.getString(i), ex);
            }
        }
        plugins.forEach(p -> p.initialize(type, operationKey, opt, result));
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        plugins.forEach(p -> p.onAddValidators(validators));

        Connection conn = Db.conn();
        boolean ownTx = autoCommit(conn, null);
        if (ownTx) {
            autoCommit(conn, false);
        }
        try {
            ExtendedDataEntity[] ext = new ExtendedDataEntity[objects.length];
            for (int i = 0; i < objects.length; i++) {
                ext[i] = new ExtendedDataEntity(objects[i], i);
            }
            Set<ExtendedDataEntity> rejected = new HashSet<>();
            // Validators check data entities: with none there is nothing to check.
            for (AbstractValidator v : ext.length == 0 ? new ArrayList<AbstractValidator>() : validators.getValidators()) {
                v.initialize(entityId, operationKey, name, opt, ext);
                v.validate();
                rejected.addAll(v.getRejected());
                if (!v.getValidateResult().getAllErrorInfo().isEmpty()) {
                    result.getValidateResult().getValidateErrors().add(v.getValidateResult());
                }
            }
            DynamicObject[] data = Arrays.stream(ext).filter(x -> !rejected.contains(x))
                    .map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
            if (!rejected.isEmpty()) {
                result.setSuccess(false);
            }
            if (data.length > 0) {
                BeforeOperationArgs before = new BeforeOperationArgs(operationKey, data);
                plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
                if (before.isCancel()) {
                    result.setSuccess(false);
                } else {
                    runTransaction(op, entityId, operationKey, plugins, before.getDataEntities(), result);
                }
            }
            if (ownTx) {
                conn.commit();
            }
        } catch (RuntimeException | SQLException ex) {
            rollback(conn, ownTx);
            result.setSuccess(false);
            result.getSuccessPkIds().clear();
            result.setMessage(ex.getMessage());
        } finally {
            if (ownTx) {
                autoCommit(conn, true);
            }
            ReturnOperationArgs ret = new ReturnOperationArgs(operationKey, objects);
            plugins.forEach(p -> p.onReturnOperation(ret));
        }
        if (result.getMessage() == null) {
            result.setMessage(name + (result.isSuccess() ? "成功" : "失败"));
        }
        return result;
    }

    private static void runTransaction(JSONObject op, String entityId, String operationKey,
            List<AbstractOperationServicePlugIn> plugins, DynamicObject[] objects, OperationResult result) {
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, objects);
        plugins.forEach(p -> p.beginOperationTransaction(begin));
        DynamicObject[] data = begin.getDataEntities();
        // Only the save, delete and status types change stored data in this stub; any other
        // operation type still runs the plug-in events and reports its objects' ids as successful
        // without writing anything, unlike the platform's built-in operations such as submit or
        // audit, which do their own work on the data.
        String kind = op.getString("type");
        if ("save".equals(kind)) {
            SaveServiceHelper.save(data);
        } else if ("delete".equals(kind)) {
            Store.delete(entityId, Arrays.stream(data).map(DynamicObject::getPkValue).collect(java.util.stream.Collectors.toList()));
        } else if ("status".equals(kind)) {
            for (DynamicObject o : data) {
                o.set(op.getString("field"), op.getString("value"));
            }
            SaveServiceHelper.update(data);
        }
        EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, data);
        plugins.forEach(p -> p.endOperationTransaction(end));
        Arrays.stream(data).map(DynamicObject::getPkValue).filter(Objects::nonNull).forEach(result.getSuccessPkIds()::add);
        AfterOperationArgs after = new AfterOperationArgs(operationKey, data);
        plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
    }

    /** Whether the database commits each statement; sets it. */
    private static boolean autoCommit(Connection conn, Boolean value) {
        try {
            boolean was = conn.getAutoCommit();
            if (value != null) {
                conn.setAutoCommit(value);
            }
            return was;
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void rollback(Connection conn, boolean ownTx) {
        if (ownTx) {
            try {
                conn.rollback();
            } catch (SQLException ignored) {
                // nothing more to undo
            }
        }
    }
}
