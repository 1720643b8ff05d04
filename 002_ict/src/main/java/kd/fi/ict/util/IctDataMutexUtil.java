/*
 * Acquires and releases platform data mutexes on a set of record IDs belonging to one entity.
 * requireMutex builds one strict modify request per ID in the default_netctrl group and sends them
 * to DataMutex in one batch. It returns a map from each refused ID to a localized message naming
 * the holding user and, when known, the lock time. An empty map means no refusal was reported.
 * batchRelease sends release requests with the same group, entity and operation keys for the given
 * IDs, and only logs the ones that fail.
 */
package kd.fi.ict.util;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Title: IctDataMutexUtil
 * @Description: 内部交易数据申请数据对象互斥锁
 */
public class IctDataMutexUtil {
    /** logger */
    private static Log logger = LogFactory.getLog(IctDataMutexUtil.class);

    /** 时间格式 */
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** 时间格式对象 */
    private static ThreadLocal<SimpleDateFormat> timesdf = ThreadLocal.withInitial(() -> new SimpleDateFormat(TIME_FORMAT));

    // 互斥类参数名
    private static final String MUTEX_DATAOBJID = "dataObjId";
    /**
     * These are the keys of each per-record request map passed to DataMutex. Acquire and release
     * build their maps with the same keys.
     */
    private static final String MUTEX_GROUPID = "groupId";
    private static final String MUTEX_ENTITYKEY = "entityKey";
    private static final String MUTEX_OPERATIONKEY = "operationKey";
    private static final String MUTEX_ISSTRICT = "isStrict";

