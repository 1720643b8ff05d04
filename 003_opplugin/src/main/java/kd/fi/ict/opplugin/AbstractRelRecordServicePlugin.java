/*
 * Guards relation-record operations so that two operations cannot work on the same record key at
 * once. The validator added in onAddValidators builds a lock key per data entity, takes a share
 * lock for it and writes the current user's busy message into a distributed cache under that key.
 * When the lock is already held, the entity gets the stored message instead. The acquired locks
 * are kept in shareLocks until onReturnOperation releases each one and clears its cache entry, so
 * validation must run before the return step of the same plugin instance.
 */
package kd.fi.ict.opplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.lock.IShareLock;
import kd.fi.ict.business.cancelcheck.bean.OperatorLockKey;
import kd.fi.ict.cache.CacheHelper;
import kd.fi.ict.cache.CacheModule;
import kd.fi.ict.cache.DistributeCache;
import kd.fi.ict.enums.TransactionType;

/**
 * 关系记录库相关的Op处理
 */
public class AbstractRelRecordServicePlugin extends AbstractOperationServicePlugIn {

    /**
     * Lock keys held by this plugin instance, mapped to their acquired locks; filled during
     * validation and read only when the operation returns.
     */
    protected Map<String, IShareLock> shareLocks = new HashMap<>(4);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the fields that OperatorLockKey reads from each entity to build its lock key.
        super.onPreparePropertys(e);
        // 添加对账方案相关属性字段
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("oporg");
        fieldKeys.add("reconscheme");
        fieldKeys.add("currency");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] entities = getDataEntities();
                if (entities.length > 0) {
                    // The message names the current user and operation, so a later operation
                    // blocked on the same key can show who holds it.
                    String msg = ResManager.loadKDString("%1$s正在执行%2$s操作，请稍后再试。", "AbstractRelRecordServicePlugin_0", "fi-ict-opplugin",
                            RequestContext.get().getUserName(), getOperationName());
                    // The transaction type, and with it the cache module, is taken from the first
                    // entity only, so all entities are assumed to share one type.
                    TransactionType transactionType = TransactionType.getTransactionTypeByDynamicObjectType(entities[0].getDataEntity());

                    DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.getCacheModule(transactionType.getTransactionType()));
                    for (ExtendedDataEntity entity : entities) {
                        OperatorLockKey opLockKey = new OperatorLockKey(entity.getDataEntity());
                        String lockKey = opLockKey.getLockKey();
                        IShareLock shareLock = shareLocks.get(lockKey);
                        // A key already in the map is skipped, so a second entity with the same
                        // key neither locks again nor gets an error.
                        if (Objects.isNull(shareLock)) {
                            shareLock = IShareLock.create();
                            // 获取不到锁时提示数据正在被其他操作占用
                            if (shareLock.requireLock(lockKey, true, 0)) {
                                // The holder's busy message is stored with the lock, so other
                                // operations hitting the same key can show who holds it.
                                cache.put(lockKey, msg);
                                shareLocks.put(lockKey, shareLock);
                            } else {
                                // If the holder's message has expired or was never written, the
                                // current user's own message is shown.
                                String holderMsg = cache.get(lockKey);
                                addMessage(entity, Objects.isNull(holderMsg) ? msg : holderMsg);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        // Nothing was locked when validation found no entities or every lock failed, so there is
        // nothing to release.
        if (shareLocks.size() > 0) {
            String transactionType = null;
            DistributeCache cache = null;
            for (Map.Entry<String, IShareLock> entry : shareLocks.entrySet()) {
                String key = entry.getKey();
                if (Objects.isNull(transactionType)) {
                    // The text before the first "-" of the first key selects the cache module
                    // once, and it is used for every key; all keys are assumed to share that
                    // prefix.
                    transactionType = key.split("-")[0];
                    cache = CacheHelper.getDistributeCache(CacheModule.getCacheModule(transactionType));
                }
                // Each lock is released before its cache entry is removed.
                entry.getValue().release();
                if (Objects.nonNull(cache) && Objects.nonNull(key)) {
                    cache.remove(key);
                }
            }
        }
    }

}