    /**
     * 申请互斥锁
     * @param entityKey 对象标识
     * @param billids 数据ID
     * @return 申请失败的数据ID及其锁定提示信息
     */
    public static Map<Long,String> requireMutex(final String entityKey, Set<Long> billids) {
        // Sized for the case where every ID is refused.
        Map<Long,String> returnMsg = new HashMap<>(billids.size());

        boolean isStrict = true;
        // batchRelease uses this same group ID and the modify operation key, so its requests
        // address the locks taken here.
        final String netGroupId = "default_netctrl";

        List<Map<String, Object>> mutexRequireList = new ArrayList<>(billids.size());
        for (Long billid : billids) {
            Map<String, Object> requireParam = new HashMap<>(8);
            requireParam.put(MUTEX_DATAOBJID, billid.toString());
            requireParam.put(MUTEX_GROUPID, netGroupId);
            requireParam.put(MUTEX_ENTITYKEY, entityKey);
            requireParam.put(MUTEX_OPERATIONKEY, "modify");
            requireParam.put(MUTEX_ISSTRICT, Boolean.valueOf(isStrict));
            mutexRequireList.add(requireParam);
        }

        // 定义缓存map
        Map<Long,String> userMap = new HashMap<>(4);

        // try-with-resources closes the DataMutex handle. Any IOException is rethrown as a
        // KDException with code MUTEX_REQUIRE_ERROR and the exception message inserted into the
        // localized text.
        try(DataMutex dataMutex = DataMutex.create()) {

            // Result keys are the dataObjId strings sent above, which is why they parse back to
            // Long IDs. A false value means the record could not be locked.
            Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);
            for (Map.Entry<String, Boolean> mutexItem : mutexResult.entrySet()) {
                String objId = mutexItem.getKey();
                Boolean ret = mutexItem.getValue();
                Long ID = Long.valueOf(objId);
                if (!ret.booleanValue()) {
                    // Looks up the current holder using the same group and entity. A null answer
                    // falls back to a generic "locked by a user" message.
                    Map<String, String> lockInfo = dataMutex.getLockInfo(objId, netGroupId, entityKey);
                    StringBuilder sb = new StringBuilder();
                    if (lockInfo != null) {
                        sb.append(ResManager.loadKDString("该对象被用户","IctDataMutexUtil_0","fi-ict-common",new Object[0]));
                        Long userid=Long.valueOf(lockInfo.get("userid"));
                        // userMap caches user names by ID, so several records held by one user
                        // cost only one load. If no user is found, nothing is cached and
                        // StringBuilder appends "null" as the name.
                        if (Objects.isNull(userMap.get(userid))){
                            DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache(userid, "bos_user", "name");
                            if (userObj != null) {
                                userMap.put(userid, userObj.getString("name"));
                            }
                        }
                        sb.append(userMap.get(userid));
                        String timeStr = lockInfo.get("lockedTime");
                        if (timeStr != null) {
                            // lockedTime is read as epoch milliseconds. It is formatted with the
                            // per-thread SimpleDateFormat held in timesdf, as yyyy-MM-dd HH:mm:ss.
                            // The message then reads prefix, user name, the "at" word, the time,
                            // then the "locked" word. Without a lockedTime, the "at" word and the
                            // time are left out.
                            Long timeL = Long.parseLong(timeStr);
                            if (timeL != null) {
                                sb.append(ResManager.loadKDString("在","IctDataMutexUtil_1","fi-ict-common",new Object[0]))
                                        .append(timesdf.get().format(new Date(timeL.longValue())));
                            }
                        }
                        sb.append(ResManager.loadKDString("锁定","IctDataMutexUtil_2","fi-ict-common",new Object[0]));
                    } else {
                        sb.append(ResManager.loadKDString("该对象被用户锁定","IctDataMutexUtil_3","fi-ict-common",new Object[0]));
                    }
                    // Only refused IDs get an entry, so granted IDs never appear in the returned
                    // map.
                    returnMsg.put(ID,sb.toString());
                }
            }
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("MUTEX_REQUIRE_ERROR",
                    String.format(ResManager.loadKDString("申请数据对象互斥锁出错%s","IctDataMutexUtil_4","fi-ict-common",new Object[0]), new Object[] { e.getMessage() })), new Object[0]);
        }

        return returnMsg;
    }

    /**
     * 释放互斥锁
     * @param entityNumber
     * @param lockIDs
     */
    public static void batchRelease(String entityNumber, Set<Long> lockIDs) {
        final String netGroupId = "default_netctrl";
        // An empty set does nothing, and no DataMutex is created.
        if (!lockIDs.isEmpty()) {

            List<Map<String, Object>> mutexRequireList = new ArrayList<>(lockIDs.size());

            for (Long lockID : lockIDs) {
                Map<String, Object> requireParam = new HashMap<>(8);
                requireParam.put(MUTEX_DATAOBJID, lockID.toString());
                requireParam.put(MUTEX_GROUPID, netGroupId);
                requireParam.put(MUTEX_ENTITYKEY, entityNumber);
                // Release requests carry the same four identifying keys as requireMutex but no
                // isStrict flag.
                requireParam.put(MUTEX_OPERATIONKEY, "modify");
                mutexRequireList.add(requireParam);
            }

            try(DataMutex dataMutex = DataMutex.create()) {
                Map<String, Boolean> releaseResult = dataMutex.batchRelease(mutexRequireList);
                for (Map.Entry<String, Boolean> releaseItem : releaseResult.entrySet()) {
                    boolean releaseRet = releaseItem.getValue().booleanValue();
                    String objId = releaseItem.getKey();
                    // A failed release is only logged at info level. The loop continues and
                    // nothing is thrown, so callers get no indication of it.
                    if (!releaseRet) {
                        logger.info("释放数据对象[" + objId + "]互斥锁失败.");
                    }
                }
            } catch (IOException e) {
                // Uses the same MUTEX_REQUIRE_ERROR code as acquisition, but with the release
                // message template.
                throw new KDException(e, new ErrorCode("MUTEX_REQUIRE_ERROR",
                        String.format(ResManager.loadKDString("释放数据对象互斥锁出错%s","IctDataMutexUtil_5","fi-ict-common",new Object[0]), new Object[] { e.getMessage() })), new Object[0]);
            }
        }
    }
}
